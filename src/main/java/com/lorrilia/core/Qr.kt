package com.lorrilia.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** مصفوفة وحدات رمز QR بالحجم الأدنى (صفوف × أعمدة). */
object Qr {
    fun matrix(text: String, size: Int = 29): Array<BooleanArray> {
        // Zero width and height yield one cell per module, without scaling.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m[x, y] } }
    }
}
