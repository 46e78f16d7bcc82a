package com.lorrilia.core

data class UpdateInfo(val entry: UpdateEntry, val notes: String) {
    /** التثبيت التلقائي مسموح: بصمة SHA-256 صالحة + رابط HTTPS، أو http إذا سُمح به صراحة. */
    fun autoInstallable(allowHttp: Boolean = false): Boolean = UpdateParser.isSha256(entry.sha256) &&
            (entry.url.startsWith("https://", true) || (allowHttp && entry.url.startsWith("http://", true)))
}
