/*
 * Appends the constant string model2DBearing as a literal to whatever expression the builder is
 * assembling.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object Bearing2DExpressionLambda : (ExpressionBuilder) -> Unit {
    override operator fun invoke(expressionBuilder: ExpressionBuilder) {
        expressionBuilder.literal("model2DBearing")
    }
}
