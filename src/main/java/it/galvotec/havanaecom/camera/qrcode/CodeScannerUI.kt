/*
 * Shows a camera code scanner inside a permission wrapper: a title row with an optional close
 * button sits above a clipped camera preview with a centred overlay icon. Each string the analyzer
 * reports is checked against the data's prefix and the shared top-level gate flag. A match calls
 * onCodeScanned with the data's callback string and the raw scanned text. Camera binding starts
 * once per remembered preview view, through a launched effect.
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
import it.galvotec.havanaecom.camera.qrcode.data.CodeScannerData
import it.galvotec.havanaecom.camera.qrcode.utils.QRCodeImageAnalyzer
import it.galvotec.havanaecom.camera.qrcode.utils.createCodeScannerUseCase
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography

// While open, the next matching scan is delivered and the gate closes again.
var globalQRCodeGate = false

@Composable
fun QRCodeScannerUI(
    modifier: Modifier = Modifier,
    enableCloseButton: Boolean = false,
    data: CodeScannerData,
    onCodeScanned: (String, String) -> Unit,
    closeScanner: () -> Unit
) {
    CameraPermission(
        modifier = modifier
    ) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // remember keeps the same PreviewView across recompositions, so the effect keyed on it
        // runs once and AndroidView shows the same view the camera use case draws into.
        val previewView = remember { PreviewView(context) }

        LaunchedEffect(previewView) {
            // The lambda receives an ImageAnalysis and attaches the analyzer on the main executor,
            // so the prefix check and gate update below run on the main thread.
            context.createCodeScannerUseCase(lifecycleOwner, previewView) { imageAnalysis ->
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), QRCodeImageAnalyzer { qrcode ->
                    if (qrcode.startsWith(data.prefix) && globalQRCodeGate) {
                        // Closing the gate before the callback drops every later match, including
                        // repeated frames of the same code, until other code sets globalQRCodeGate
                        // to true again. For example, with prefix "ABC", "ABC123" passes only
                        // while the gate is open, and "XYZ1" never passes.
                        globalQRCodeGate = false
                        onCodeScanned(data.callback, qrcode)
                    }
                })
            }
        }
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title the width left in the row. When the 32dp close button is
            // shown, the extra 32dp start padding balances it so the centred text stays centred
            // across the row.
            Text(
                text = data.title,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (enableCloseButton) Modifier.padding(start = 32.dp)
                        else Modifier
                    ),
                color = havanaColors.onSurface,
                textAlign = TextAlign.Center,
                style = havanaTypography.headlineSmall
            )
            if (enableCloseButton) {
                IconButton(
                    onClick = closeScanner,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(40))
                        .background(havanaColors.primary)
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = "Close scan code")
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 35.dp)
        ) {
            // The factory returns the remembered view instead of building a new one, so the
            // preview bound by the use case is the one on screen. With size 350dp and 25dp
            // horizontal padding, about 300dp of width is left for the preview.
            AndroidView(
                factory = { previewView },
                modifier = Modifier
                    .size(350.dp)
                    .padding(horizontal = 25.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(25.dp))
            )
            // The icon is decorative, so it has no content description, and it is centred over the
            // preview with wider padding than the preview.
            Icon(
                painter = painterResource(id = R.drawable.qrcode_center),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 48.dp),
                tint = havanaColors.surface
            )
        }
    }
}
