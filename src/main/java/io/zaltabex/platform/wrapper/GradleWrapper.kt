package io.zaltabex.platform.wrapper

import co.touchlab.kermit.Logger
import java.io.File

/**
 * Runs tasks through the project's own gradlew, with JAVA_HOME set to [javaHome] when given.
 */
class GradleWrapper(
    private val projectDir: File,
    private val logger: Logger,
    private val javaHome: String? = null,
) {
    /**
     * Every output line goes to [onLog]; a failed build throws IllegalStateException.
     */
    fun runTaskWithLogs(task: String, onLog: (String) -> Unit) {
        logger.i("Running gradlew $task in $projectDir")
        runCommand(
            command = listOf(projectDir.resolve("gradlew").absolutePath, task),
            workingDir = projectDir,
            environment = javaHome?.let { mapOf("JAVA_HOME" to it) }.orEmpty(),
            onLine = onLog,
        )
    }
}
