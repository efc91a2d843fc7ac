package com.elrifen.impl.util

internal object NumberUtil {
    /**
     * True for null and for any text that is not a whole number.
     */
    fun isNaN(value: String?) = value?.toIntOrNull() == null
}
