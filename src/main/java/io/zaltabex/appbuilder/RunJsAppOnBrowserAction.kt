/*
 * Runs an already prepared app directory in the browser through the Gradle JS development run,
 * using the configured Java home.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.model.settings.PathSetting
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import io.zaltabex.platform.wrapper.GradleCommandLineRunner
import java.io.File

internal class RunJsAppOnBrowserAction(
    private val appDir: File,
    private val localJavaHomePath: PathSetting,
    private val onStatusBarUiStateChanged: (StatusBarUiState) -> Unit
) {
    suspend operator fun invoke() {
        val gradleRunner = GradleCommandLineRunner(
            appDir,
            AppRunner.buildLogger,
            localJavaHomePath.path(),
        )

        // Status changes during the Gradle run go through the given callback.
        gradleRunner.jsBrowserDevelopmentRun(onStatusBarUiStateChanged)
    }
}
