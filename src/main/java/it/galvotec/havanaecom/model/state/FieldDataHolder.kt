/*
 * Pairs a field's value with an optional Int error marker, null by default.
 */
package it.galvotec.havanaecom.model.state

data class FieldDataHolder<T>(val value: T, val isInError: Int?=null)
