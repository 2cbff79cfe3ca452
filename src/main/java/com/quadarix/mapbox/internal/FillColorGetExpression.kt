/*
 * Acts as a reusable builder block that appends the literal string "fillColor" to the expression
 * being built.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object FillColorGetExpression : (ExpressionBuilder) -> Unit {
    override fun invoke(it: ExpressionBuilder) {
        it.literal("fillColor")
    }
}
