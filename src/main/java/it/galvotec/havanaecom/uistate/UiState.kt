/*
 * Models a screen's state as loading, error, or success, where success carries an Extensive
 * payload.
 */
package it.galvotec.havanaecom.uistate

import com.skydoves.sealedx.core.Extensive
import com.skydoves.sealedx.core.annotations.ExtensiveSealed

@ExtensiveSealed(models = [])
sealed interface UiState {
    object Loading : UiState
    data class Success(val data: Extensive) : UiState
    object Error : UiState
}
