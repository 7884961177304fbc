/*
 * A callback object for the sponsor dialog that does nothing when invoked.
 */
package com.renvotia.app.ui.screens

internal object MineScreenSponsorDialogClosure : () -> Unit {
    override fun invoke() {
        // intentionally empty
    }
}
