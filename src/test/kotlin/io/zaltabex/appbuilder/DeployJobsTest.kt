package io.zaltabex.appbuilder

import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.File
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class DeployJobsTest {
    @TempDir
    lateinit var dir: File

    private val log = mutableListOf<String>()

    @AfterEach
    fun resetSettings() {
        AppRunner.launcherIconPath = ""
    }

    private fun deployAndroid(keystorePath: String, serviceAccountJsonPath: String = "", keystorePassword: String = "store-pass") =
        runBlocking {
            startAppBuilder()
            runDeployAndroid(
                onLog = { log += it }, packageName = "com.example", projectName = "demo",
                copyInstructions = emptyMap(), copyLocalFileInstructions = emptyMap(), writeFileInstructions = emptyMap(),
                firebaseAppInfo = null, fileSpecs = listOf(generatedFile()), versionName = "2.0", versionCode = 7,
                keystoreAlias = "", keystorePassword = keystorePassword, keyPassword = "key-pass", keystorePath = keystorePath,
                onKeystoreReady = null, onAabReady = null, serviceAccountJsonPath = serviceAccountJsonPath,
                track = "internal", releaseNotes = "Fixes the login",
            )
        }

    private fun deployIos(apiKeyPath: String = "", teamId: String = "TEAM1") {
        startAppBuilder()
        AppRunner.deployIos(
            onLog = { log += it }, packageName = "com.example", projectName = "demo",
            copyInstructions = emptyMap(), copyLocalFileInstructions = emptyMap(), writeFileInstructions = emptyMap(),
            firebaseAppInfo = FirebaseAppInfo(), fileSpecs = listOf(generatedFile()), versionName = "2.1", buildNumber = 5,
            apiKeyId = if (apiKeyPath.isEmpty()) "" else "KEY1", apiKeyPath = apiKeyPath,
            apiIssuerId = if (apiKeyPath.isEmpty()) "" else "issuer-1", teamId = teamId, bundleId = "com.example.demo",
        )
    }

    @Test
    fun `builds a signed bundle with a new keystore and logs where it is without a service account`() {
        val keystore = File(System.getProperty("user.home"), ".zaltabex/keystores/com.example.jks").apply { delete() }
        deployAndroid("", keystorePassword = "st0re\$pw\"x")

        assertTrue(keystore.exists())
        val aab = File(log.single { it.startsWith("AAB saved at: ") }.removePrefix("AAB saved at: "))
        val build = ZipFile(aab).use { zip -> zip.getInputStream(zip.getEntry("build.gradle.kts")).reader().readText() }
        assertTrue(build.contains("versionCode = 7") && build.contains("versionName = \"2.0\""))
        assertTrue(build.contains("storePassword = \"st0re\\\$pw\\\"x\"") && build.contains("keyAlias = \"com.example\""))
        assertTrue(log.contains("Application ID: com.example.demo"))

        // The next release with the same settings signs with the keystore made above.
        log.clear()
        deployAndroid("", keystorePassword = "st0re\$pw\"x")
        assertTrue(log.contains("Using keystore ${keystore.path}"))
        assertTrue(log.any { it.startsWith("AAB saved at: ") })
    }

    @Test
    fun `uploads the bundle to the Google Play track with the given keystore`() {
        deployAndroid(dir.resolve("release.jks").path)
        log.clear()
        val serviceAccount = dir.resolve("service-account.json").apply { writeText(serviceAccountJson()) }

        deployAndroid(dir.resolve("release.jks").path, serviceAccount.path)

        assertTrue(log.contains("Using keystore ${dir.resolve("release.jks").path}"))
        assertTrue(log.any { it.startsWith("Bundle uploaded: versionCode 7, sha256 ") })
        assertEquals(
            "Committed release of com.example.demo: track internal, versionCode 7, status completed, notes \"Fixes the login\"",
            playOutput.poll(10, TimeUnit.SECONDS),
        )
    }

    @Test
    fun `an empty keystore password is refused before any keystore is made`() {
        val keystore = dir.resolve("release.jks")

        val error = assertThrows(IllegalStateException::class.java) { deployAndroid(keystore.path, keystorePassword = "") }

        assertEquals("No keystore password provided", error.message)
        assertFalse(keystore.exists())
    }

    @Test
    fun `archives and exports the IPA without credentials, the icon's alpha removed`() {
        val icon = dir.resolve("icon.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", icon)
        AppRunner.launcherIconPath = icon.path

        deployIos()

        assertTrue(log.contains("Archived com.example.demo 2.1 (5)"))
        val ipa = File(log.single { it.startsWith("IPA saved at: ") }.removePrefix("IPA saved at: "))
        assertEquals("iosApp.ipa", ipa.name)
        val placedIcon = ipa.parentFile.parentFile.resolve("../iosApp/Assets.xcassets/AppIcon.appiconset/app-icon-1024.png")
        assertFalse(ImageIO.read(placedIcon).colorModel.hasAlpha())
    }

    @Test
    fun `uploads to App Store Connect with API key credentials`() {
        val key = dir.resolve("AuthKey.p8").apply { writeText("-----BEGIN PRIVATE KEY-----") }

        deployIos(apiKeyPath = key.path)

        assertTrue(log.contains("Uploaded com.example.demo 2.1 (5) to App Store Connect"))
        assertTrue(log.contains("IPA subido a TestFlight."))
    }

    @Test
    fun `an export without a provisioning profile becomes its own message`() {
        val error = assertThrows(IllegalStateException::class.java) { deployIos(teamId = "") }

        assertTrue(error.message!!.startsWith("Export fallido: no se encontró un provisioning profile para 'com.example.demo'."))
    }

    /** A service account with a fresh RSA key whose token_uri is the Play stand-in's. */
    private fun serviceAccountJson(): String {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
        val pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getEncoder().encodeToString(key.encoded) + "\\n-----END PRIVATE KEY-----\\n"
        return """{"type":"service_account","client_email":"deploy@demo.iam.example","private_key":"$pem","token_uri":"$playUrl/token"}"""
    }

    companion object {
        private lateinit var play: Process
        private lateinit var playUrl: String
        private val playOutput = LinkedBlockingQueue<String>()

        /** Starts the Google Play API stand-in on a free local port and points the uploader at it. */
        @BeforeAll
        @JvmStatic
        fun startPlayStandIn() {
            val port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            play = ProcessBuilder(java, "stubs/play/GooglePlayApiStub.java", port.toString()).redirectErrorStream(true).start()
            val started = CopyOnWriteArrayList<String>()
            thread(isDaemon = true) {
                play.inputStream.bufferedReader().forEachLine {
                    if (it.startsWith("Committed release")) playOutput += it else started += it
                }
            }
            val deadline = System.currentTimeMillis() + 60_000
            while (started.none { it.contains("listening") } && System.currentTimeMillis() < deadline) Thread.sleep(100)
            playUrl = "http://127.0.0.1:$port"
            GooglePlayUploader.apiBaseUrl = playUrl
        }

        @AfterAll
        @JvmStatic
        fun stopPlayStandIn() {
            play.destroy()
        }
    }
}
