/*
 * Rewrites a freshly unpacked multiplatform project template in place so that it matches one
 * project's platform settings. apply is the entry point: it patches gradle.properties, then
 * gradle/libs.versions.toml, then composeApp/build.gradle.kts and the desktop Main.kt, and finally
 * writes README.md when a project name is given. Each file step reads the whole file, transforms
 * the text and writes it back, and it does nothing when its file is absent. Build-script editing
 * relies on comment marker pairs of the form // [PLATFORM:X] ... // [/PLATFORM:X].
 * removePlatformBlock deletes a pair together with its contents, and cleanPlatformMarkers deletes
 * only the marker lines.
 */
package io.zaltabex.appbuilder.template

import io.zaltabex.domain.model.project.platform.PlatformHolder
import java.io.File

/**
 * Applies [PlatformHolder] settings to the unpacked KMP template directory:
 *
 * - Writes SDK versions (compileSdk, targetSdk, minSdk) into gradle.properties
 * - Writes the Kotlin version into gradle/libs.versions.toml
 * - Removes build.gradle.kts platform targets for disabled targets, including the
 *   "// [PLATFORM:TARGET]" wrapping blocks and the [PLATFORM:DIST:TARGET] blocks in
 *   the compose.desktop.nativeDistributions block
 * - Fills in the package and project name in the desktop Main.kt when desktop is enabled
 * - Generates a README.md tailored to the enabled platforms when a project name is given
 */
class PlatformSettingsApplier {

    /**
     * @param appTemplateDir   Root directory of the unpacked KMP template in the workspace.
     * @param platformHolder   Canonical per-project platform target + version settings.
     * @param projectName      Human-readable project name (used for README title).
     * @param packageName      Reverse-DNS package name (e.g. "com.example.app").
     */
    fun apply(
        appTemplateDir: File,
        platformHolder: PlatformHolder,
        projectName: String = "",
        packageName: String = ""
    ) {
        // The steps edit different files, so their order matters only for README.md, which is
        // written last and overwrites any README.md already in the template.
        applyGradleProperties(appTemplateDir, platformHolder)
        applyKotlinVersion(appTemplateDir, platformHolder)
        applyPlatformTargetBlocks(appTemplateDir, platformHolder, projectName, packageName)
        // A blank project name, which is the default, skips README generation entirely, so a
        // caller that passes only the directory and the holder leaves any existing README
        // untouched.
        if (projectName.isNotBlank()) {
            val readme = generateReadme(projectName, packageName, platformHolder)
            appTemplateDir.resolve("README.md").writeText(readme)
        }
    }

    // -------------------------------------------------------------------------
    // gradle.properties — SDK versions
    // -------------------------------------------------------------------------

    private fun applyGradleProperties(appTemplateDir: File, p: PlatformHolder) {
        val file = appTemplateDir.resolve("gradle.properties")
        if (!file.exists()) return

        // The versions are raised to fixed floors rather than used as given: compileSdk is at
        // least 36, targetSdk is at least the clamped compileSdk, and minSdk is at least 24. For
        // example, compileSdk 34, targetSdk 33 and minSdk 21 become 36, 36 and 24.
        val compileSdk = maxOf(p.compileSdkVersion, 36)
        val targetSdk = maxOf(p.targetSdkVersion, compileSdk)
        val minSdk = maxOf(p.minSdkVersion, 24)

        val original = file.readText()
        // Each regex needs the key, then '=', then digits, with no spaces, and it replaces every
        // such occurrence; a key written another way or missing is left as it is, and nothing is
        // appended.
        val updated = original
            .replace(Regex("android\\.compileSdk=\\d+"), "android.compileSdk=$compileSdk")
            .replace(Regex("android\\.targetSdk=\\d+"), "android.targetSdk=$targetSdk")
            .replace(Regex("android\\.minSdk=\\d+"), "android.minSdk=$minSdk")
        file.writeText(updated)
    }

    // -------------------------------------------------------------------------
    // libs.versions.toml — Kotlin version
    // -------------------------------------------------------------------------

