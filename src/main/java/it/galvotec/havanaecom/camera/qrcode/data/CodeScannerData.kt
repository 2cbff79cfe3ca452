/*
 * Scan request with the same three string fields as BarcodeData, kept as a separate subtype.
 */
package it.galvotec.havanaecom.camera.qrcode.data

data class CodeScannerData(
    val title: String,
    val prefix: String,
    val callback: String
): BaseCodeData()
