package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import kotlinx.coroutines.delay
import kotlin.math.ceil

/**
 * Circular countdown. Values are milliseconds; the caller owns the current value and gets each
 * new one back through applyTimerCounterToOuterPie. The arc shows the share of time left and
 * content receives it as "mm:ss". At zero timeOutCallBack runs, and with autoRestart the time is
 * set back to timerMaxValue.
 */
@Composable
fun Timer(
    modifier: Modifier = Modifier,
    timerMaxValue: Float,
    currentTimeValue: Float,
    applyTimerCounterToOuterPie: (Float) -> Unit,
    autoRestart: Boolean = false,
    timeOutCallBack: () -> Unit,
    content: @Composable (String) -> Unit = ComposableSingletonsTimer.defaultText,
) {
    // Keyed on the current value, so each reported tick schedules the next one.
    LaunchedEffect(currentTimeValue) {
        if (currentTimeValue > 0f) {
            delay(1000L)
            applyTimerCounterToOuterPie((currentTimeValue - 1000f).coerceAtLeast(0f))
        } else {
            timeOutCallBack()
            if (autoRestart) applyTimerCounterToOuterPie(timerMaxValue)
        }
    }
    val trackColor = havanaColors.surfaceVariant
    val pieColor = havanaColors.primary
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            val stroke = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round)
            drawArc(color = trackColor, startAngle = 0f, sweepAngle = 360f, useCenter = false, style = stroke)
            drawArc(
                color = pieColor,
                startAngle = -90f,
                sweepAngle = 360f * (currentTimeValue / timerMaxValue).coerceIn(0f, 1f),
                useCenter = false,
                style = stroke
            )
        }
        val seconds = ceil(currentTimeValue / 1000f).toInt()
        content("%02d:%02d".format(seconds / 60, seconds % 60))
    }
}

@Preview
@Composable
private fun TimerPreview() {
    val currentTime = remember { mutableStateOf(60_000f) }
    Timer(
        modifier = Modifier.size(150.dp),
        timerMaxValue = 60_000f,
        currentTimeValue = currentTime.value,
        applyTimerCounterToOuterPie = ComposableSingletonsTimer2Lambda1111(currentTime),
        autoRestart = true,
        timeOutCallBack = ComposableSingletonsTimer2Lambda112,
    )
}
