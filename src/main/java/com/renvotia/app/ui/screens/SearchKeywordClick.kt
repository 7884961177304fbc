/*
 * Tapping a keyword sets it as the search query, then starts an online search with it.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel

internal class SearchKeywordClick (
    private val viewModel: MusicViewModel,
    private val keyword: String
) : () -> Unit {
    override fun invoke() {
        viewModel.updateSearchQuery(keyword)
        viewModel.performOnlineSearch(keyword)
    }
}
