/*
 * Full-screen disclaimer with one accept button. The text block takes the remaining height through
 * weight(1f) and scrolls on its own, so the button stays at the bottom even when the text is
 * longer than the screen.
 */
package com.renvotia.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * onAccept defaults to a shared no-op object, so calling the screen without a handler draws a
 * button that does nothing.
 */
@Composable
fun DisclaimerScreen(onAccept: () -> Unit = DisclaimerScreenNoOpAcceptAction) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(24.dp)) {
            Text("免责声明", style = MaterialTheme.typography.headlineSmall)
            Text(
                "本应用仅供学习交流使用，不存储任何音频文件。应用中的音乐内容均来自第三方平台或用户自行导入的插件，" +
                    "版权归原作者及平台所有。请在下载后 24 小时内删除，支持正版音乐。使用本应用即表示您同意自行承担使用风险。",
                modifier = Modifier.weight(1f).padding(vertical = 16.dp).verticalScroll(rememberScrollState())
            )
            Button(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text("我已阅读并同意")
            }
        }
    }
}
