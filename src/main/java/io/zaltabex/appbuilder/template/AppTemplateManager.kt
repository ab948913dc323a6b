/*
 * Builds a generated app project from a bundled template archive: prepare unzips it into a fresh
 * temporary directory and rewrites the literal tokens "packageName" and "projectName" in a fixed
 * set of template files. It then lays caller-supplied classpath resources, local files and raw
 * bytes over the result, moves MainApplication.kt into a folder matching the package, and hands
 * the tree to FirebaseConfigHandler and then PlatformSettingsApplier. The order matters: files
 * copied in are not token-rewritten, except Config.xcconfig, which is processed after copying.
 * Firebase config written later keeps its literal content.
 */
package io.zaltabex.appbuilder.template

import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.project.platform.PlatformHolder
import io.zaltabex.logger.DBLogger
import io.zaltabex.platform.wrapper.unzip

import java.io.File
import java.nio.file.Files

/**
 * Both collaborators default to fresh instances, so callers may supply their own.
 */
class AppTemplateManager(
    private val platformSettingsApplier: PlatformSettingsApplier = PlatformSettingsApplier(),
    private val firebaseConfigHandler: FirebaseConfigHandler = FirebaseConfigHandler(),
) {

    /**
     * Returns the app-template folder inside the temporary directory, not the directory itself;
     * nothing here deletes it. copyInstructions maps classpath resource paths to relative
     * destinations, copyLocalFileInstructions maps absolute source paths to relative destinations,
     * and writeFileInstructions maps relative paths to file contents.
     */
    fun prepare(
        packageName: String,
        projectName: String,
        copyInstructions: Map<String, String>,
        copyLocalFileInstructions: Map<String, String>,
        writeFileInstructions: Map<String, ByteArray>,
        firebaseAppInfo: FirebaseAppInfo?,
        platformHolder: PlatformHolder = PlatformHolder(),
    ): File {

        // Unzip app-template archive into temporary folder
        val appTemplateZipStream =
            PrepareZipStream::class.java.getResourceAsStream("/app-template.zip")
                ?: throw IllegalStateException("Couldn't find a zip file at /app-template.zip")
        // A null prefix lets the JDK choose the directory name in the default temp location.
        val tempDirFile = Files.createTempDirectory(null).toFile()
        unzip(appTemplateZipStream, tempDirFile.toPath())

        // The archive is expected to hold a single top-level app-template folder; every later path
        // is relative to it.
        val appTemplateDirectory = tempDirFile.resolve("app-template")

        // Replace "projectName" and "packageName" values in proper files
        replacePackageAndProject(
            appTemplateDirectory.resolve("composeApp/build.gradle.kts"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("androidApp/build.gradle.kts"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("androidApp/src/main/AndroidManifest.xml"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("settings.gradle.kts"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("composeApp/src/androidMain/kotlin/MainApplication.kt"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("composeApp/src/androidMain/res/values/strings.xml"), packageName, projectName
        )
        // These two Firebase files get the token pass here and are overwritten later by the
        // Firebase handler when a matching app config is present.
        replacePackageAndProject(
            appTemplateDirectory.resolve("androidApp/google-services.json"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("iosApp/iosApp/GoogleService-Info.plist"), packageName, projectName
        )
        replacePackageAndProject(
            appTemplateDirectory.resolve("composeApp/src/jsMain/kotlin/main.js.kt"), packageName, projectName
        )

        // Copy additional files into the current project
        copyFromResources(appTemplateDirectory, copyInstructions)
        // Each copy step overwrites existing files, so for a duplicate destination the local file
        // beats the resource and written bytes beat both.
        copyLocalFiles(appTemplateDirectory, copyLocalFileInstructions)
        writeFiles(appTemplateDirectory, writeFileInstructions)

        // Update iOS config
        replacePackageAndProject(
            appTemplateDirectory.resolve("iosApp/Configuration/Config.xcconfig"), packageName, projectName
        )

        // Move app initializer into a proper package
        val androidAppInitializerCurrentFile =
            appTemplateDirectory.resolve("composeApp/src/androidMain/kotlin/MainApplication.kt")
        // For packageName "com.example.app" this gives
        // composeApp/src/androidMain/kotlin/com/example/app/MainApplication.kt.
        val androidAppInitializerTargetFile = appTemplateDirectory
            .resolve("composeApp/src/androidMain/kotlin")
            .resolve(packageName.replace(".", "/"))
            .resolve("MainApplication.kt")
        // Must run after the token pass on MainApplication.kt, which edits the file at its
        // original location.
        moveFile(androidAppInitializerCurrentFile, androidAppInitializerTargetFile)

        // Add Firebase configs
        firebaseConfigHandler.handle(
            packageName = packageName,
            projectName = projectName,
            firebaseAppInfo = firebaseAppInfo ?: FirebaseAppInfo(),
            googleServicesJson = appTemplateDirectory.resolve("androidApp/google-services.json"),
            googleServiceInfoPlist = appTemplateDirectory.resolve("iosApp/iosApp/GoogleService-Info.plist"),
            appTemplateDir = appTemplateDirectory,
        )

        // Mark 'gradlew' as executable
        val gradlewFile = appTemplateDirectory.resolve("gradlew")
        // The return value of setExecutable is ignored, so a failed permission change goes
        // unnoticed.
        if (gradlewFile.exists()) {
            gradlewFile.setExecutable(true)
        }

        // Runs last, once every file is in its final place.
        platformSettingsApplier.apply(
            appTemplateDir = appTemplateDirectory,
            platformHolder = platformHolder,
            projectName = projectName,
            packageName = packageName
        )

        return appTemplateDirectory
    }

    /**
     * Plain substring replacement: every occurrence of each token is rewritten, including
     * occurrences inside longer identifiers.
     */
    fun replacePackageAndProject(file: File, packageName: String, projectName: String) {
        replaceTextInFile(file, "packageName", packageName)
        replaceTextInFile(file, "projectName", projectName)
    }

    /**
     * A missing file is only logged, so template entries that are absent do not stop prepare. The
     * whole file is read and rewritten even when nothing matches.
     */
    fun replaceTextInFile(file: File, oldText: String, newText: String) {
        if (!file.exists()) {
            DBLogger.w("Trying to replace '$oldText' → '$newText' but file $file doesn't exist")
            return
        }

        val content = file.readText()
        val newContent = content.replace(oldText, newText)
        file.writeText(newContent)
    }

    fun writeFiles(targetDirectory: File, writeFileInstructions: Map<String, ByteArray>) {
        for ((relativePath, bytes) in writeFileInstructions) {
            val destFile = targetDirectory.resolve(relativePath)
            // Missing parent folders are created first; the mkdirs result is not checked.
            destFile.parentFile?.let { if (!it.exists()) it.mkdirs() }

            destFile.writeBytes(bytes)
            DBLogger.v("File written to $relativePath")
        }
    }

    private fun copyFromResources(targetDirectory: File, copyInstructions: Map<String, String>) {
        // A resource that cannot be found is skipped without any log entry.
        for ((from, to) in copyInstructions) {
            val resourceStream =
                CopyFromResourcesSourceStream::class.java.getResourceAsStream(from) ?: continue

            val destFile = targetDirectory.resolve(to)
            destFile.parentFile?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }

            if (!destFile.exists()) {
                destFile.createNewFile()
            }

            // use closes both streams even when the copy throws; outputStream truncates any
            // existing file.
            resourceStream.use { input ->
                destFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            DBLogger.v("Copied resource $from → $to")
        }
    }

    private fun copyLocalFiles(
        targetDirectory: File,
        copyLocalFileInstructions: Map<String, String>,
    ) {
        // A source path that does not exist is skipped silently.
        for ((localFileAbsolutePath, to) in copyLocalFileInstructions) {
            val sourceFile = File(localFileAbsolutePath)
            if (!sourceFile.exists()) continue

            // 1. Handle SVG → Android Vector Drawable conversion
            if (sourceFile.extension.equals("svg", ignoreCase = true)) {
                // A null result means conversion failed, and the file falls through to the plain
                // copy below.
                val vectorXml = SvgToVectorDrawableConverter.convert(sourceFile)
                if (vectorXml != null) {
                    // "res/drawable/logo.svg" becomes "res/drawable/logo.xml"; with no dot in the
                    // path, the whole string is kept, so "icon" becomes "icon.xml".
                    val xmlDestPath = to.substringBeforeLast('.') + ".xml"
                    val xmlDestFile = targetDirectory.resolve(xmlDestPath)
                    xmlDestFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
                    xmlDestFile.writeText(vectorXml)
                    DBLogger.v("Converted SVG $localFileAbsolutePath → ${xmlDestFile.path}")
                    // Skips the plain copy, so the original SVG is not placed in the project.
                    continue
                } else {
                    DBLogger.w("Could not convert SVG $localFileAbsolutePath to a vector drawable; copying as-is (won't render on Android)")
                }
            }

            // 2. Normal copy for all other files
            val destFile = targetDirectory.resolve(to)
            destFile.parentFile?.let { if (!it.exists()) it.mkdirs() }
            if (!destFile.exists()) {
                destFile.createNewFile()
            }

            // overwrite must be true because the destination was just created above; without it
            // copyTo would throw FileAlreadyExistsException.
            sourceFile.copyTo(destFile, overwrite = true)
            DBLogger.v("Copied local $localFileAbsolutePath → $to")
        }
    }

    /**
     * A missing source is a no-op.
     */
    private fun moveFile(source: File, target: File) {
        if (!source.exists()) return

        target.parentFile?.let {
            // Throws only when the folder is still missing and mkdirs fails.
            if (!it.exists() && !it.mkdirs()) {
                throw Exception("Failed to create dir: ${it.absolutePath}")
            }
        }

        // Try fast move first
        if (!source.renameTo(target)) {
            // Fallback: copy + delete
            source.copyTo(target, overwrite = true)
            // If the delete fails, the exception leaves both the copy and the source in place.
            if (!source.delete()) {
                throw Exception("Failed to delete source after copy: $source")
            }
        }
    }

    // Anchor class used to look up bundled resources
    private class PrepareZipStream

    // Anchor class used to look up bundled resources
    private class CopyFromResourcesSourceStream
}
