/*
 * Builds a signed Android release bundle from a prepared app template and, when a service account
 * file is present, uploads it to Google Play. The steps run in a fixed order: prepare the template
 * and inject generated code, place icons, then rewrite androidApp/build.gradle.kts with version
 * and signing settings. Only after that does the Gradle bundleRelease task run, since the build
 * reads that script. Callbacks receive the keystore path and the bundle path as soon as each is
 * ready.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.platform.wrapper.GradleWrapper
import java.io.File

// Escapes a value so it can be embedded in a Kotlin string literal of a build script
private fun String.escapeForKts(): String =
    replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")

/**
 * Throws IllegalStateException before any build step if keystorePassword or keyPassword is empty.
 * An empty keystoreAlias falls back to packageName.
 */
suspend fun runDeployAndroid(
    onLog: (String) -> Unit,
    packageName: String,
    projectName: String,
    copyInstructions: Map<String, String>,
    copyLocalFileInstructions: Map<String, String>,
    writeFileInstructions: Map<String, ByteArray>,
    firebaseAppInfo: FirebaseAppInfo?,
    fileSpecs: List<FileSpecWithDirectory>,
    versionName: String,
    versionCode: Int,
    keystoreAlias: String,
    keystorePassword: String,
    keyPassword: String,
    keystorePath: String,
    onKeystoreReady: ((String) -> Unit)?,
    onAabReady: ((String) -> Unit)?,
    serviceAccountJsonPath: String,
    track: String,
    releaseNotes: String,
) {
    // 1. Prepare app template
    onLog("Preparing app directory…")
    val appTemplateDir = AppRunner.templateManager.prepare(
        packageName = packageName,
        projectName = projectName,
        copyInstructions = copyInstructions,
        copyLocalFileInstructions = copyLocalFileInstructions,
        writeFileInstructions = writeFileInstructions,
        firebaseAppInfo = firebaseAppInfo,
        platformHolder = AppRunner.platformHolder,
    )

    AppRunner.codeInjector.injectGeneratedCode(appTemplateDir, fileSpecs, formatCode = false)

    // 2. Copy launcher icons
    AppRunner.placeLauncherIcons(appTemplateDir, onLog)

    // 3. Inject versionCode + versionName into build.gradle.kts
    onLog("Configuring version $versionName (code $versionCode)…")
    val appBuildGradle = appTemplateDir.resolve("androidApp").resolve("build.gradle.kts")
    var gradleContent = appBuildGradle.readText()
    // Only the exact template text is matched. With versionCode 42, "versionCode = 1" becomes
    // "versionCode = 42". If the text is absent, the content stays unchanged and no error is
    // raised.
    gradleContent = gradleContent.replace("versionCode = 1", "versionCode = $versionCode")
    gradleContent = gradleContent.replace("versionName = \"1.0\"", "versionName = \"$versionName\"")

    // 4. Resolve signing credentials and keystore
    val alias = keystoreAlias.ifEmpty { packageName }
    // ifEmpty { null } turns an empty string into null, so checkNotNull fails with the given
    // message instead of accepting a blank password.
    val storePass = checkNotNull(keystorePassword.ifEmpty { null }) { "No keystore password provided" }
    val keyPass = checkNotNull(keyPassword.ifEmpty { null }) { "No key password provided" }
    val resolvedKeystorePath = AppRunner.resolveKeystore(keystorePath, packageName, alias, storePass, keyPass, onLog)
    onKeystoreReady?.invoke(resolvedKeystorePath)

    // 5. Copy keystore into app dir and inject signingConfigs block
    onLog("Configuring release signing…")
    // The copy lands inside androidApp so that file("release.keystore") in the script resolves
    // relative to the module. Overwrite replaces a keystore left from an earlier run.
    File(resolvedKeystorePath).copyTo(appTemplateDir.resolve("androidApp").resolve("release.keystore"), overwrite = true)

    // Values are escaped so quotes, backslashes and $ cannot end the literal or start a template.
    // For example, a password a"b is written as a\"b.
    val signingConfigsBlock = """
                |    signingConfigs {
                |        create("release") {
                |            storeFile = file("release.keystore")
                |            storePassword = "${storePass.escapeForKts()}"
                |            keyAlias = "${alias.escapeForKts()}"
                |            keyPassword = "${keyPass.escapeForKts()}"
                |        }
                |    }
                """.trimMargin()
    // The signing block is inserted before the four-space-indented buildTypes line, so
    // signingConfigs is declared before release refers to it. Other indentation leaves the script
    // unchanged.
    gradleContent = gradleContent.replace(
        "    buildTypes {",
        "$signingConfigsBlock\n    buildTypes {"
    )
    // Adds the signingConfig reference as the first line inside each "release {" block with
    // eight-space indentation.
    gradleContent = gradleContent.replace(
        "        release {\n",
        "        release {\n            signingConfig = signingConfigs.getByName(\"release\")\n"
    )
    appBuildGradle.writeText(gradleContent)

    // 6. Build release bundle
    onLog("Building release bundle (this may take a few minutes)…")
    val gradle = GradleWrapper(appTemplateDir, AppRunner.buildLogger)
    gradle.runTaskWithLogs(":androidApp:bundleRelease", onLog)

    // 7. Locate the .aab
    val aabDir = appTemplateDir.resolve("androidApp/build/outputs/bundle/release")
    // listFiles returns null when the directory is missing. That case and a directory with no .aab
    // both end in an error, and the first .aab found is used.
    val aabFile = aabDir.listFiles()?.firstOrNull { it.extension == "aab" }
        ?: error("Release bundle not found after build. Check the build log for errors.")

    // Integer division gives whole kilobytes, e.g. 2,500,000 bytes is shown as 2441 KB.
    onLog("Bundle built: ${aabFile.name} (${aabFile.length() / 1024} KB)")
    onAabReady?.invoke(aabFile.absolutePath)

    // 8. Read applicationId from build.gradle.kts, falling back to packageName
    val updatedGradle = appBuildGradle.readLines()
    // Takes the text between the first pair of quotes, so applicationId = "com.example.app" yields
    // com.example.app. When no line starts with applicationId, packageName is used.
    val applicationId = updatedGradle
        .firstOrNull { it.trim().startsWith("applicationId") }
        ?.substringAfter("\"")?.substringBefore("\"")
        ?: packageName
    onLog("Application ID: $applicationId")

    // 9. Upload to Google Play
    if (serviceAccountJsonPath.isEmpty() || !File(serviceAccountJsonPath).exists()) {
        onLog("No service account JSON provided — skipping Google Play upload.")
        onLog("AAB saved at: ${aabFile.absolutePath}")
        return
    }

    val serviceAccountJson = File(serviceAccountJsonPath).readText()
    // The file content, not its path, is handed to the uploader together with the version code and
    // track.
    GooglePlayUploader.upload(
        aabFile = aabFile,
        serviceAccountJson = serviceAccountJson,
        applicationId = applicationId,
        track = track,
        versionCode = versionCode,
        releaseNotes = releaseNotes,
        onLog = onLog,
    )
}
