/*
 * Adds a get operator that reads each feature's property stored under the PropertyKeys.IMAGE key.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal object ImageExpressionLambda : (ExpressionBuilder) -> Unit {
    override operator fun invoke(expressionBuilder: ExpressionBuilder) {
        expressionBuilder.get(PropertyKeys.IMAGE)
    }
}
