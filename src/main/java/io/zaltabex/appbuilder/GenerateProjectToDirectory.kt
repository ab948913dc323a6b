/*
 * Prepares the project like the other entry points, then copies it recursively into a directory
 * the caller chooses. Existing files with the same names are overwritten, and other files already
 * in the target are kept. It then deletes the preparation directory.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import java.io.File

/**
 * Returns the result of deleting the preparation directory, so false means the copy went through
 * but cleanup was incomplete. A failed copy throws instead, since copyRecursively's default error
 * handler rethrows.
 */
fun AppRunner.generateProjectToDirectory(
    targetDirectory: String,
    packageName: String,
    projectName: String,
    copyInstructions: Map<String, String>,
    copyLocalFileInstructions: Map<String, String>,
    writeFileInstructions: Map<String, ByteArray>,
    firebaseAppInfo: FirebaseAppInfo,
    fileSpecs: List<FileSpecWithDirectory>,
): Boolean {
    val targetDir = File(targetDirectory)
    // The result of mkdirs is not checked, so a target directory that already exists is used as it
    // is.
    targetDir.mkdirs()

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

    // Copy the prepared project into the target directory
    appDir.copyRecursively(targetDir, overwrite = true)

    // Cleanup the temporary directory used for preparation
    return appDir.deleteRecursively()
}
