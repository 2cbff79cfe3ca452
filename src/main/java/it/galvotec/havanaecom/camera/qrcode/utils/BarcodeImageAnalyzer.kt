/*
 * Limits the shared ZXing frame analyzer to Codabar, which analyze passes as the POSSIBLE_FORMATS
 * decode hint.
 */
package it.galvotec.havanaecom.camera.qrcode.utils

import com.google.zxing.BarcodeFormat

class BarcodeImageAnalyzer(onCodeScanned: (String) -> Unit): ImageAnalyzer(onCodeScanned) {
    override fun getFormats(): ArrayList<BarcodeFormat> {
        return arrayListOf(BarcodeFormat.CODABAR)
    }
}
