package com.lorrilia.core

/**
 * Her bağlama kaydı.
 *
 * [key]: klavye tuş adı (KEYCODE_F1 ise "F1", KEYCODE_ENTER ise "Enter" …)
 * [long]: uzun basış mı?
 * [action]: RemoteKeys.actions'tan biri; "NONE" = atama yok (engel).
 */
data class RemoteBinding(val key: String = "", val long: Boolean = false, val action: String = "NONE")
