/*
 * Runs the generated demo project on desktop, in the browser and on an iOS simulator through
 * AppRunner's suspend run functions, then checks the reported states and logged lines. start
 * brings up Koin before installing a fresh CapturedLogs, so every test begins with an empty log
 * list and its own states list. resetSettings restores the default PlatformHolder, which the
 * failing-task test changes to disable the web target.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.project.platform.PlatformHolder
import io.zaltabex.domain.model.settings.PathSetting
import io.zaltabex.platform.device.Device
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class RunJobsTest {
    /**
     * JUnit creates a new instance per test, so this list is never shared between tests.
     */
    private val states = mutableListOf<StatusBarUiState>()
    private lateinit var logs: CapturedLogs

    @BeforeEach
    fun start() {
        startAppBuilder()
        // Setting the log writers here, after Koin starts, keeps only this test's messages.
        logs = CapturedLogs()
    }

    @AfterEach
    fun resetSettings() {
        AppRunner.platformHolder = PlatformHolder()
    }

    /**
     * runBlocking lets assertThrows and plain tests call the suspend runJsApp from ordinary code.
     */
    private fun runWeb() = runBlocking {
        AppRunner.runJsApp(
            "com.example", "demo", emptyMap(), emptyMap(), emptyMap(), FirebaseAppInfo(),
            listOf(generatedFile()), { states += it }, PathSetting(),
        )
    }

    @Test
    fun `runs the desktop app through Gradle with the given Java home`() = runBlocking {
        val javaHome = System.getProperty("java.home")
        AppRunner.runDesktopApp(
            "com.example", "demo", emptyMap(), emptyMap(), emptyMap(), null,
            listOf(generatedFile()), { states += it }, PathSetting(javaHome),
        )

        assertEquals(StatusBarUiState.Success(":composeApp:run finished"), states.last())
        // The Java home from PathSetting is expected to show up as JAVA_HOME in a logged line.
        assertTrue(logs.lines.any { it.contains("JAVA_HOME=$javaHome") })
        assertTrue(logs.lines.contains("Starting desktop application demo (main class MainKt)"))
    }

    @Test
    fun `runs the web app in the browser through Gradle`() {
        runWeb()

        assertEquals(StatusBarUiState.Loading("Running :composeApp:jsBrowserDevelopmentRun"), states[1])
        assertEquals(StatusBarUiState.Success(":composeApp:jsBrowserDevelopmentRun finished"), states.last())
        assertTrue(logs.lines.contains("Serving demo at http://localhost:8080/"))
    }

    @Test
    fun `a failing Gradle task throws and reports no success`() {
        // With web disabled, the generated build has no jsBrowserDevelopmentRun task. Gradle's
        // "not found" error must surface as an IllegalStateException with no Success state
        // reported.
        AppRunner.platformHolder = PlatformHolder(webEnabled = false)

        assertThrows(IllegalStateException::class.java) { runWeb() }
        assertTrue(states.none { it is StatusBarUiState.Success })
        assertTrue(logs.lines.any { it.contains("Task 'jsBrowserDevelopmentRun' not found") })
    }

    @Test
    fun `builds and launches the iOS app on the simulator`() = runBlocking {
        AppRunner.runIosApp(
            "com.example", "demo", emptyMap(), emptyMap(), emptyMap(), null,
            listOf(generatedFile()), { states += it }, Device.IosSimulator("SIM-1", "iPhone 16"),
        )

        assertEquals(StatusBarUiState.Success("com.example.demo launched on iPhone 16"), states.last())
        assertTrue(logs.lines.contains("Installed com.example.demo on SIM-1"))
        // The bundle id is com.example plus demo; the last line expects at least one log line
        // prefixed with it.
        assertTrue(logs.lines.any { it.startsWith("com.example.demo: ") })
    }
}
