/*
 * Gives shorter names to the current MaterialTheme colors, typography and shapes. The getters are
 * composable because they read composition locals, so only composable code can use them.
 */
package it.galvotec.havanaecom.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

val havanaColors: ColorScheme
    @Composable
    get() = MaterialTheme.colorScheme

val havanaTypography: Typography
    @Composable
    get() = MaterialTheme.typography

val havanaShape: Shapes
    @Composable
    get() = MaterialTheme.shapes
