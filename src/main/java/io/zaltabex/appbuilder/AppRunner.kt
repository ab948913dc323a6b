package io.zaltabex.appbuilder

import co.touchlab.kermit.Logger
import io.zaltabex.appbuilder.code.CodeInjector
import io.zaltabex.appbuilder.template.AppTemplateManager
import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.project.platform.PlatformHolder
import io.zaltabex.domain.model.settings.PathSetting
import io.zaltabex.platform.device.Device
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import io.zaltabex.platform.wrapper.XcodeToolsWrapper
import io.zaltabex.platform.wrapper.runCommand
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

/**
 * The app builder's entry point. The caller starts Koin with AppBuilderModule's modules, sets the
 * settings below, then generates, downloads, runs or deploys a project.
 */
object AppRunner : KoinComponent {
    val templateManager: AppTemplateManager by inject()
    val codeInjector: CodeInjector by inject()

    var platformHolder: PlatformHolder = PlatformHolder()
    var googleMapsAndroidApiKey: String = ""
    var googleMapsIosApiKey: String = ""

    /** The project's launcher icon, a PNG; empty keeps the template's icons. */
    var launcherIconPath: String = ""

    val buildLogger: Logger = Logger.withTag("AppBuilder")
    val xcodeToolsWrapper: XcodeToolsWrapper = XcodeToolsWrapper(buildLogger)

    /**
     * Runs [command] in [workingDir], every output line to [onLine]; a non-zero exit throws
     * IllegalStateException.
     */
    fun runProcess(command: List<String>, workingDir: File, onLine: (String) -> Unit) =
        runCommand(command, workingDir, onLine = onLine)

    fun placeLauncherIcons(appDir: File, onLog: (String) -> Unit) {
        val icon = File(launcherIconPath)
        if (launcherIconPath.isEmpty() || !icon.exists()) {
            onLog("No launcher icon set — keeping the template's icons.")
            return
        }
        onLog("Placing launcher icons…")
        icon.copyTo(appDir.resolve("androidApp/src/main/res/mipmap-xxxhdpi/ic_launcher.png"), overwrite = true)
        icon.copyTo(
            appDir.resolve("iosApp/iosApp/Assets.xcassets/AppIcon.appiconset/app-icon-1024.png"),
            overwrite = true,
        )
    }

    /**
     * Gives the path of the keystore at [keystorePath] (or, for an empty path, under the user's
     * home) when it exists; otherwise makes one there with the JDK's keytool.
     */
    fun resolveKeystore(
        keystorePath: String,
        packageName: String,
        alias: String,
        storePass: String,
        keyPass: String,
        onLog: (String) -> Unit,
    ): String {
        val keystore = keystorePath.ifEmpty {
            File(System.getProperty("user.home"), ".zaltabex/keystores/$packageName.jks").path
        }.let(::File)
        if (keystore.exists()) {
            onLog("Using keystore ${keystore.path}")
            return keystore.path
        }
        keystore.parentFile?.mkdirs()
        onLog("Creating keystore at ${keystore.absolutePath}…")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // JKS keeps a key password of its own; PKCS12 would ignore it.
        runProcess(
            listOf(
                keytool, "-genkeypair", "-keystore", keystore.absolutePath, "-storetype", "JKS",
                "-alias", alias, "-storepass", storePass, "-keypass", keyPass,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "10000", "-dname", "CN=$packageName",
            ),
            keystore.absoluteFile.parentFile,
            onLog,
        )
        return keystore.absolutePath
    }

    fun prepareDownloadDir(): File =
        File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }

    suspend fun runJsAppOnBrowser(
        appDir: File,
        onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
        localJavaHomePath: PathSetting,
    ) = RunJsAppOnBrowserAction(appDir, localJavaHomePath, onStatusBarUiStateChanged)()

    suspend fun runDesktopApp(
        packageName: String,
        projectName: String,
        copyInstructions: Map<String, String>,
        copyLocalFileInstructions: Map<String, String>,
        writeFileInstructions: Map<String, ByteArray>,
        firebaseAppInfo: FirebaseAppInfo?,
        fileSpecs: List<FileSpecWithDirectory>,
        onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
        localJavaHomePath: PathSetting,
    ) = RunDesktopAppAction(
        packageName, projectName, copyInstructions, copyLocalFileInstructions, writeFileInstructions,
        firebaseAppInfo, fileSpecs, onStatusBarUiStateChanged, localJavaHomePath,
    )()

    suspend fun runJsApp(
        packageName: String,
        projectName: String,
        copyInstructions: Map<String, String>,
        copyLocalFileInstructions: Map<String, String>,
        writeFileInstructions: Map<String, ByteArray>,
        firebaseAppInfo: FirebaseAppInfo?,
        fileSpecs: List<FileSpecWithDirectory>,
        onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
        localJavaHomePath: PathSetting,
    ) = RunJsAppAction(
        packageName, projectName, copyInstructions, copyLocalFileInstructions, writeFileInstructions,
        firebaseAppInfo, fileSpecs, onStatusBarUiStateChanged, localJavaHomePath,
    )()

    suspend fun runIosApp(
        packageName: String,
        projectName: String,
        copyInstructions: Map<String, String>,
        copyLocalFileInstructions: Map<String, String>,
        writeFileInstructions: Map<String, ByteArray>,
        firebaseAppInfo: FirebaseAppInfo?,
        fileSpecs: List<FileSpecWithDirectory>,
        onStatusBarUiStateChanged: (StatusBarUiState) -> Unit,
        device: Device.IosSimulator,
    ) = RunIosAppAction(
        packageName, projectName, copyInstructions, copyLocalFileInstructions, writeFileInstructions,
        firebaseAppInfo, fileSpecs, onStatusBarUiStateChanged, device,
    )()
}
