/*
 * Activates the upgrade with a code through UpgradeActivationService. On a confirmed activation it
 * saves the flag and the code, opens MusicPlaybackGate and applies any quality that was waiting
 * for the upgrade. A refusal or a failure is written to upgradeActivationMsg instead. Once a
 * result returns, the loading flag is cleared.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.api.UpgradeActivationService
import com.renvotia.app.security.MusicPlaybackGate

/**
 * 使用激活码激活
 */
internal suspend fun MusicViewModel.activateWithCode(deviceId: String, code: String) {
    val result = UpgradeActivationService.activate(deviceId, code)
    if (result.isSuccess) {
        val resp = result.getOrThrow()
        if (resp.activated) {
            LocalStorage.saveUpgradeActivated(true)
            LocalStorage.saveUpgradeCode(code)
            upgradeActivated = true
            MusicPlaybackGate.setActivated(true)
            upgradeActivationMsg = "✅ 激活成功！"

            // 激活后自动切换到待升级的音质
            pendingUpgradeQuality?.let { q ->
                selectedQuality = q
                LocalStorage.saveQuality(q.name)
                currentSong?.let { song -> playSong(song) }
                // Cleared so the waiting quality is applied only once, after the current song (if
                // any) has been replayed with it.
                pendingUpgradeQuality = null
            }
        } else {
            upgradeActivationMsg = "❌ ${resp.msg}"
        }
    }
    result.exceptionOrNull()?.let { e ->
        upgradeActivationMsg = "❌ ${e.message}"
    }
    isUpgradeActivationLoading = false
}
