@file:OptIn(ExperimentalPermissionsApi::class)

package it.galvotec.havanaecom.camera.qrcode.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import it.galvotec.havanaecom.camera.R

/**
 * A composable that requests for [android.Manifest.permission.CAMERA] camera permissions.
 *
 * @param modifier Modifier to be applied to the content shown while the permission is not granted
 * @param isGranted Composable to be displayed when the permission is granted.
 */
@Composable
fun CameraPermission(
    modifier: Modifier = Modifier,
    isGranted: @Composable () -> Unit
) {
    // The remembered state survives recomposition, and its status updates once the user answers
    // the dialog, so this function recomposes and switches to isGranted without extra wiring.
    val state = rememberPermissionState(android.Manifest.permission.CAMERA)

    // If the camera permission is granted, then show screen with the feature enabled
    if (state.status.isGranted) {
        isGranted()
    } else {
        // The modifier is applied only to this fallback UI; the granted content receives none.
        NotGrantedCameraPermission(
            modifier = modifier,
            state = state
        )
    }
}

@Composable
internal fun NotGrantedCameraPermission(
    modifier: Modifier = Modifier,
    state: PermissionState
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A false rationale flag covers both the first visit and a permanent denial, so both cases
        // share the generic message.
        val textToShow = if (state.status.shouldShowRationale) {
            // If the user has denied the permission but the rationale can be shown,
            // then gently explain why the app requires this permission
            stringResource(id = R.string.camera_permission_show_rationale_message)
        } else {
            // If it's the first time the user lands on this feature, or the user
            // doesn't want to be asked again for this permission, explain that the
            // permission is required
            stringResource(id = R.string.camera_permission_message)
        }
        Text(
            text = textToShow,
            textAlign = TextAlign.Center
        )
        // launchPermissionRequest runs from the click callback, not during composition, because
        // Accompanist requires the request to be launched from a side effect or user event.
        Button(
            onClick = { state.launchPermissionRequest() },
            modifier = Modifier
                .padding(top = 12.dp, bottom = 60.dp)
        ) {
            Text(text = stringResource(id = R.string.camera_permission_permission_btn))
        }
    }
}

@Preview
@Composable
fun NotShowRationaleNotGrantedCameraPermissionPreview() {
    MaterialTheme {
        // Each preview fixes a denied status so both message branches render without a device
        // permission.
        NotGrantedCameraPermission(
            state = PermissionStateStub(
                status = PermissionStatus.Denied(shouldShowRationale = false)
            )
        )
    }
}

@Preview
@Composable
fun ShowRationaleNotGrantedCameraPermissionPreview() {
    MaterialTheme {
        NotGrantedCameraPermission(
            state = PermissionStateStub(
                status = PermissionStatus.Denied(shouldShowRationale = true)
            )
        )
    }
}
