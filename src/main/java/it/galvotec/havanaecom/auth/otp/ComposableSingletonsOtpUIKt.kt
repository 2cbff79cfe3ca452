package it.galvotec.havanaecom.auth.otp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the OTP UI, each created once under its fixed key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$OtpUIKt` {
  /**
   * Each key is a fixed group key that must not change or be reused by another entry here. False
   * means the lambda is not tracked for recomposition. The cast is unchecked, so the type must
   * match the block's parameters.
   */
  internal val lambda_1: Function3<String, Composer, Int, Unit> =
    composableLambdaInstance(507619984, false, `ComposableSingletons$OtpUIKt$1`) as Function3<String, Composer, Int, Unit>

  internal val lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(1673543737, false, `ComposableSingletons$OtpUIKt$4`) as Function2<Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1965878702, false, `ComposableSingletons$OtpUIKt$5`) as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
    composableLambdaInstance(2081120400, false, `ComposableSingletons$OtpUIKt$6`) as Function2<Composer, Int, Unit>

  /**
   * The RowScope receiver means these can only be invoked inside a Row-like scope.
   */
  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(1934749663, false, `ComposableSingletons$OtpUIKt$7`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1846157339, false, `ComposableSingletons$OtpUIKt$8`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_7: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(629043804, false, `ComposableSingletons$OtpUIKt$9`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_8: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-194637667, false, `ComposableSingletons$OtpUIKt$10`) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_9: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(215972699, false, `ComposableSingletons$OtpUIKt$11`) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The block suffix does not follow field order here; don't renumber either one to match the
   * other.
   */
  internal val lambda_10: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1004913304, false, `ComposableSingletons$OtpUIKt$2`) as Function2<Composer, Int, Unit>

  internal val lambda_11: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1449525791, false, `ComposableSingletons$OtpUIKt$3`) as Function2<Composer, Int, Unit>
}
