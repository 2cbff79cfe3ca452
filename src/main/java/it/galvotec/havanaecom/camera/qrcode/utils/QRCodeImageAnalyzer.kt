/*
 * Limits the shared ZXing frame analyzer to QR codes through the POSSIBLE_FORMATS decode hint.
 */
package it.galvotec.havanaecom.camera.qrcode.utils

import com.google.zxing.BarcodeFormat

class QRCodeImageAnalyzer(onCodeScanned: (String) -> Unit): ImageAnalyzer(onCodeScanned) {
    override fun getFormats(): ArrayList<BarcodeFormat> {
        return arrayListOf(BarcodeFormat.QR_CODE)
    }
}
