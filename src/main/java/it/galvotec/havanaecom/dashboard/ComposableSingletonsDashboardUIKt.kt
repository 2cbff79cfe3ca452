/*
 * Provides four reusable composable lambdas that render button labels for dashboard dialogs and
 * photo pickers. The confirm and dismiss labels read design-system strings, while the two photo
 * labels read this module's strings and add 4.dp padding. Each lambda is built once when the
 * object initializes, so every caller shares the same instance.
 */
package it.galvotec.havanaecom.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Shared button contents for the dashboard; each key identifies the lambda's group in the composition.
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object `ComposableSingletons$DashboardUIKt` {

	/**
	 * The cast exposes the lambda as a RowScope receiver plus Composer and an Int argument, which
	 * fits a button's row content slot.
	 */
	internal var confirmButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1091320931, false, @Composable fun RowScope.() {
		Text(text = stringResource(id = it.galvotec.havanaecom.designsystem.R.string.alert_confirm_btn))
	}) as Function3<RowScope, Composer, Int, Unit>

	internal var dismissButtonText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1478804127, false, @Composable fun RowScope.() {
		Text(text = stringResource(id = it.galvotec.havanaecom.designsystem.R.string.alert_dismiss_btn))
	}) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Label for taking a new photo, with 4.dp of padding on every side.
	 */
	internal var takePhotoText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-763804058, false, @Composable fun RowScope.() {
		Text(text = stringResource(id = R.string.take_photo_title_new), modifier = Modifier.padding(4.dp))
	}) as Function3<RowScope, Composer, Int, Unit>

	/**
	 * Same layout as the take-photo label, differing only in the string resource.
	 */
	internal var choosePhotoText: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2046697423, false, @Composable fun RowScope.() {
		Text(text = stringResource(id = R.string.take_photo_title_choose), modifier = Modifier.padding(4.dp))
	}) as Function3<RowScope, Composer, Int, Unit>
}
