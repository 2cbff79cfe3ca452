/*
 * Appends a get expression whose key comes from ImageIdKeyExpression, so the feature property is
 * read at evaluation.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object ImageIdGetExpression : (ExpressionBuilder) -> Unit {
    override fun invoke(it: ExpressionBuilder) {
        it.get(ImageIdKeyExpression)
    }
}
