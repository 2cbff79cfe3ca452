/*
 * Renders a photo source picker for use as a composable slot, with a title, a divider and two
 * full-width buttons. One button opens the camera and the other opens the image picker. The camera
 * path first makes a temporary URI and stores it in shared state, so whoever handles the launcher
 * result can find the written file. The picker path gets its URI back directly through its own
 * launcher.
 */
package it.galvotec.havanaecom.dashboard

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.persistence.file.createPhotoTmpUri

/**
 * The launchers and URI state are owned by the caller, and this class only triggers them without
 * reading any result.
 */
class TakePhotoContent(
    private val context: Context,
    private val takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoTmpUriState: MutableState<Uri?>,
    private val choosePhotoLauncher: ManagedActivityResultLauncher<String, Uri?>,
): @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title uses the same string resource as the camera button.
            Text(
                text = stringResource(R.string.take_photo_title_new),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                style = havanaTypography.titleMedium
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    // Remember the temporary uri so the result can be read once the camera returns
                    val tmpUri = context.createPhotoTmpUri()
                    photoTmpUriState.value = tmpUri
                    takePhotoLauncher.launch(tmpUri)
                },
                content = { Text(text = stringResource(id = R.string.take_photo_title_new), modifier = Modifier.padding(4.dp)) }
            )

            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = { choosePhotoLauncher.launch("image/*") },
                content = { Text(text = stringResource(id = R.string.take_photo_title_choose), modifier = Modifier.padding(4.dp)) }
            )
        }
    }
}
