/*
 * Prepares the project template and injects generated code into it. It then posts a Loading status
 * and hands the directory to AppRunner.runJsAppOnBrowser to run it in a browser.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.settings.PathSetting
import io.zaltabex.platform.ui.statusbar.StatusBarUiState

internal class RunJsAppAction(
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
     * Start Running the JS app on a browser
     */
    suspend operator fun invoke() {
        // Every later step works inside the directory this returns, so it has to be prepared
        // first.
        val appDir = AppRunner.templateManager.prepare(
            packageName,
            projectName,
            copyInstructions,
            copyLocalFileInstructions,
            writeFileInstructions,
            firebaseAppInfo,
            AppRunner.platformHolder
        )
        // The generated files must be in place before the browser run builds from this directory.
        AppRunner.codeInjector.injectGeneratedCode(appDir, fileSpecs, false)
        val message = "Building the app at directory: $appDir"
        AppRunner.buildLogger.i(message)
        onStatusBarUiStateChanged(StatusBarUiState.Loading(message))
        // The Java home setting and the status callback are passed through unchanged, and the
        // browser run itself happens inside this call.
        AppRunner.runJsAppOnBrowser(appDir, onStatusBarUiStateChanged, localJavaHomePath)
    }
}
