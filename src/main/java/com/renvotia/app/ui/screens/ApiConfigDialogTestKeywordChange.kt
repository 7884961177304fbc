/*
 * Text-change handler that stores the typed test keyword for the search test to read.
 */
package com.renvotia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ApiConfigDialogTestKeywordChange(
    private val testKeyword: MutableState<String>
) : (String) -> Unit {
    override fun invoke(keyword: String) {
        testKeyword.value = keyword
    }
}
