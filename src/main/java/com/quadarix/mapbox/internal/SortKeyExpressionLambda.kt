/*
 * Appends the constant string sortKey as a literal to whatever expression the builder is
 * assembling.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object SortKeyExpressionLambda : (ExpressionBuilder) -> Unit {
    override operator fun invoke(expressionBuilder: ExpressionBuilder) {
        expressionBuilder.literal("sortKey")
    }
}
