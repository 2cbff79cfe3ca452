/*
 * Supplies one fixed preview lambda that draws the bottom bar with sample data.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.model.ui.webview.BottomBarStructType

object ComposableSingletonsBottomBar {
    /**
     * The sample holds five buttons numbered 0 to 4, each with its own event string, and passes a
     * no-op callback so taps do nothing.
     */
    internal val preview: @Composable() () -> Unit = {
        BottomBar(Modifier, 0, true, BottomBarStruct(
            BottomBarStructType.NORMAL,
            0,
            2,
            listOf(BottomBarStruct.Btn(0, "home", "event0", ""), BottomBarStruct.Btn(1, "home1", "event1", ""), BottomBarStruct.Btn(2, "home2", "event2", ""), BottomBarStruct.Btn(3, "home3", "event3", ""), BottomBarStruct.Btn(4, "home4", "event4", ""))
        ), {})
    }
}
