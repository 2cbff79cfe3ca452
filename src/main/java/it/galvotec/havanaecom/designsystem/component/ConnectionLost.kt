/*
 * Shows a full-screen "connection lost" message with an image, title, subtitle and retry button,
 * all inside a pull-to-refresh container. The pull gesture and the button both call one local
 * refresh function. That function raises a shared refreshing flag for five seconds. The flag
 * drives the pull-refresh state and the spinner at the top edge.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import it.galvotec.havanaecom.designsystem.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * The opt-in is needed because the pull-refresh state, modifier and indicator are experimental
 * Material APIs.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ConnectionLostUI(modifier: Modifier = Modifier) {
    val coroutineScope = rememberCoroutineScope()

    var refreshing by remember { mutableStateOf(false) }
    var itemCount by remember { mutableStateOf(15) }
    // This runs in the composition-bound scope, so leaving the screen cancels the delay. Each call
    // adds 5 to itemCount, so the first call takes it from 15 to 20, and the flag then drops back
    // to false.
    fun refresh() = coroutineScope.launch {
        refreshing = true
        delay(5000.milliseconds)
        itemCount += 5
        refreshing = false
    }

    // Passing the current refreshing value on each recomposition keeps the gesture state and the
    // spinner in step with refresh.
    val state = rememberPullRefreshState(refreshing, ::refresh)

    // Placing pullRefresh on the full-size Box lets a drag anywhere on the screen start a refresh.
    Box(
        modifier = modifier
            .pullRefresh(state)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null contentDescription makes accessibility services treat the image as
            // decorative.
            Image(
                painter = painterResource(R.drawable.connection_lost),
                contentDescription = null
            )
            Text(
                text = stringResource(R.string.connection_lost_title),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = havanaColors.onSurface,
                style = havanaTypography.displaySmall,
            )
            Text(
                text = stringResource(R.string.connection_lost_subtitle),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = havanaColors.onSurface,
                style = havanaTypography.bodyLarge,
            )
            // The button calls the same refresh as the pull gesture, so a tap also shows the top
            // spinner.
            Button(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 20.dp),
                onClick = { refresh() },
            ) {
                Text(
                    text = stringResource(R.string.connection_lost_btn),
                    style = havanaTypography.bodyMedium,
                )
            }
        }

        // The indicator is declared after the Column so it draws on top of the content. With scale
        // set to false it does not grow as it is pulled.
        PullRefreshIndicator(
            refreshing,
            state,
            Modifier.align(Alignment.TopCenter),
            scale = false
        )
    }
}

@Composable
@Preview
fun DefaultPreview() {
    MaterialTheme {
        ConnectionLostUI()
    }
}
