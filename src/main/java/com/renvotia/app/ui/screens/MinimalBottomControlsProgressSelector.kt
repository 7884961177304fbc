/*
 * Supplies viewModel.progress as the snapshotFlow source that drives the bottom slider.
 */
package com.renvotia.app.ui.screens

import com.renvotia.app.viewmodel.MusicViewModel


internal class MinimalBottomControlsProgressSelector(
    private val viewModel: MusicViewModel
) : Function0<Float> {
    override fun invoke(): Float = viewModel.progress
}
