package io.zaltabex.platform.wrapper

import java.io.File

/**
 * Runs [command] in [workingDir] with [environment] added to this process's own, and hands every
 * output line (stdout and stderr merged) to [onLine]. A non-zero exit throws
 * IllegalStateException.
 */
fun runCommand(
    command: List<String>,
    workingDir: File,
    environment: Map<String, String> = emptyMap(),
    onLine: (String) -> Unit,
) {
    val process = ProcessBuilder(command)
        .directory(workingDir)
        .redirectErrorStream(true)
        .apply { environment().putAll(environment) }
        .start()
    process.inputStream.bufferedReader().useLines { lines -> lines.forEach(onLine) }
    val exitCode = process.waitFor()
    check(exitCode == 0) { "${command.first()} failed with exit code $exitCode" }
}
