// Stand-in for the map renderer's style expression type
// com.mapbox.maps.extension.style.expressions.generated.Expression (not obtainable here). An
// expression is an operator with its arguments (a literal keeps its value as the one argument),
// built by the builders below. The renderer stand-in evaluates the few operators its queries
// filter with: literal, get, id and ==.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mapbox.geojson.Feature

class Expression internal constructor(val operator: String, val arguments: List<Any?>) {

    open class ExpressionBuilder internal constructor(private val operator: String) {
        internal val arguments = ArrayList<Any?>()

        fun literal(value: String): ExpressionBuilder = apply { arguments.add(literalOf(value)) }

        fun literal(value: Double): ExpressionBuilder = apply { arguments.add(literalOf(value)) }

        fun get(block: ExpressionBuilder.() -> Unit): ExpressionBuilder =
            apply { arguments.add(ExpressionBuilder("get").apply(block).build()) }

        fun id(): ExpressionBuilder = apply { arguments.add(Expression("id", emptyList())) }

        internal fun build(): Expression = Expression(operator, arguments.toList())
    }

    /** Builds an interpolate expression: the interpolation type, the input, then the stops. */
    class InterpolatorBuilder internal constructor(operator: String) : ExpressionBuilder(operator) {
        fun exponential(block: ExpressionBuilder.() -> Unit): InterpolatorBuilder =
            apply { arguments.add(ExpressionBuilder("exponential").apply(block).build()) }

        fun zoom(): InterpolatorBuilder = apply { arguments.add(Expression("zoom", emptyList())) }

        /** A stop's input and output follow the earlier arguments flat, as the renderer takes them. */
        fun stop(block: ExpressionBuilder.() -> Unit): InterpolatorBuilder =
            apply { arguments.addAll(ExpressionBuilder("stop").apply(block).arguments) }
    }

    /** The value of this expression for the feature; null where an operator is not evaluated. */
    internal fun evaluate(feature: Feature): Any? = when (operator) {
        "literal" -> arguments[0]
        "id" -> feature.id()
        "get" -> (evaluateArgument(0, feature) as? String)?.let { valueOf(feature.getProperty(it)) }
        "==" -> {
            val left = evaluateArgument(0, feature)
            val right = evaluateArgument(1, feature)
            if (left is Number && right is Number) left.toDouble() == right.toDouble() else left == right
        }
        else -> null
    }

    private fun evaluateArgument(index: Int, feature: Feature): Any? =
        (arguments.getOrNull(index) as? Expression)?.evaluate(feature)

    companion object {
        internal fun literalOf(value: Any): Expression = Expression("literal", listOf(value))

        private fun valueOf(element: JsonElement?): Any? = when {
            element == null || element.isJsonNull -> null
            element is JsonPrimitive && element.isString -> element.asString
            element is JsonPrimitive && element.isNumber -> element.asDouble
            element is JsonPrimitive && element.isBoolean -> element.asBoolean
            else -> element
        }

        fun eq(vararg expressions: Expression): Expression = Expression("==", expressions.toList())

        fun match(vararg expressions: Expression): Expression = Expression("match", expressions.toList())

        fun image(block: ExpressionBuilder.() -> Unit): Expression = ExpressionBuilder("image").apply(block).build()
    }
}
