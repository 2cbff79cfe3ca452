package it.galvotec.havanaecom.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable

/**
 * These read the nearest enclosing MaterialTheme, so they work only inside composition.
 */
val HavanaColors: ColorScheme
    @Composable
    get() = MaterialTheme.colorScheme

val HavanaTypography: Typography
    @Composable
    get() = MaterialTheme.typography

val HavanaShape: Shapes
    @Composable
    get() = MaterialTheme.shapes
