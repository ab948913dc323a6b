/*
 * Runs the project as a JVM desktop app. A template directory is prepared from the copy and write
 * instructions, and generated code is injected into it. Gradle then runs the app from that
 * directory, and status updates go through the callback.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.settings.PathSetting
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import io.zaltabex.platform.wrapper.GradleCommandLineRunner

internal class RunDesktopAppAction(
    private val packageName: String,
    private val projectName: String,
    private val copyInstructions: Map<String, String>,
    private val copyLocalFileInstructions: Map<String, String>,
    private val writeFileInstructions: Map<String, ByteArray>,
    private val firebaseAppInfo: FirebaseAppInfo?,
    private val fileSpecs: List<FileSpecWithDirectory>,
    private val onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
    private val localJavaHomePath: PathSetting
) {

    /**
     * Start Running the JVM app
     */
    suspend operator fun invoke() {
        // The returned directory is the working tree for every later step, so it must exist before
        // injection or the build.
        val appDir = AppRunner.templateManager.prepare(
            packageName,
            projectName,
            copyInstructions,
            copyLocalFileInstructions,
            writeFileInstructions,
            firebaseAppInfo,
            AppRunner.platformHolder
        )
        // Injection follows preparation so the generated files land in the new template, and comes
        // before Gradle so the build includes them.
        AppRunner.codeInjector.injectGeneratedCode(appDir, fileSpecs, false)
        val message = "Building desktop app at: $appDir"
        AppRunner.buildLogger.i(message)
        onStatusBarUiStateChanged(StatusBarUiState.Loading(message))

        // The callback is handed on so the runner can keep updating the status bar after the
        // Loading message.
        GradleCommandLineRunner(
            appDir,
            AppRunner.buildLogger,
            localJavaHomePath.path(),
        ).jvmDesktopRun(onStatusBarUiStateChanged)
    }
}
