/*
 * Appends a get expression whose key comes from ImageKeyExpression, so the feature property is
 * read at evaluation.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object ImageGetExpression : (ExpressionBuilder) -> Unit {
    override fun invoke(it: ExpressionBuilder) {
        it.get(ImageKeyExpression)
    }
}
