/*
 * Packages the prepared project as a zip in the download directory and reports progress through
 * the status-bar callback. It shows Loading before zipping and Success with the zip's path
 * afterwards. No failure state is set here, so an exception from preparation or zipping propagates
 * to the caller without a status update.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.Project
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import io.zaltabex.platform.wrapper.zipDirectory
import java.io.File

fun AppRunner.downloadCode(
    packageName: String,
    projectName: String,
    copyInstructions: Map<String, String>,
    copyLocalFileInstructions: Map<String, String>,
    writeFileInstructions: Map<String, ByteArray>,
    firebaseAppInfo: FirebaseAppInfo,
    fileSpecs: List<FileSpecWithDirectory>,
    onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
    project: Project,
) {
    val appDir = templateManager.prepare(
        packageName = packageName,
        projectName = projectName,
        copyInstructions = copyInstructions,
        copyLocalFileInstructions = copyLocalFileInstructions,
        writeFileInstructions = writeFileInstructions,
        firebaseAppInfo = firebaseAppInfo,
        platformHolder = platformHolder,
    )

    codeInjector.injectGeneratedCode(appDir, fileSpecs)

    val downloadDirectory = prepareDownloadDir()

    onStatusBarUiStateChanged(
        StatusBarUiState.Loading(
            hint = "Zipping the contents",
        ),
    )

    // The zip is named after project.name, not after the projectName parameter given to prepare.
    val zipFile = generateZipFile(project.name, downloadDirectory)
    zipDirectory(appDir, zipFile)

    onStatusBarUiStateChanged(
        StatusBarUiState.Success(
            hint = "Download completed at: ${zipFile.absolutePath}",
        ),
    )
}

/**
 * Returns a zip path that does not exist yet, so an earlier download in the same directory is
 * never overwritten.
 */
private fun generateZipFile(projectName: String, downloadDirectory: File): File {
    val primaryOption = downloadDirectory.resolve("$projectName.zip")
    if (!primaryOption.exists()) return primaryOption

    var attemptId = 1
    var finalOption: File

    // attemptId is post-incremented, so suffixes start at 1. With App.zip and App_1.zip present,
    // the result is App_2.zip.
    do {
        finalOption = downloadDirectory.resolve("${projectName}_${attemptId++}.zip")
    } while (finalOption.exists())

    return finalOption
}
