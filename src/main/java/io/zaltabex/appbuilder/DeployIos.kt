/*
 * Builds and ships an iOS release from a prepared project. It fills a template directory, injects
 * generated code and icons, and stamps the version into the Xcode config. It then runs xcodebuild
 * twice: first to archive, then to export. Whether App Store Connect credentials are usable is
 * decided once, into hasCredentials. That one flag drives the authentication arguments on both
 * xcodebuild calls, the export plist's destination and the closing log lines. The steps must stay
 * in this order: the archive picks up the icon and config edits, and the export reads the archive
 * written by the first call.
 */
package io.zaltabex.appbuilder

import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

fun AppRunner.deployIos(
    onLog: (String) -> Unit,
    packageName: String,
    projectName: String,
    copyInstructions: Map<String, String>,
    copyLocalFileInstructions: Map<String, String>,
    writeFileInstructions: Map<String, ByteArray>,
    firebaseAppInfo: FirebaseAppInfo,
    fileSpecs: List<FileSpecWithDirectory>,
    versionName: String,
    buildNumber: Int,
    apiKeyId: String,
    apiKeyPath: String,
    apiIssuerId: String,
    teamId: String,
    bundleId: String,
) {
    onLog("Preparing app directory…")
    // The returned directory is the root that every later path in this function is resolved from.
    val appDir = templateManager.prepare(
        packageName,
        projectName,
        copyInstructions,
        copyLocalFileInstructions,
        writeFileInstructions,
        firebaseAppInfo,
        platformHolder,
    )

    // Passes false as the third argument, whereas downloadCode and generateProjectToDirectory call
    // the two-argument form.
    codeInjector.injectGeneratedCode(appDir, fileSpecs, false)
    placeLauncherIcons(appDir, onLog)

    val iosApp = appDir.resolve("iosApp")
    // Creating build here is required, because the keys directory and ExportOptions.plist written
    // below both live under it.
    val buildDir = iosApp.resolve("build").also { it.mkdirs() }
    val archivePath = buildDir.resolve("iosApp.xcarchive").absolutePath
    val exportPath = buildDir.resolve("export").absolutePath

    // Flatten the app icon onto a white background to strip its alpha channel
    val icon = iosApp.resolve("iosApp/Assets.xcassets/AppIcon.appiconset/app-icon-1024.png")
    if (icon.exists()) {
        onLog("Removing alpha channel from app icon…")
        val src = ImageIO.read(icon)
        // TYPE_INT_RGB has no alpha, and the source is drawn over a white-filled canvas. A fully
        // transparent pixel therefore ends up white, while an opaque red pixel stays red. The icon
        // file is then overwritten in place.
        val out = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, src.width, src.height)
        g.drawImage(src, 0, 0, null)
        g.dispose()
        ImageIO.write(out, "png", icon)
    }
    val xcconfig = iosApp.resolve("Configuration/Config.xcconfig")
    // Each regex runs to the end of its line, because . does not match a newline. For versionName
    // 2.3, "MARKETING_VERSION=1.0" becomes "MARKETING_VERSION=2.3". If a key is absent, or written
    // with spaces around =, that setting is left as it was.
    xcconfig.writeText(
        xcconfig.readText()
            .replace(Regex("MARKETING_VERSION=.*"), "MARKETING_VERSION=$versionName")
            .replace(Regex("CURRENT_PROJECT_VERSION=.*"), "CURRENT_PROJECT_VERSION=$buildNumber"),
    )

    // Copy the API key into the build's keys directory
    val keysDir = buildDir.resolve("keys").also { it.mkdirs() }
    val keyFile = keysDir.resolve("AuthKey_$apiKeyId.p8")
    // When apiKeyPath is empty or points nowhere, nothing is copied. A key file left in build/keys
    // by an earlier run still satisfies the existence check below.
    if (apiKeyPath.isNotEmpty() && File(apiKeyPath).exists()) {
        File(apiKeyPath).copyTo(keyFile, overwrite = true)
    }
    // All three conditions must hold. If any fails, both xcodebuild calls run without
    // authentication arguments and the IPA is only saved locally.
    val hasCredentials = apiKeyId.isNotEmpty() && apiIssuerId.isNotEmpty() && keyFile.exists()

    onLog("Archiving iOS app (version $versionName, build $buildNumber)…")
    val archiveArgs = mutableListOf(
        "xcodebuild", "-project", "iosApp.xcodeproj", "-scheme", "iosApp",
        "-configuration", "Release", "-archivePath", archivePath, "archive",
        "DEVELOPMENT_TEAM=$teamId",
    )
    if (hasCredentials) {
        archiveArgs += listOf(
            "-allowProvisioningUpdates",
            "-authenticationKeyPath", keyFile.absolutePath,
            "-authenticationKeyID", apiKeyId,
            "-authenticationKeyIssuerID", apiIssuerId,
        )
    }
    // This call's output goes straight to onLog, and its failures are not translated into the
    // friendlier messages used for the export.
    runProcess(archiveArgs, iosApp, onLog)

    // destination="upload" uploads the IPA to App Store Connect automatically.
    // destination="export" just saves the IPA locally.
    val exportPlist = buildDir.resolve("ExportOptions.plist")
    // trimIndent strips the shared leading indentation, so the XML declaration begins the file
    // with no whitespace before it.
    exportPlist.writeText(
        """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                    <key>method</key>
                    <string>app-store-connect</string>
                    <key>destination</key>
                    <string>${if (hasCredentials) "upload" else "export"}</string>
                    <key>teamID</key>
                    <string>$teamId</string>
                    <key>signingStyle</key>
                    <string>automatic</string>
                </dict>
                </plist>
                """.trimIndent(),
    )

    val exportArgs = mutableListOf(
        "xcodebuild", "-exportArchive", "-archivePath", archivePath,
        "-exportOptionsPlist", exportPlist.absolutePath, "-exportPath", exportPath,
    )
    if (hasCredentials) {
        exportArgs += listOf(
            "-allowProvisioningUpdates",
            "-authenticationKeyPath", keyFile.absolutePath,
            "-authenticationKeyID", apiKeyId,
            "-authenticationKeyIssuerID", apiIssuerId,
        )
        onLog("Exporting and uploading to App Store Connect…")
    } else {
        onLog("Exporting IPA (no credentials — skipping upload)…")
    }

    // Export output is kept as well as logged, so that it can be searched for known error texts if
    // the export fails.
    val exportOutput = StringBuilder()
    try {
        runProcess(exportArgs, iosApp) { line ->
            exportOutput.appendLine(line)
            onLog(line)
        }
    } catch (e: IllegalStateException) {
        val out = exportOutput.toString()
        // Only an IllegalStateException from runProcess reaches this point. The collected output
        // is matched case-insensitively, with the signing-permission texts tested before the
        // missing-profile text. Anything unmatched rethrows the original exception.
        when {
            out.contains("Cloud signing permission", ignoreCase = true) ||
                out.contains("No signing certificate", ignoreCase = true) ->
                throw IllegalStateException(
                    "Export fallido: la API key no tiene permisos para firma en la nube.\n\n" +
                        "La API key necesita rol ADMIN (no App Manager):\n" +
                        "appstoreconnect.apple.com → Users and Access → Integrations\n" +
                        "→ crea una nueva key con rol 'Admin' y úsala aquí.",
                )
            out.contains("No profiles for", ignoreCase = true) ->
                throw IllegalStateException(
                    "Export fallido: no se encontró un provisioning profile para '$bundleId'.\n\n" +
                        "Verifica que el Bundle ID esté registrado en:\n" +
                        "developer.apple.com → Certificates, IDs & Profiles → Identifiers",
                )
            else -> throw e
        }
    }

    if (hasCredentials) {
        onLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        onLog("IPA subido a TestFlight.")
        onLog("Estará disponible en ~15 min tras procesamiento.")
        onLog("Entra a appstoreconnect.apple.com → TestFlight")
        onLog("y selecciona el build para distribuirlo a tus testers.")
        onLog("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
    } else {
        // listFiles returns null when the export directory is missing. If no .ipa file is found,
        // the directory path itself is logged instead.
        onLog("IPA saved at: ${File(exportPath).listFiles()?.find { it.extension == "ipa" }?.absolutePath ?: exportPath}")
    }
}
