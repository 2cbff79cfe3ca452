package it.galvotec.havanaecom.camera.qrcode.utils

import android.graphics.ImageFormat
import android.os.Build
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer

/**
 * Subclasses choose the ZXing formats. Each supported frame is decoded and its text passed to
 * onCodeScanned.
 */
abstract class ImageAnalyzer(private val onCodeScanned: (String) -> Unit): ImageAnalysis.Analyzer {
    init {
        latest = this
    }

    private val supportedImageFormats = listOf(
        ImageFormat.YUV_420_888,
    ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) listOf(
        ImageFormat.YUV_422_888, ImageFormat.YUV_444_888
    ) else listOf()

    private fun ByteBuffer.toByteArray(): ByteArray {
        // Rewinds first so the whole plane is copied even if the buffer was read before.
        rewind()
        val data = ByteArray(remaining())
        get(data)
        return data
    }

    abstract fun getFormats(): ArrayList<BarcodeFormat>
    override fun analyze(image: ImageProxy) {
        if (image.format in supportedImageFormats) {
            // In these YUV formats the first plane holds luminance, which is all ZXing needs.
            val bytes = image.planes.first().buffer.toByteArray()

            val source = PlanarYUVLuminanceSource(
                bytes,
                image.width, image.height,
                0, 0,
                image.width, image.height,
                false
            )

            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

            try {
                val multiFormatReader = MultiFormatReader()
                multiFormatReader.setHints(
                    mapOf(DecodeHintType.POSSIBLE_FORMATS to getFormats())
                )
                // decodeWithState throws when no code is found, so frames without a code end in the catch.
                // The finally still closes the image, which lets the next frame arrive.
                val result = multiFormatReader.decodeWithState(binaryBitmap)

                // Post the result
                onCodeScanned(result.text)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                image.close()
            }
        }
    }

    companion object {
        /**
         * The analyzer made last, that of the scanner now open. A host with no camera (the start
         * command under Robolectric) hands it its frames here.
         */
        var latest: ImageAnalyzer? = null
    }
}
