/*
 * Suspend step that writes the given metadata into the downloaded file through AudioTagWriter,
 * addressing the file by absolute path and returning the writer's Boolean result.
 */
package com.renvotia.app.viewmodel

import com.renvotia.app.data.AudioTagWriter
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class DownloadSongWriteTags(
    private val outputFile: File,
    private val tagMeta: AudioTagWriter.AudioMetadata
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return AudioTagWriter.writeMetadata(outputFile.absolutePath, tagMeta)
    }
}
