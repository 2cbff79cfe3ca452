/*
 * Scan request holding a title, prefix and callback string; a BaseCodeData subclass.
 */
package it.galvotec.havanaecom.camera.qrcode.data

data class BarcodeData(
    val title: String,
    val prefix: String,
    val callback: String
): BaseCodeData()
