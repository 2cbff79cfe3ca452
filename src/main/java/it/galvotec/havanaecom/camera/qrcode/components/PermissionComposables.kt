/*
 * Provides composable lambdas: a button label read from a string resource, and two that render
 * NotGrantedCameraPermission with fixed, hand-built permission states that differ only in the
 * rationale flag. The file-wide opt-in covers accompanist's experimental permission types used by
 * those states.
 */
@file:OptIn(ExperimentalPermissionsApi::class)

package it.galvotec.havanaecom.camera.qrcode.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus

import it.galvotec.havanaecom.camera.R

/**
 * The RowScope receiver lets this be passed as Row-based slot content, such as a Material button's
 * label.
 */
@Suppress("detekt:ModifierMissing")
internal val permissionButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(
            R.string.camera_permission_permission_btn,
        ),
    )
}

internal val notGrantedPermissionDenied: @Composable () -> Unit = {
    NotGrantedCameraPermission(
        modifier = Modifier,
        state = object : PermissionState {
            override val permission: String = "camera"
            // Denied with shouldShowRationale false; launching a request does nothing here.
            override val status: PermissionStatus = PermissionStatus.Denied(false)

            override fun launchPermissionRequest() {}
        },
    )
}

internal val notGrantedPermissionRationale: @Composable () -> Unit = {
    NotGrantedCameraPermission(
        modifier = Modifier,
        state = object : PermissionState {
            override val permission: String = "camera"
            // Same as above, but with shouldShowRationale true.
            override val status: PermissionStatus = PermissionStatus.Denied(true)

            override fun launchPermissionRequest() {}

        },
    )
}
