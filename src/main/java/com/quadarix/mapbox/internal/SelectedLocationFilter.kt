/*
 * Pushes the feature id, then the selected location's first value, as two consecutive operands of
 * the expression being built.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

internal class SelectedLocationFilter(
    private val renderer: MapRenderer
) : (ExpressionBuilder) -> Unit {
    override fun invoke(expressionBuilder: ExpressionBuilder) {
        expressionBuilder.id()
        // This throws if no location is selected, so invoke only while a selection exists.
        val selectedId = renderer.mapProvider.selectedLocation!!.first
        expressionBuilder.literal(selectedId)
    }
}
