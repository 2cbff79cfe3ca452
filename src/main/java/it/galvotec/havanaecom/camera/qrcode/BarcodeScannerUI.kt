/*
 * Shows a camera preview with a centred overlay icon under a title row, and reports scanned codes
 * that start with `data.prefix`. The scanner setup runs once per remembered `PreviewView`: its
 * analyzer runs on the main executor and passes each decoded text through a prefix check and the
 * shared `globalQRCodeGate` flag. The first match clears the flag and calls `onCodeScanned` with
 * `data.callback` and the raw text. Nothing here sets the flag back to true, so later matches are
 * dropped until other code does.
 */
package it.galvotec.havanaecom.camera.qrcode

import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import it.galvotec.havanaecom.camera.R
import it.galvotec.havanaecom.camera.qrcode.components.CameraPermission
import it.galvotec.havanaecom.camera.qrcode.data.BarcodeData
import it.galvotec.havanaecom.camera.qrcode.utils.BarcodeImageAnalyzer
import it.galvotec.havanaecom.camera.qrcode.utils.createCodeScannerUseCase
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography

/**
 * `onCodeScanned` receives `data.callback` first and the scanned text second; `closeScanner` is
 * only reachable when `enableCloseButton` is true.
 */
@Composable
fun BarcodeScannerUI(
    modifier: Modifier = Modifier,
    enableCloseButton: Boolean = false,
    data: BarcodeData,
    onCodeScanned: (String, String) -> Unit,
    closeScanner: () -> Unit,
) {
    CameraPermission {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // `remember` keeps one `PreviewView` across recompositions, so the same instance is both
        // the effect key and what `AndroidView` hosts; a fresh view each time would rerun the
        // scanner setup.
        val view = remember { PreviewView(context) }
        // Keyed on the view, the setup runs once on entering composition and is cancelled on
        // leaving it.
        LaunchedEffect(view) {
            context.createCodeScannerUseCase(lifecycleOwner, view) { imageAnalysis ->
                imageAnalysis.setAnalyzer(
                    ContextCompat.getMainExecutor(context),
                    BarcodeImageAnalyzer { qrCodeText ->
                        // The global gate lets only the first matching code through
                        if (qrCodeText.startsWith(data.prefix) == true && globalQRCodeGate) {
                            // Cleared before the callback, so with prefix "ABC", scanning "ABC1"
                            // then "ABC2" reports only "ABC1".
                            globalQRCodeGate = false
                            onCodeScanned(data.callback, qrCodeText)
                        }
                    })
            }
        }
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` gives the title all width left beside the button; the 32dp start
            // padding mirrors the 32dp button so the centred text stays centred in the row.
            Text(
                text = data.title,
                modifier = Modifier
                    .weight(1f)
                    .then(if (enableCloseButton) Modifier.padding(start = 32.dp) else Modifier),
                color = havanaColors.onSurface,
                textAlign = TextAlign.Center,
                style = havanaTypography.headlineSmall
            )
            if (enableCloseButton) {
                // `RoundedCornerShape(40)` means a corner radius of 40 percent of the 32dp size.
                IconButton(
                    onClick = closeScanner,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(40))
                        .background(havanaColors.primary),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null,
                        tint = havanaColors.onPrimary,
                    )
                }
            }
        }
        // `Box` stacks its children in order, so the icon below is drawn over the preview.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 35.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // `size(350.dp)` comes before the 25dp side padding, leaving a 300dp by 350dp preview,
            // and the clip rounds that padded area.
            AndroidView(
                factory = { view },
                modifier = Modifier
                    .size(350.dp)
                    .padding(horizontal = 25.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(25.dp))
            )
            // The centred icon marks the scan area over the preview, inset 48dp on each side and
            // tinted with the surface colour.
            Icon(
                painter = painterResource(id = R.drawable.qrcode_center),
                contentDescription = null,
                modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 48.dp),
                tint = havanaColors.surface,
            )
        }
    }
}
