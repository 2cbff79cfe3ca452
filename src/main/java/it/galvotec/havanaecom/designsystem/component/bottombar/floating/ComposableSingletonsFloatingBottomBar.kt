/*
 * Builds the pieces of a sample screen as composable lambdas and puts them together in a preview.
 * The preview hosts MyFloatingBottomBar inside a Scaffold with five placeholder buttons and a
 * docked, centered round FAB. It keeps the selected id in remembered state, starting at 1, and
 * updates it from each button's id when one is clicked. The buttons and icons here have empty
 * click handlers, so only selection changes anything.
 */
package it.galvotec.havanaecom.designsystem.component.bottombar.floating

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.FabPosition
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import it.galvotec.havanaecom.model.ui.webview.BottomBarStruct

/**
 * Each lambda is a val on an object, so the same instance is passed on every recomposition instead
 * of a new one.
 */
internal object ComposableSingletonsFloatingBottomBarKt {
  internal val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Menu, "")
  }
  internal val filterIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.FilterList, "")
  }
  /**
   * The weighted Spacer fills the free width, pushing the menu button to the start of the row and
   * the filter button to the end.
   */
  internal val bottomAppBarActions: @Composable RowScope.() -> Unit = {
    IconButton(onClick = {}, content = menuIcon)
    Spacer(Modifier.weight(1F, true))
    IconButton(onClick = {}, content = filterIcon)
  }
  internal val addIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, "")
  }
  /**
   * RoundedCornerShape(50) rounds each corner by 50 percent, giving a circular or pill-shaped
   * button, and the white content color tints the add icon.
   */
  internal val centerFab: @Composable () -> Unit = {
    FloatingActionButton(
      onClick = {},
      shape = RoundedCornerShape(50),
      contentColor = Color.White,
      content = addIcon
    )
  }
  /**
   * Applies the Scaffold's inner padding to an empty Box, so the body sits clear of the bottom
   * bar.
   */
  internal val paddedContent: @Composable (PaddingValues) -> Unit = { p ->
    Box(Modifier.padding(p))
  }

  // Sample scaffold with five placeholder buttons and a docked, centered FAB
  internal val preview: @Composable () -> Unit = {
    var currentSelected by remember { mutableIntStateOf(1) }
    Scaffold(
      bottomBar = {
        MyFloatingBottomBar(
          Modifier,
          currentSelected,
          3,
          (1..5).map { BottomBarStruct.Btn(it, "", "", "") },
          { currentSelected = it.id }
        )
      },
      floatingActionButton = centerFab,
      floatingActionButtonPosition = FabPosition.Center,
      isFloatingActionButtonDocked = true,
      content = paddedContent
    )
  }
}
