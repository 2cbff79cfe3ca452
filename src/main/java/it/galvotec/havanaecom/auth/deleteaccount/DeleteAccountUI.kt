/*
 * Renders the delete-account screen: a logo, a title row with a back button, an email field and an
 * error-coloured submit button, drawn over an optional background image. Data moves one way. The
 * field and the button send Events up through `event`, and the screen reads only `state.email`
 * from State. One-off Effects collected from the shared flow drive navigation, the loading flag
 * and the error text. Both the back button and NavigateTo effects leave the screen through
 * `navigateTo`.
 */
package it.galvotec.havanaecom.auth.deleteaccount

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import it.galvotec.havanaecom.auth.R
import it.galvotec.havanaecom.designsystem.theme.havanaColors
import it.galvotec.havanaecom.designsystem.theme.havanaShape
import it.galvotec.havanaecom.designsystem.theme.havanaTypography
import it.galvotec.havanaecom.designsystem.utils.collectInLaunchedEffect
import it.galvotec.havanaecom.designsystem.utils.surfaceColorAtElevation
import it.galvotec.havanaecom.model.system.config.LocalAppConfig
import it.galvotec.havanaecom.model.system.config.LocalLogoProvider
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun DeleteAccountUI(
  modifier: Modifier = Modifier,
  state: DeleteAccountContract.State,
  event: (DeleteAccountContract.Event) -> Unit,
  effect: SharedFlow<DeleteAccountContract.Effect>,
  navigateTo: (destination: DeleteAccountContract.Destination) -> Unit
) {
  val context = LocalContext.current
  val density = LocalDensity.current
  val focusManager = LocalFocusManager.current
  val logo: Int = LocalLogoProvider.current
  val config = LocalAppConfig.current
  // These two values are held here rather than in State, so they start again from null and false
  // whenever the composable re-enters composition. Only effects and the submit click change them.
  var generalError: String? by remember { mutableStateOf(null) }
  var showLoading: Boolean by remember { mutableStateOf(false) }

  // Each Effect is handled in its own branch. ShowLoading and HideLoading toggle showLoading,
  // which both disables the submit button and swaps in the progress indicator.
  effect.collectInLaunchedEffect {
    when (it) {
      is DeleteAccountContract.Effect.NavigateTo -> navigateTo(it.destination)
      DeleteAccountContract.Effect.ShowLoading -> showLoading = true
      DeleteAccountContract.Effect.HideLoading -> showLoading = false
      is DeleteAccountContract.Effect.MessageError -> {
        // The message is picked in priority order: a resource id first, then a raw string, then
        // general_error. For example, with resMessage null and strMessage "Timeout", the error
        // reads "Timeout". With both null, it reads the general_error text.
        generalError = it.resMessage?.let { res -> context.getString(res) }
          ?: it.strMessage ?: context.getString(R.string.general_error)
      }
    }
  }
  // The surface colour at 2dp elevation is the box background, drawn behind the background
  // image.
  val surfaceColor = havanaColors.surface.surfaceColorAtElevation(2.dp)
  Box(
    modifier = modifier
      .background(surfaceColor )
      .imePadding(), contentAlignment = Alignment.TopStart
  ) {
    // The background image is drawn only when the config has login settings. Otherwise only the
    // surface colour shows. Disk caching is enabled only when login.cache is true.
    val login = config.ui.auth.login
    if (login != null) {
      AsyncImage(
        model = ImageRequest.Builder(context)
          .data(login.backgroundImg)
          .diskCachePolicy(if (login.cache) CachePolicy.ENABLED else CachePolicy.DISABLED)
          .build(),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillHeight,
      )
    }
    // The column fills the box and scrolls vertically, so the form stays reachable when the
    // keyboard shrinks the space. Because the padding comes after verticalScroll, it belongs to
    // the scrolled content, not the viewport.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .imePadding()
        .animateContentSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 42.dp)
    ) {
      // The logo takes half the column width, loses 24dp on each side to padding, and then has its
      // corners clipped.
      Image(
        painter = painterResource(id = logo),
        contentDescription = null,
        modifier = Modifier
          .align(Alignment.CenterHorizontally)
          .fillMaxWidth(0.5f)
          .padding(horizontal = 24.dp)
          .clip(RoundedCornerShape(24.dp)),
        contentScale = ContentScale.FillWidth
      )
      Row(modifier = Modifier.padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        // iconSize starts at 0.dp, so on the first frame the mirror spacer has no width until
        // onSizeChanged reports. Since onSizeChanged follows padding(4.dp), the measured width
        // includes 8dp of padding. For example, a 40dp button reports 48dp.
        var iconSize: Dp by remember { mutableStateOf(0.dp) }
        // Focus is force-cleared before going Back so the keyboard closes as the screen is left.
        IconButton(
          onClick = {
            focusManager.clearFocus(force = true)
            navigateTo(DeleteAccountContract.Destination.Back)
          },
          modifier = Modifier
            .padding(4.dp)
            .onSizeChanged { iconSize = with(density) { it.width.toDp() } },
          content = {
            Icon(imageVector = Icons.Default.ArrowBack, contentDescription = null)
          })
        Text(
          text = stringResource(R.string.delete_account_title),
          modifier = Modifier
            .weight(1f),
          textAlign = TextAlign.Center,
          style = havanaTypography.headlineLarge,
        )
        // Mirrors the back button width so the title stays centred.
        Spacer(modifier = Modifier.width(iconSize))
      }
      Text(
        text = stringResource(R.string.delete_account_subtitle),
        modifier = Modifier.align(Alignment.CenterHorizontally),
        textAlign = TextAlign.Center,
        style = havanaTypography.bodyLarge,
      )
      Column(
        modifier = Modifier
          .padding(vertical = 24.dp)
          .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // Each submit sets generalError back to null, so an error stays visible until the next
        // submit or a later MessageError replaces it.
        generalError?.let {
          Text(
            text = it,
            modifier = Modifier
              .fillMaxWidth(),
            color = havanaColors.error,
            textAlign = TextAlign.Center
          )
        }
        // The field is controlled. It shows state.email, and each keystroke only sends
        // OnValueChange with Fields.EMail, so the text changes only if the handler writes it back
        // into State. The Next action clears focus, which closes the keyboard instead of moving
        // focus to the button.
        OutlinedTextField(
          modifier = Modifier,
          value = state.email,
          onValueChange = {
            event(
              DeleteAccountContract.Event.OnValueChange(
                DeleteAccountContract.Fields.EMail, it
              )
            )
          },
          label = {
            Text(text = stringResource(R.string.delete_account_email_label))
          },
          leadingIcon = { Icon(imageVector = Icons.Default.Email, contentDescription = null) },
          keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next
          ),
          keyboardActions = KeyboardActions(
            onNext = {
              focusManager.clearFocus()
            }),
          shape = havanaShape.large,
          colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            errorContainerColor = Color.Transparent,
          ),
        )
        // Focus and the old error are cleared before Submit is sent. The button is disabled while
        // showLoading is true, which blocks repeated submits until a HideLoading effect arrives.
        Button(
          onClick = {
            focusManager.clearFocus(true)
            generalError = null
            event(DeleteAccountContract.Event.Submit)
          },
          modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .padding(horizontal = 24.dp)
            .padding(top = 20.dp)
            .fillMaxWidth(),
          enabled = !showLoading,
          colors = ButtonDefaults.buttonColors(
            containerColor = havanaColors.error,
            contentColor = havanaColors.onError
          ),
          elevation = ButtonDefaults.buttonElevation(0.dp)
        ) {
          // This 24dp spacer on the left balances the 24dp indicator on the right, so the weighted
          // label stays centred while loading.
          if (showLoading) {
            Spacer(modifier = Modifier.size(24.dp))
          }
          Text(
            text = stringResource(R.string.delete_account_submit),
            modifier = Modifier
              .padding(4.dp)
              .weight(1f),
            textAlign = TextAlign.Center,
            style = havanaTypography.titleMedium
          )
          if (showLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
          }
        }
      }
    }
  }

}

/**
 * Previews the screen on a landscape Pixel 5 spec inside a plain MaterialTheme.
 */
@Preview(device = "spec:parent=pixel_5,orientation=landscape")
@Composable
fun DeleteAccountUIPreview() {
  MaterialTheme(content = ComposableSingletonsDeleteAccountUI.preview)
}
