/*
 * Collects the flow in a LaunchedEffect keyed on it; collectLatest cancels a still-running handler
 * when a newer value arrives.
 */
package it.galvotec.havanaecom.designsystem.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest

@Composable
fun <T> SharedFlow<T>.collectInLaunchedEffect(
    function: suspend (T) -> Unit,
) = LaunchedEffect(this) {
    collectLatest(function)
}
