/*
 * Hosts the app's Compose UI: it initializes LocalStorage, builds the activity-scoped
 * MusicViewModel, and shows either a disclaimer or the main navigation depending on a stored
 * acceptance flag. The theme follows the view model's isDarkTheme. Once content is set, a
 * lifecycle-bound coroutine checks CriticalUiProtector once per second. When a check first fails
 * after passing, it launches a closure that is given the activity and the failure reason.
 */
package com.renvotia.app

import android.app.AlertDialog
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.security.CriticalUiProtector
import com.renvotia.app.ui.navigation.AppNavigation
import com.renvotia.app.ui.screens.DisclaimerScreen
import com.renvotia.app.ui.theme.CloudMusicTheme
import com.renvotia.app.viewmodel.MusicViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The view model lives in this activity's ViewModelStore. The extras producer gets no custom
     * producer, so it always falls back to the activity's default creation extras.
     */
    val viewModel: MusicViewModel by ViewModelLazy(
        MusicViewModel::class,
        { viewModelStore },
        { defaultViewModelProviderFactory },
        MainActivityViewModelExtrasProducer(null, this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything reads or writes settings: the put methods of LocalStorage throw
        // until init has been called, while the get methods only return defaults.
        LocalStorage.init(this)
        viewModel.isDarkTheme // 先于 setContent 创建：构造时写下的加载标志不落进首次组合的快照
        setContent {
            CloudMusicTheme(isDarkTheme = viewModel.isDarkTheme) {
                // remember keeps the flag across recompositions. onAccept both persists the flag
                // and flips this state, so navigation appears without restarting the activity.
                val accepted = remember { mutableStateOf(LocalStorage.getBoolean("disclaimer_accepted")) }
                if (accepted.value) {
                    Surface(Modifier.fillMaxSize()) { AppNavigation(viewModel) }
                } else {
                    DisclaimerScreen(onAccept = {
                        LocalStorage.putBoolean("disclaimer_accepted", true)
                        accepted.value = true
                    })
                }
            }
        }
        startCriticalUiWatchdog()
    }

    private fun startCriticalUiWatchdog() {
        lifecycleScope.launch {
            // Holds the previous tick's result, so a failure that persists triggers only one
            // launch. For reasons null, "x", "x", null, "y", launches happen on the second and
            // fifth ticks.
            var failing = false
            while (true) {
                // The delay comes before the check, so the first check runs about one second after
                // onCreate.
                delay(1000L)
                val reason = CriticalUiProtector.checkIntegrity()
                if (reason != null && !failing) launch(block = MainActivityStartCriticalUiWatchdogClosure1x1(this@MainActivity, reason))
                failing = reason != null
            }
        }
    }

    fun showOfficialContactFallbackDialog(reason: String) {
        // Skips the dialog when the activity's window is going away; showing a dialog against such
        // a window can throw.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("官方联系方式")
            .setMessage("关键界面未能正常显示。官方社区：正版应用与帮助请认准官方渠道，谨防仿冒。\n\n($reason)")
            .setPositiveButton("知道了", null)
            .show()
    }
}
