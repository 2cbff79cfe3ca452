/*
 * Shows content directly when online; when offline, it first shows bootstrapUI and then switches
 * to content after a launched effect flips a remembered flag.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import it.galvotec.havanaecom.model.system.config.AppConfig

@Composable
fun BootstrapUI(
    modifier: Modifier = Modifier,
    appConfig: AppConfig,
    bootstrapUI: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    if (appConfig.isOffline) {
        // Use this boolean to indicate whether the bootstrap has occurred
        val isBootstrapped = remember { mutableStateOf(false) }
        // Keyed on Unit, the effect runs once after the first composition, so bootstrapUI is drawn
        // before content.
        LaunchedEffect(Unit) {
            isBootstrapped.value = true
        }
        if (isBootstrapped.value) {
            content()
        } else {
            bootstrapUI()
        }
    } else {
        content()
    }
}
