package com.miravel.app

/**
 * Predicate that is true only for strings holding a non-whitespace character.
 */
internal object NativeTraceSummaryNotBlank : (String) -> Boolean {
    override fun invoke(value: String) = value.isNotBlank()
}
