/*
 * Sets the connection-lost composable, inside a Material theme, as the content. This happens only
 * after the superclass's onCreate, which is where the activity gets injected.
 */
package it.lorrania.mgw.presentation.connectionlost

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import it.galvotec.havanaecom.designsystem.component.ComposableSingletonsConnectionLost

/**
 * Shown when connectivity drops while the app is online.
 */
class ConnectionLostActivity : Hilt_ConnectionLostActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(content = ComposableSingletonsConnectionLost.screenContent)
        }
    }
}
