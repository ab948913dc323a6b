package io.zaltabex.platform.wrapper

import java.io.File
import java.io.InputStream
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Unpacks a zip [stream] into [path].
 */
fun unzip(stream: InputStream, path: Path) {
    ZipInputStream(stream).use { zip ->
        generateSequence { zip.nextEntry }.forEach { entry ->
            val target = path.resolve(entry.name).toFile()
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile.mkdirs()
                target.outputStream().use { zip.copyTo(it) }
            }
        }
    }
}

/**
 * Zips the contents of [dir] into [zipFile], paths relative to [dir].
 */
fun zipDirectory(dir: File, zipFile: File) {
    ZipOutputStream(zipFile.outputStream().buffered()).use { zip ->
        dir.walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.relativeTo(dir).invariantSeparatorsPath))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }
}
