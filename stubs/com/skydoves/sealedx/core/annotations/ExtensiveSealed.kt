// Stand-in for com.skydoves:sealedx-core (not served here): the ExtensiveSealed annotation that
// it.galvotec.havanaecom.uistate.UiState carries. No code generator runs on it.
package com.skydoves.sealedx.core.annotations

import kotlin.reflect.KClass

annotation class ExtensiveSealed(val models: Array<KClass<*>>)
