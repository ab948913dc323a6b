/*
 * Builds the project and launches it on an iOS simulator. It uses the same template preparation
 * and code injection as the other run actions, then the Xcode tools wrapper builds the app
 * directory for the chosen simulator.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.platform.device.Device
import io.zaltabex.platform.ui.statusbar.StatusBarUiState

internal class RunIosAppAction(
    private val packageName: String,
    private val projectName: String,
    private val copyInstructions: Map<String, String>,
    private val copyLocalFileInstructions: Map<String, String>,
    private val writeFileInstructions: Map<String, ByteArray>,
    private val firebaseAppInfo: FirebaseAppInfo?,
    private val fileSpecs: List<FileSpecWithDirectory>,
    private val onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
    private val device: Device.IosSimulator
) {

    /**
     * Start Running the iOS app at a simulator
     */
    suspend operator fun invoke() {
        // Preparation has to finish first, because both injection and the simulator build work
        // inside the directory returned here.
        val appDir = AppRunner.templateManager.prepare(
            packageName,
            projectName,
            copyInstructions,
            copyLocalFileInstructions,
            writeFileInstructions,
            firebaseAppInfo,
            AppRunner.platformHolder
        )
        AppRunner.codeInjector.injectGeneratedCode(appDir, fileSpecs, false)

        val message = "Building the app at directory: $appDir"
        AppRunner.buildLogger.i(message)
        // The Loading state is posted before the build starts, so the status bar shows the
        // directory while the wrapper works.
        onStatusBarUiStateChanged(StatusBarUiState.Loading(message))
        // The package and project names are passed again here along with the device, and the
        // wrapper gets the same callback for later status updates.
        AppRunner.xcodeToolsWrapper.buildAndLaunchSimulator(
            appDir, device, onStatusBarUiStateChanged, packageName, projectName
        )
    }
}
