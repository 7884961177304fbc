package com.renvotia.app.ui.screens

internal object DisclaimerScreen1 : Function0<kotlin.Unit> {
  override fun invoke() {
  }
}
