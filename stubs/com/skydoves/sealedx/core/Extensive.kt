// Stand-in for com.skydoves:sealedx-core (not served here): the Extensive marker that
// it.galvotec.havanaecom.uistate.UiState uses as a placeholder payload type.
package com.skydoves.sealedx.core

annotation class Extensive
