/*
 * Draws a bottom navigation bar from a BottomBarStruct, either as a plain navigation bar or as a
 * bottom app bar in which one button becomes a floating action button. The bar slides and fades in
 * only while a current page, a struct, the caller's flag and the struct's own showBottomBar() all
 * allow it. Taps never change selection here: each one passes the button to onPageChange, and the
 * caller is expected to supply the new currentPage. The extension properties at the end turn a
 * button's optional color strings into Colors, falling back to theme colors.
 */
package it.galvotec.havanaecom.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.galvotec.havanaecom.designsystem.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.toColor
import it.galvotec.havanaecom.model.log.logE
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct
import it.galvotec.havanaecom.model.ui.webview.BottomBarStructType

/**
 * Selection is found by comparing currentPage with each button's id, so a null currentPage hides
 * the bar and leaves no item selected.
 */
@Composable
fun BottomBar(
    modifier: Modifier = Modifier,
    currentPage: Int?,
    showBottomBar: Boolean,
    bottomBarStruct: BottomBarStruct?,
    onPageChange: (BottomBarStruct.Btn) -> Unit,
) {
    // The context is read once at this level because the FLOATING branch needs it to load each
    // button's image.
    val context = LocalContext.current
    // All four conditions must hold. For example, currentPage 3 with a struct and showBottomBar
    // true still stays hidden if bottomBarStruct.showBottomBar() returns false.
    AnimatedVisibility(
        visible = currentPage != null && bottomBarStruct != null && showBottomBar && bottomBarStruct.showBottomBar(),
        enter = fadeIn() + slideInVertically(),
        exit = fadeOut() + slideOutVertically(),
    ) {
        // The content keeps composing during the exit animation, so the struct may already be null
        // here. That case, and any other unmatched type, only logs an error and draws nothing.
        when (bottomBarStruct?.type) {
            BottomBarStructType.NORMAL -> NavigationBar(
                modifier = modifier,
                containerColor = havanaColors.surface,
                contentColor = havanaColors.primary,
            ) {
                // Buttons appear in list order. A selected label uses the theme's onSurface rather
                // than the button's contentColor, and an unselected one uses disabledContentColor.
                // A button without localImage shows the vuoto drawable.
                bottomBarStruct.buttons.forEach { btn ->
                    NavigationBarItem(
                        selected = currentPage != null && btn.id == currentPage,
                        onClick = {
                            onPageChange(btn)
                        },
                        icon = {
                            Icon(
                                painter = painterResource(id = btn.localImage ?: R.drawable.vuoto),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp)
                            )
                        },
                        label = {
                            Text(
                                text = btn.label,
                                color = if (currentPage == null || btn.id != currentPage) btn.disabledContentColor else havanaColors.onSurface,
                                style = havanaTypography.labelSmall.copy(letterSpacing = 0.1.sp)
                            )
                        }
                    )
                }
            }

            // Buttons stay in list order in one row. Each button whose id equals floatingID is
            // drawn as a FloatingActionButton in its list position, and every other button is a
            // navigation item.
            BottomBarStructType.FLOATING -> BottomAppBar {
                // Any exception from getImage is swallowed to null, so a broken image falls back
                // to the vuoto icon instead of failing composition.
                bottomBarStruct.buttons.forEach { btn ->
                    val bitmap = try {
                        btn.getImage(context)
                    } catch (exc: Exception) {
                        null
                    }
                    // With a null floatingID no button is floating, so the bar has only navigation
                    // items.
                    if (bottomBarStruct.floatingID == null || btn.id != bottomBarStruct.floatingID) {
                        NavigationBarItem(
                            selected = currentPage != null && btn.id == currentPage,
                            onClick = {
                                onPageChange(btn)
                            },
                            icon = {
                                if (bitmap != null) {
                                    // The tint follows selection. A selected button with no
                                    // strContentColor gets havanaColors.primary, which is also the
                                    // default disabled color, so both states look alike unless the
                                    // strings differ.
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        colorFilter = ColorFilter.tint(
                                            if (currentPage == null || btn.id != currentPage) btn.disabledContentColor else btn.contentColor
                                        )
                                    )
                                } else {
                                    // The fallback icon gets neither the 24.dp size nor the
                                    // selection tint.
                                    Icon(
                                        painter = painterResource(R.drawable.vuoto),
                                        contentDescription = null
                                    )
                                }
                            },
                            label = {
                                Text(
                                    text = btn.label,
                                    color = if (currentPage == null || btn.id != currentPage) btn.disabledContentColor else havanaColors.onSurface,
                                    style = havanaTypography.labelSmall.copy(letterSpacing = 0.1.sp)
                                )
                            }
                        )
                    } else {
                        // A floating action button has no selected state, so only its image tint
                        // shows whether its id matches currentPage.
                        FloatingActionButton(
                            onClick = {
                                onPageChange(btn)
                            },
                            content = {
                                if (bitmap != null) {
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        colorFilter = ColorFilter.tint(
                                            if (currentPage == null || btn.id != currentPage) btn.disabledContentColor else btn.contentColor
                                        )
                                    )
                                } else {
                                    Icon(
                                        painter = painterResource(R.drawable.vuoto),
                                        contentDescription = null
                                    )
                                }
                            }
                        )
                    }
                }
            }

            else -> "Technical Impossible".logE("bottom bar")
        }
    }
}

@PreviewLightDark
@Composable
private fun NormalBottomBarPreview() {
    MaterialTheme(content = ComposableSingletonsBottomBar.preview)
}

/**
 * Colors are converted with toColor. When the string is null, the theme primary is used.
 */
val BottomBarStruct.Btn.contentColor: Color
    @Composable
    get() = this.strContentColor?.toColor() ?: havanaColors.primary

/**
 * This has the same primary fallback as contentColor, so a button without either string looks the
 * same selected or not.
 */
val BottomBarStruct.Btn.disabledContentColor: Color
    @Composable
    get() = this.strDisabledContentColor?.toColor() ?: havanaColors.primary

/**
 * When strContainerColor is null, the theme surface color is used.
 */
val BottomBarStruct.Btn.containerColor: Color
    @Composable
    get() = this.strContainerColor?.toColor() ?: havanaColors.surface

/**
 * When strDisabledContainerColor is null, the theme surface color is used, the same as
 * containerColor.
 */
val BottomBarStruct.Btn.disabledContainerColor: Color
    @Composable
    get() = this.strDisabledContainerColor?.toColor() ?: havanaColors.surface
