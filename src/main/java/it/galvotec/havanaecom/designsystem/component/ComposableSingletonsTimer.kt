/*
 * Holds a fixed text lambda for the timer and two small callbacks: one copies each new value into
 * a MutableState<Float>, and one does nothing.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

object ComposableSingletonsTimer {
    /**
     * Shows whatever string it receives, unchanged, with default Text styling.
     */
    internal val defaultText: @Composable() ((String) -> Unit) = { text: String ->
        Text(text)
    }
}

// Writes each received value into the tracked timer state.
internal class ComposableSingletonsTimer2Lambda1111(val currentTime: MutableState<Float>): Function1<Float, Unit> {
    override operator fun invoke(it: Float) {
        currentTime.value = it
    }
}

// No-op callback.
internal object ComposableSingletonsTimer2Lambda112: Function0<Unit> {
    override operator fun invoke() {}
}
