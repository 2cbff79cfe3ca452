package it.lorrania.mgw

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.os.SystemClock
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.nio.ByteBuffer

/*
 * The host's part for the device's camera, which Robolectric doesn't have.
 */

/** The camera work CameraX has asked for; it is kept, never run. */
private val heldCameraWork = mutableListOf<Runnable>()

/**
 * CameraX gets a configuration whose camera thread never runs its work, so its start stays
 * pending as on a device whose camera doesn't come up: a scanner opens with a blank preview, and
 * its analyzer gets its frames from the host (codeFrame). Once a process; later calls change
 * nothing.
 */
fun holdCamera() {
    runCatching {
        ProcessCameraProvider.configureInstance(
            CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setCameraExecutor { synchronized(heldCameraWork) { heldCameraWork += it } }.build()
        )
    }
}

/**
 * A camera frame showing [text] written as a [format] code (ZXing's writer) in black on white.
 */
fun codeFrame(text: String, format: BarcodeFormat): ImageProxy {
    val matrix = MultiFormatWriter().encode(text, format, 400, if (format == BarcodeFormat.QR_CODE) 400 else 160)
    val luma = ByteArray(matrix.width * matrix.height) { i ->
        if (matrix[i % matrix.width, i / matrix.width]) 0 else 255.toByte()
    }
    return Frame(matrix.width, matrix.height, luma)
}

/**
 * A YUV_420_888 frame: the luminance plane [luma] and two neutral chroma planes of half size.
 */
private class Frame(private val w: Int, private val h: Int, luma: ByteArray) : ImageProxy {
    private val planes = arrayOf(Plane(luma, w), Plane(ByteArray(w / 2 * (h / 2)) { 128.toByte() }, w / 2),
        Plane(ByteArray(w / 2 * (h / 2)) { 128.toByte() }, w / 2))
    private var crop = Rect(0, 0, w, h)
    private val info = object : ImageInfo {
        private val time = SystemClock.elapsedRealtimeNanos()
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = time
        override fun getRotationDegrees(): Int = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() {}
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getHeight(): Int = h
    override fun getWidth(): Int = w
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*planes)
    override fun getImageInfo(): ImageInfo = info
    override fun getImage(): Image? = null

    private class Plane(private val bytes: ByteArray, private val rowStride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }
}
