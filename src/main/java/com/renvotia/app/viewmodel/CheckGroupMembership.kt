/*
 * Checks through UpgradeActivationService whether a QQ number is in the group. The number is saved
 * only when resp.inGroup is true. Every returned outcome is written to upgradeActivationMsg, and
 * then the loading flag is cleared.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.LocalStorage
import com.renvotia.app.data.api.UpgradeActivationService

/**
 * 验证QQ是否在群内
 */
internal suspend fun MusicViewModel.checkGroupMembership(qq: String) {
    val result = UpgradeActivationService.checkGroup(qq)
    if (result.isSuccess) {
        val resp = result.getOrThrow()
        if (resp.inGroup) {
            LocalStorage.saveUpgradeQq(qq)
            upgradeActivationMsg = "✅ 验证通过 (${resp.nickname})，请点击申请激活码"
        } else {
            upgradeActivationMsg = "❌ 未在群内，请先加入QQ群"
        }
    }
    result.exceptionOrNull()?.let { e ->
        upgradeActivationMsg = "❌ 验证失败: ${e.message}"
    }
    isUpgradeActivationLoading = false
}
