/*
 * Acts as a reusable builder block that appends the literal string "iconOpacity" to the expression
 * being built.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object IconOpacityGetExpression : (ExpressionBuilder) -> Unit {
    override fun invoke(it: ExpressionBuilder) {
        it.literal("iconOpacity")
    }
}
