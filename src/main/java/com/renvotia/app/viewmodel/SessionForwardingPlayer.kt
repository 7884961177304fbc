/*
 * Wraps the app's ExoPlayer for the media session so that system next and previous controls call
 * the view model's playNext and playPrevious instead of moving through ExoPlayer's own item list.
 * Both directions are always reported as available, and the four seek commands are added to
 * whatever the wrapped player exposes, so controllers keep the buttons enabled even when only one
 * item is loaded.
 */
package com.renvotia.app.viewmodel

import androidx.annotation.OptIn
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/** 系统媒体控制消费的播放器：复用同一个 ExoPlayer，但上一首/下一首指向应用自身 */
@OptIn(UnstableApi::class)
class SessionForwardingPlayer internal constructor(
    private val viewModel: MusicViewModel,
    player: ExoPlayer
) : ForwardingPlayer(player) {
    override fun seekToNext() = viewModel.playNext()

    override fun seekToPrevious() = viewModel.playPrevious()

    override fun seekToNextMediaItem() = viewModel.playNext()

    override fun seekToPreviousMediaItem() = viewModel.playPrevious()

    override fun hasNextMediaItem(): Boolean = true

    override fun hasPreviousMediaItem(): Boolean = true

    override fun getAvailableCommands(): Player.Commands {
        return super.getAvailableCommands()
            .buildUpon()
            .add(Player.COMMAND_SEEK_TO_NEXT)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .build()
    }
}
