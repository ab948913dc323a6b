package io.zaltabex.platform.wrapper

import co.touchlab.kermit.Logger
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import java.io.File

/**
 * Runs the prepared project's run tasks through gradlew, its output going to [logger]. A null
 * [javaHome] keeps the environment's own JAVA_HOME.
 */
class GradleCommandLineRunner(
    private val projectDir: File,
    private val logger: Logger,
    private val javaHome: String?,
) {
    fun jvmDesktopRun(onStatusBarUiStateChanged: (StatusBarUiState) -> Unit) =
        runTask(":composeApp:run", onStatusBarUiStateChanged)

    fun jsBrowserDevelopmentRun(onStatusBarUiStateChanged: (StatusBarUiState) -> Unit) =
        runTask(":composeApp:jsBrowserDevelopmentRun", onStatusBarUiStateChanged)

    private fun runTask(task: String, onStatusBarUiStateChanged: (StatusBarUiState) -> Unit) {
        onStatusBarUiStateChanged(StatusBarUiState.Loading("Running $task"))
        GradleWrapper(projectDir, logger, javaHome).runTaskWithLogs(task) { logger.i(it) }
        onStatusBarUiStateChanged(StatusBarUiState.Success("$task finished"))
    }
}
