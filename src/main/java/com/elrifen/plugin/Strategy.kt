/*
 * Pairs each strategy with a string label. valueOfLabel finds one by exact, case-sensitive match
 * and returns null for unknown labels.
 */
package com.elrifen.plugin

enum class Strategy (val label: String) {
    ADD("add"),
    SET("set"),
    SET_IF_EMPTY("set_if_empty");

    companion object {
        fun valueOfLabel(label: String): Strategy? {
            for (e in values()) {
                if (e.label == label) {
                    return e
                }
            }
            return null
        }
    }
}
