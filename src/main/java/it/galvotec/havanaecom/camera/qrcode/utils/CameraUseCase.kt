/*
 * Starts a back-camera preview plus frame analysis with CameraX. createCodeScannerUseCase builds
 * both use cases and lets the caller attach an analyzer. It then suspends in getCameraProvider
 * until the provider future completes on the main thread, and binds both use cases to the
 * lifecycle owner.
 */
package it.galvotec.havanaecom.camera.qrcode.utils

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun Context.createCodeScannerUseCase(
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    configImageAnalysis: (ImageAnalysis) -> Unit
) {
    val previewUseCases = Preview.Builder().build()
    val cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
    // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so slow decoding skips
    // frames instead of queueing them.
    val imageAnalysisBuilder = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    previewUseCases.setSurfaceProvider(previewView.surfaceProvider)
    // The caller's analyzer is installed before binding, so it is in place when frames start.
    configImageAnalysis(imageAnalysisBuilder)
    val cameraProvider = getCameraProvider()
    // Unbinding first lets a repeated call rebind without clashing with use cases bound earlier.
    cameraProvider.unbindAll()
    cameraProvider.bindToLifecycle(
        lifecycleOwner,
        cameraSelector,
        previewUseCases,
        imageAnalysisBuilder
    )
}

suspend fun Context.getCameraProvider(): ProcessCameraProvider = suspendCoroutine { continuation ->
    ProcessCameraProvider.getInstance(this).also { cameraProvider ->
        // ContextCompat's main executor serves every API level (Context.mainExecutor needs 28).
        cameraProvider.addListener({
            continuation.resume(cameraProvider.get())
        }, ContextCompat.getMainExecutor(this))
    }
}
