/*
 * Serves as the extras lambda for ViewModelLazy. With the null producer MainActivity passes, every
 * invoke returns the activity's defaultViewModelCreationExtras.
 */
package com.renvotia.app

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * 优先使用传入的 CreationExtras；若未提供或返回 null，则回退到 ComponentActivity
 * 的默认 CreationExtras。
 */
class MainActivityViewModelExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