    private fun applyKotlinVersion(appTemplateDir: File, p: PlatformHolder) {
        val file = appTemplateDir.resolve("gradle/libs.versions.toml")
        if (!file.exists()) return

        val original = file.readText()
        // Only a quoted value of two or three dot-separated numbers matches, so a version with a
        // suffix after the numbers stays unchanged; the replacement also sets the spacing to a
        // single space on each side of '='.
        val updated = original.replace(
            Regex("""kotlin\s*=\s*"\d+\.\d+(\.\d+)?""""),
            """kotlin = "${p.kotlinVersion}""""
        )
        file.writeText(updated)
    }

    // -------------------------------------------------------------------------
    // composeApp/build.gradle.kts — platform target blocks + desktop Main.kt patching
    // -------------------------------------------------------------------------

    private fun applyPlatformTargetBlocks(
        appTemplateDir: File,
        p: PlatformHolder,
        projectName: String,
        packageName: String
    ) {
        val file = appTemplateDir.resolve("composeApp/build.gradle.kts")
        if (!file.exists()) return

        var content = file.readText()

        // Remove or clean WEB target block
        content = if (!p.webEnabled) {
            removePlatformBlock(content, "WEB")
        } else {
            cleanPlatformMarkers(content, "WEB")
        }

        // Remove or clean DESKTOP target block and its individual distribution platforms
        if (!p.desktopEnabled) {
            // The DIST sub-tags are not processed in this branch; any of them that lie between the
            // DESKTOP markers are removed along with the block.
            content = removePlatformBlock(content, "DESKTOP")
        } else {
            // Keep DESKTOP block but strip out disabled distribution sub-platforms
            if (!p.macOsEnabled) {
                content = removePlatformBlock(content, "DIST:MACOS")
            } else {
                content = cleanPlatformMarkers(content, "DIST:MACOS")
            }
            if (!p.windowsEnabled) {
                content = removePlatformBlock(content, "DIST:WINDOWS")
            } else {
                content = cleanPlatformMarkers(content, "DIST:WINDOWS")
            }
            if (!p.linuxEnabled) {
                content = removePlatformBlock(content, "DIST:LINUX")
            } else {
                content = cleanPlatformMarkers(content, "DIST:LINUX")
            }
            // Clean plain DESKTOP markers that are not inside a dist subtag
            content = cleanPlatformMarkers(content, "DESKTOP")
        }

        file.writeText(content)

        // Patch desktopMain/Main.kt — only when desktop is enabled.
        if (p.desktopEnabled) {
            // The placeholders are the bare words packageName and projectName, replaced in that
            // map order by plain text substitution. Every occurrence of those words in Main.kt
            // therefore changes, and a blank argument replaces them with empty text.
            val mainKtFile = appTemplateDir.resolve("composeApp/src/desktopMain/kotlin/Main.kt")
            replaceInFile(
                mainKtFile, mapOf(
                    "packageName" to packageName,
                    "projectName" to projectName
                )
            )
        }
    }

    /**
     * Removes lines between `// [PLATFORM:$platform]` and `// [/PLATFORM:$platform]` markers,
     * including the marker lines themselves.
     */
    fun removePlatformBlock(content: String, platform: String): String {
        // The markers are matched as exact substrings anywhere in the text, not only at the start
        // of a line, and the first closing marker after an opening marker ends that block.
        val openMarker = "// [PLATFORM:$platform]"
        val closeMarker = "// [/PLATFORM:$platform]"
        val result = StringBuilder()
        var pos = 0
        // Example: "a\n  // [PLATFORM:WEB]\nx\n  // [/PLATFORM:WEB]\nb" emits "a\n", skips through
        // the closing marker and its newline, finds no further opening marker and appends "b",
        // which gives "a\nb".
        while (pos < content.length) {
            val openIdx = content.indexOf(openMarker, pos)
            if (openIdx == -1) {
                result.append(content.substring(pos))
                break
            }
            // Walk back to the start of the line containing the opening marker
            var lineStart = openIdx
            // Walking back to the start of the line also drops the marker line's indentation, so
            // no stray spaces are left in front of the next kept line.
            while (lineStart > 0 && content[lineStart - 1] != '\n') lineStart--
            // Emit everything before this line (preserves any content before the marker)
            result.append(content.substring(pos, lineStart))
            // Skip to just after the closing marker (plus its trailing newline)
            val closeIdx = content.indexOf(closeMarker, openIdx)
            // When no closing marker follows, the loop stops without appending anything more, so
            // the text from the unmatched opening marker's line to the end of the input is
            // dropped.
            if (closeIdx == -1) break
            // Only a single '\n' is consumed. Any text after the closing marker on the same line
            // is kept and joins onto the preceding output, and with "\r\n" line endings both
            // characters are kept.
            pos = closeIdx + closeMarker.length
            if (pos < content.length && content[pos] == '\n') pos++
        }
        return result.toString()
    }

    /**
     * Removes only the marker comment lines (open and close) but keeps the
     * content between them, so the build script stays valid.
     */
    fun cleanPlatformMarkers(content: String, platform: String): String {
        val openMarker = "// [PLATFORM:$platform]"
        val closeMarker = "// [/PLATFORM:$platform]"
        // Unlike removePlatformBlock, this works line by line. A line whose start, after trimming
        // leading whitespace, is either marker is dropped entirely, including any text after the
        // marker, while a marker that appears later in a line is ignored.
        val lines = content.lines()
        val result = lines.filter { line ->
            val stripped = line.trimStart()
            !stripped.startsWith(openMarker) && !stripped.startsWith(closeMarker)
        }
        // Preserve trailing newline if original had one
        val joined = result.joinToString("\n")
        // A trailing newline normally survives through the empty last element that lines() yields.
        // This check matters only when the whole output joins to empty text; for example, the
        // input "// [PLATFORM:X]\n" becomes "\n".
        return if (content.endsWith("\n") && !joined.endsWith("\n")) "$joined\n" else joined
    }

    // -------------------------------------------------------------------------
    // README.md generation (driven by PlatformHolder + project metadata)
    // -------------------------------------------------------------------------

    fun generateReadme(projectName: String, packageName: String, p: PlatformHolder): String =
        buildString {
            // The sections that depend on the platform follow the same flags as the build-script
            // edits: Android and iOS always appear, and Web and Desktop appear only when enabled.
            appendLine("# $projectName")
            appendLine()
            appendLine("Kotlin Multiplatform project generated with **ZaltaBex**.")
            appendLine()

            // Example: with web enabled and desktop disabled, the line reads "**Platforms:**
            // Android · iOS · Web (JS)".
            val targets = mutableListOf<String>()
            targets += "Android"
            targets += "iOS"
            if (p.webEnabled) targets += "Web (JS)"
            if (p.desktopEnabled) targets += "Desktop (JVM)"
            appendLine("**Platforms:** ${targets.joinToString(" · ")}")
            appendLine()

            appendLine("## Prerequisites")
            appendLine()
            appendLine("| Tool | Required for |")
            appendLine("|------|-------------|")
            appendLine("| JDK 17+ | All targets |")
            appendLine("| Android Studio / IntelliJ IDEA | Android, Desktop |")
            appendLine("| Xcode 15+ | iOS |")
            if (p.webEnabled) appendLine("| Node.js 18+ | Web |")
            appendLine()

            appendLine("## Project Structure")
            appendLine()
            appendLine("```")
            appendLine("$projectName/")
            appendLine("├── composeApp/          # Shared KMP module")
            appendLine("│   └── src/")
            appendLine("│       ├── commonMain/  # Shared code (UI, ViewModels, etc.)")
            appendLine("│       ├── androidMain/ # Android-specific")
            appendLine("│       ├── iosMain/     # iOS-specific")
            if (p.webEnabled) appendLine("│       ├── jsMain/      # Web-specific")
            if (p.desktopEnabled) appendLine("│       └── desktopMain/ # Desktop-specific")
            appendLine("├── androidApp/          # Android application module")
            appendLine("├── iosApp/              # Xcode project")
            appendLine("└── gradle/              # Build configuration")
            appendLine("```")
            appendLine()

            // --- Android ---
            appendLine("## Running the App")
            appendLine()
            appendLine("### Android")
            appendLine()
            appendLine("**From Android Studio:**")
            appendLine("1. Open the project in Android Studio")
            appendLine("2. Wait for Gradle sync to finish")
            appendLine("3. Select the `androidApp` run configuration")
            appendLine("4. Click **Run ▶**")
            appendLine()
            appendLine("**From terminal:**")
            appendLine("```bash")
            appendLine("./gradlew :androidApp:installDebug")
            appendLine("```")
            appendLine()

            // --- iOS ---
            appendLine("### iOS")
            appendLine()
            appendLine("1. Open `iosApp/iosApp.xcodeproj` in **Xcode**")
            appendLine("2. Select a simulator or connected device")
            appendLine("3. Press **⌘R** to build and run")
            appendLine()
            appendLine("**From terminal (simulator):**")
            appendLine("```bash")
            appendLine("./gradlew :composeApp:iosDeployIphone14Debug")
            appendLine("```")
            appendLine()

            // --- Web ---
            if (p.webEnabled) {
                appendLine("### Web")
                appendLine()
                appendLine("**From IntelliJ IDEA / Android Studio:**")
                appendLine("1. Open the Gradle tool window (`View → Tool Windows → Gradle`)")
                appendLine("2. Navigate to `composeApp → Tasks → kotlin browser`")
                appendLine("3. Run `jsBrowserDevelopmentRun`")
                appendLine()
                appendLine("**From terminal:**")
                appendLine("```bash")
                appendLine("./gradlew :composeApp:jsBrowserDevelopmentRun")
                appendLine("```")
                appendLine("Then open `http://localhost:8080` in your browser.")
                appendLine()
            }

            // --- Desktop ---
            if (p.desktopEnabled) {
                appendLine("### Desktop")
                appendLine()
                appendLine("**From IntelliJ IDEA / Android Studio:**")
                appendLine("1. Open the Gradle tool window (`View → Tool Windows → Gradle`)")
                appendLine("2. Navigate to `composeApp → Tasks → compose desktop`")
                appendLine("3. Run `run`")
                appendLine()
                appendLine("**From terminal:**")
                appendLine("```bash")
                appendLine("./gradlew :composeApp:run")
                appendLine("```")
                appendLine()
            }

            // --- Release build ---
            appendLine("## Building for Release")
            appendLine()
            appendLine("### Android APK / AAB")
            appendLine("```bash")
            appendLine("./gradlew :androidApp:assembleRelease   # APK")
            appendLine("./gradlew :androidApp:bundleRelease     # AAB (Play Store)")
            appendLine("```")
            appendLine()

            if (p.webEnabled) {
                appendLine("### Web (Production)")
                appendLine("```bash")
                appendLine("./gradlew :composeApp:jsBrowserProductionWebpack")
                appendLine("```")
                appendLine("Output: `composeApp/build/dist/js/productionExecutable/`")
                appendLine()
            }

            // The installer section appears only when desktop is enabled, and its "Generates" line
            // is left out when all three distribution flags are off.
            if (p.desktopEnabled) {
                appendLine("### Desktop Installer")
                appendLine("```bash")
                appendLine("./gradlew :composeApp:packageDistributionForCurrentOS")
                appendLine("```")
                val formats = mutableListOf<String>()
                if (p.macOsEnabled) formats += "`.dmg` (macOS)"
                if (p.windowsEnabled) formats += "`.msi` (Windows)"
                if (p.linuxEnabled) formats += "`.deb` / `.rpm` (Linux)"
                if (formats.isNotEmpty()) {
                    appendLine("Generates: ${formats.joinToString(", ")}")
                }
                appendLine()
            }

            // --- Configuration ---
            appendLine("## Configuration")
            appendLine()
            appendLine("| File | Purpose |")
            appendLine("|------|---------|")
            appendLine("| `gradle.properties` | Android SDK versions, Kotlin version |")
            appendLine("| `gradle/libs.versions.toml` | All dependency versions |")
            appendLine("| `composeApp/src/commonMain/` | Shared app logic and UI |")
            appendLine()
            // packageName is written as given, so a blank value yields empty backticks, since
            // apply checks only projectName before calling this.
            appendLine("**Package name:** `$packageName`")
            appendLine()

            // --- Troubleshooting ---
            appendLine("## Troubleshooting")
            appendLine()
            appendLine("**Gradle sync fails** → Run `./gradlew --stop` then re-sync")
            appendLine()
            appendLine("**iOS build fails** → Make sure Xcode Command Line Tools are installed:")
            appendLine("```bash")
            appendLine("xcode-select --install")
            appendLine("```")
            if (p.webEnabled) {
                appendLine()
                appendLine("**Web task not found** → Make sure Node.js is installed: `node --version`")
            }
            if (p.desktopEnabled) {
                appendLine()
                appendLine("**Desktop task not found** → Look for `run` under `composeApp > Tasks > compose desktop` in the Gradle tool window")
            }
            appendLine()
            appendLine("---")
            appendLine("Generated with [ZaltaBex](https://generator.example)")
        }

    // -------------------------------------------------------------------------
    // Generic file helpers
    // -------------------------------------------------------------------------

    private fun replaceInFile(file: File, replacements: Map<String, String>) {
        if (!file.exists()) return
        var content = file.readText()
        for ((placeholder, value) in replacements) {
            content = content.replace(placeholder, value)
        }
        file.writeText(content)
    }
}
