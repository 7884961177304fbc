package com.renvotia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renvotia.app.data.LocalStorage
import com.renvotia.app.viewmodel.MusicViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h2400dp")
class MineDebugTest {
    @get:Rule val rule = createComposeRule()

    @Test fun scrollEffect() {
        rule.setContent {
            val st = androidx.compose.foundation.rememberScrollState()
            androidx.compose.runtime.LaunchedEffect(0, MineScreenApiConfigDialogClosure3x1x5x1x1(st))
            androidx.compose.foundation.layout.Box(Modifier.verticalScroll(st)) { Text("log") }
        }
        rule.waitForIdle()
    }
    @Test fun fieldsAndChips() {
        rule.setContent {
            Column {
                androidx.compose.material3.FilterChip(selected = true, onClick = {}, label = { Text("c") })
                androidx.compose.material3.OutlinedTextField("v", {}, label = { Text("l") }, singleLine = true)
            }
        }
        rule.waitForIdle()
    }
    @Test fun nestedScrollEffect() {
        rule.setContent {
            val st = androidx.compose.foundation.rememberScrollState()
            androidx.compose.runtime.LaunchedEffect(0, MineScreenApiConfigDialogClosure3x1x5x1x1(st))
            Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                androidx.compose.foundation.layout.Box(Modifier.height(140.dp).verticalScroll(st)) { Text("log") }
            }
        }
        rule.waitForIdle()
    }
    @Test fun boundedScrollEffect() {
        rule.setContent {
            val st = androidx.compose.foundation.rememberScrollState()
            androidx.compose.runtime.LaunchedEffect(0, MineScreenApiConfigDialogClosure3x1x5x1x1(st))
            androidx.compose.foundation.layout.Box(Modifier.height(140.dp).verticalScroll(st)) { Text("log") }
        }
        rule.waitForIdle()
    }
    @Test fun managerButton() {
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        val vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { androidx.compose.material3.OutlinedButton(onClick = {}, content = { MineScreenApiConfigDialogClosure3x1x2x1(vm)(this) }) }
        rule.waitForIdle()
    }
    @Test fun dialogScrollEffect() {
        rule.setContent {
            val st = androidx.compose.foundation.rememberScrollState()
            AlertDialog(onDismissRequest = {}, confirmButton = {}, text = {
                androidx.compose.runtime.LaunchedEffect(0, MineScreenApiConfigDialogClosure3x1x5x1x1(st))
                Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                    androidx.compose.foundation.layout.Box(Modifier.height(140.dp).verticalScroll(st)) { Text("log") }
                }
            })
        }
        rule.waitForIdle()
    }
    @Test fun dialogFields() {
        rule.setContent {
            AlertDialog(onDismissRequest = {}, confirmButton = {}, text = {
                Column(Modifier.verticalScroll(androidx.compose.foundation.rememberScrollState())) {
                    androidx.compose.material3.FilterChip(selected = true, onClick = {}, label = { Text("c") })
                    androidx.compose.material3.OutlinedTextField("v", {}, label = { Text("l") }, singleLine = true)
                }
            })
        }
        rule.waitForIdle()
    }
    @Test fun plainDialog() {
        rule.setContent { AlertDialog(onDismissRequest = {}, title = { Text("T") }, text = { Column { Text("a", Modifier.clickable {}) } }, confirmButton = { TextButton({}) { Text("x") } }) }
        rule.onNodeWithText("a").performClick(); rule.waitForIdle()
    }
    @Test fun vmOnly() {
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        val vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { Text("q " + vm.selectedQuality.label) }
        rule.waitForIdle()
        vm.selectedQuality = MusicViewModel.Quality.STANDARD
        rule.waitForIdle()
    }
    @Test fun settingsQuality() {
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        val vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { SettingsDialog(vm, {}, {}, {}) }
        rule.onNodeWithText("音质").performClick(); rule.waitForIdle()
    }
    @Test fun apiConfig() {
        LocalStorage.init(ApplicationProvider.getApplicationContext())
        val vm = MusicViewModel(ApplicationProvider.getApplicationContext())
        rule.setContent { ApiConfigDialog(vm, {}, {}) }
        rule.waitForIdle()
    }
}
