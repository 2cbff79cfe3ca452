// Stand-in for the map renderer's expression DSL functions
// com.mapbox.maps.extension.style.expressions.dsl.generated.* (not obtainable here).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun eq(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("==").apply(block).build()

fun get(block: Expression.ExpressionBuilder.() -> Unit): Expression =
    Expression.ExpressionBuilder("get").apply(block).build()

fun get(key: String): Expression = Expression("get", listOf(Expression.literalOf(key)))

fun interpolate(block: Expression.InterpolatorBuilder.() -> Unit): Expression =
    Expression.InterpolatorBuilder("interpolate").apply(block).build()

fun literal(value: String): Expression = Expression.literalOf(value)

fun literal(value: Double): Expression = Expression.literalOf(value)

fun literal(value: List<Any>): Expression = Expression.literalOf(value)
