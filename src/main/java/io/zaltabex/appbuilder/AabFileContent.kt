/*
 * Sends a file as a Ktor octet-stream body, declaring its size up front and copying it to the
 * channel in chunks so the whole file is never held in memory.
 */
package io.zaltabex.appbuilder

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.FileInputStream

class AabFileContent(private val aabFile: File) : OutgoingContent.WriteChannelContent() {
    override val contentLength: Long = aabFile.length()
    override val contentType: ContentType = ContentType("application", "octet-stream")

    override suspend fun writeTo(channel: ByteWriteChannel) {
        FileInputStream(aabFile).use { fis ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var bytesRead: Int
            // Only the bytesRead bytes of each read are written, so a short final read sends no
            // stale buffer bytes.
            while (fis.read(buffer).also { bytesRead = it } != -1) {
                channel.writeFully(buffer, 0, bytesRead)
            }
        }
    }
}
