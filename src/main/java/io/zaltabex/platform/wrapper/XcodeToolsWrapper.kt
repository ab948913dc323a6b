package io.zaltabex.platform.wrapper

import co.touchlab.kermit.Logger
import io.zaltabex.platform.device.Device
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import java.io.File

/**
 * Builds the prepared project's iOS app with xcodebuild and runs it on a simulator with
 * xcrun simctl.
 */
class XcodeToolsWrapper(private val logger: Logger) {

    fun buildAndLaunchSimulator(
        appDir: File,
        device: Device.IosSimulator,
        onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
        packageName: String,
        projectName: String,
    ) {
        val iosApp = appDir.resolve("iosApp")
        val derivedData = iosApp.resolve("build/DerivedData")
        val log: (String) -> Unit = { logger.i(it) }

        onStatusBarUiStateChanged(StatusBarUiState.Loading("Building iosApp for ${device.name}"))
        runCommand(
            listOf(
                "xcodebuild", "-project", "iosApp.xcodeproj", "-scheme", "iosApp",
                "-configuration", "Debug", "-sdk", "iphonesimulator", "-destination", "id=${device.id}",
                "-derivedDataPath", derivedData.absolutePath, "build",
            ),
            iosApp,
            onLine = log,
        )
        val builtApp = derivedData.resolve("Build/Products/Debug-iphonesimulator/iosApp.app")

        onStatusBarUiStateChanged(StatusBarUiState.Loading("Booting ${device.name}"))
        // bootstatus -b boots the simulator when needed and waits until it is ready.
        runCommand(listOf("xcrun", "simctl", "bootstatus", device.id, "-b"), iosApp, onLine = log)

        onStatusBarUiStateChanged(StatusBarUiState.Loading("Installing on ${device.name}"))
        runCommand(listOf("xcrun", "simctl", "install", device.id, builtApp.absolutePath), iosApp, onLine = log)

        val bundleId = "$packageName.$projectName"
        runCommand(listOf("xcrun", "simctl", "launch", device.id, bundleId), iosApp, onLine = log)
        onStatusBarUiStateChanged(StatusBarUiState.Success("$bundleId launched on ${device.name}"))
    }
}
