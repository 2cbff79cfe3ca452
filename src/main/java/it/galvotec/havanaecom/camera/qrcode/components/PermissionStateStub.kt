@file:OptIn(ExperimentalPermissionsApi::class)

package it.galvotec.havanaecom.camera.qrcode.components

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus

/**
 * PermissionState for previews: the camera permission with a fixed status, whose request does
 * nothing.
 */
internal class PermissionStateStub(
    override val status: PermissionStatus,
) : PermissionState {
    override val permission: String = "camera"

    override fun launchPermissionRequest() {}
}
