/*
 * Shared do-nothing action used as the default onAccept of DisclaimerScreen.
 */
package com.renvotia.app.ui.screens

internal object DisclaimerScreenNoOpAcceptAction : Function0<kotlin.Unit> {
  override fun invoke() {
  }
}
