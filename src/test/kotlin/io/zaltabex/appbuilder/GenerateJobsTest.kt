/*
 * Generates a demo project through AppRunner into a JUnit temporary folder, then reads the written
 * files back to check package layout, formatting, Firebase values, platform settings, SVG icon
 * conversion and library wiring. Most tests go through the generate helper; the download test
 * calls AppRunner.downloadCode instead. AppRunner holds its settings in global fields, so tests
 * set them before generating. resetSettings puts a default PlatformHolder back after each test so
 * one test's platform choices can't change the next. Koin is started lazily by startAppBuilder and
 * then stays up for the whole run.
 */
package io.zaltabex.appbuilder

import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import io.zaltabex.appbuilder.code.CodeInjector
import io.zaltabex.appbuilder.template.AppTemplateManager
import io.zaltabex.appbuilder.template.FirebaseConfigHandler
import io.zaltabex.appbuilder.template.PlatformSettingsApplier
import io.zaltabex.domain.codegen.kotlinpoet.BaseDirectory
import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.Project
import io.zaltabex.domain.model.project.firebase.FirebaseAndroidApp
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.project.firebase.FirebaseIosApp
import io.zaltabex.domain.model.project.firebase.FirebaseWebApp
import io.zaltabex.domain.model.project.platform.PlatformHolder
import io.zaltabex.platform.ui.statusbar.StatusBarUiState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.GlobalContext
import java.io.File
import java.util.zip.ZipFile

class GenerateJobsTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; input files such as the
     * SVGs are written at its top level, outside the generated "out" folder.
     */
    @TempDir
    lateinit var dir: File

    /**
     * This is a getter, so it is resolved against the current test's dir only when used, after
     * JUnit has injected the lateinit field.
     */
    private val target get() = dir.resolve("out")

    /**
     * readText throws if the file was never generated, so a missing file fails the test with an
     * exception rather than a false assertion.
     */
    private fun text(path: String) = target.resolve(path).readText()

    @AfterEach
    fun resetSettings() {
        // platformHolder is a global on AppRunner; without this reset, the disabled web and Linux
        // targets set by one test would carry into later tests.
        AppRunner.platformHolder = PlatformHolder()
    }

    @Test
    fun `generates the named project with the formatted code into the folder`() {
        assertTrue(generate(target))

        assertTrue(text("settings.gradle.kts").contains("rootProject.name = \"demo\""))
        assertTrue(text("androidApp/build.gradle.kts").contains("applicationId = \"com.example.demo\""))
        // MainApplication.kt is expected under the folder that matches its package com.example,
        // and not left at the unpackaged path checked on the next line.
        assertTrue(text("composeApp/src/androidMain/kotlin/com/example/MainApplication.kt").startsWith("package com.example\n"))
        assertFalse(target.resolve("composeApp/src/androidMain/kotlin/MainApplication.kt").exists())
        // The helper writes "val  message  =  %S" with doubled spaces. Expecting "    val message
        // = \"Hello\"" with single spaces and a four-space indent shows the written code went
        // through a formatter.
        assertTrue(text("composeApp/src/commonMain/kotlin/com/example/demo/Greeting.kt").contains("    val message = \"Hello\"\n"))
    }

    @Test
    fun `downloads the project as a zip under a free name`() {
        startAppBuilder()
        val states = mutableListOf<StatusBarUiState>()
        // The first run writes demo.zip into Downloads; the second finds that name taken and must
        // pick demo_1.zip.
        repeat(2) {
            AppRunner.downloadCode(
                "com.example", "demo", emptyMap(), emptyMap(), emptyMap(), FirebaseAppInfo(),
                listOf(generatedFile()), { states += it }, Project("demo"),
            )
        }

        val downloads = File(System.getProperty("user.home"), "Downloads")
        val second = downloads.resolve("demo_1.zip")
        assertTrue(downloads.resolve("demo.zip").exists())
        // states holds the states of both runs. Index 2 being the zipping state and index 3 the
        // success for demo_1.zip holds when each run reports exactly these two states.
        assertEquals(StatusBarUiState.Loading("Zipping the contents"), states[2])
        assertEquals(StatusBarUiState.Success("Download completed at: ${second.absolutePath}"), states[3])
        // use closes the archive before the deletes below; an open ZipFile can block deletion on
        // some systems.
        ZipFile(second).use { assertTrue(it.getEntry("composeApp/src/commonMain/kotlin/com/example/demo/Greeting.kt") != null) }
        second.delete()
        downloads.resolve("demo.zip").delete()
    }

    @Test
    fun `fills the Firebase settings of each platform`() {
        // Two Android clients: the first is for com.other, the second matches the applicationId
        // com.example.demo. AppInitializer must get "web-1", the client_type 3 entry of the
        // matching client. That rules out taking the first oauth client ("android-1") or the first
        // type-3 client in the file ("other").
        val googleServices = """{"client":[
            {"client_info":{"android_client_info":{"package_name":"com.other"}},"oauth_client":[{"client_id":"other","client_type":3}]},
            {"client_info":{"android_client_info":{"package_name":"com.example.demo"}},
             "oauth_client":[{"client_id":"android-1","client_type":1},{"client_id":"web-1","client_type":3}]}]}"""
        // CLIENT_ID ios-1 is expected under GIDClientID in Info.plist, and REVERSED_CLIENT_ID
        // rev.ios-1 as a string there too.
        val serviceInfo = "<plist><dict><key>CLIENT_ID</key><string>ios-1</string>" +
            "<key>REVERSED_CLIENT_ID</key><string>rev.ios-1</string></dict></plist>"
        // apiKey and storageBucket feed the js and desktop AuthInitializer files; projectId feeds
        // firebaseProjectId in the desktop Main.kt.
        val web = """{"apiKey":"key-1","appId":"1:web","authDomain":"d.firebaseapp.com","projectId":"fb-demo","storageBucket":"d.appspot.com"}"""

        generate(target, FirebaseAppInfo(FirebaseAndroidApp(googleServices), FirebaseIosApp(serviceInfo), FirebaseWebApp(web)))

        // assertEquals on the whole text means the Android and iOS service files are copied
        // verbatim, not re-serialised.
        assertEquals(googleServices, text("androidApp/google-services.json"))
        assertTrue(text("composeApp/src/commonMain/kotlin/io/zaltabex/AppInitializer.kt").contains("= \"web-1\""))
        assertEquals(serviceInfo, text("iosApp/iosApp/GoogleService-Info.plist"))
        val infoPlist = text("iosApp/iosApp/Info.plist")
        assertTrue(infoPlist.contains("<key>GIDClientID</key>\n    <string>ios-1</string>"))
        assertTrue(infoPlist.contains("<string>rev.ios-1</string>"))
        // Both platforms get the same web values, in files named AuthInitializer.<platform>.kt
        // under <platform>Main.
        for (platform in listOf("js", "desktop")) {
            val auth = text("composeApp/src/${platform}Main/kotlin/io/zaltabex/platform/AuthInitializer.$platform.kt")
            assertTrue(auth.contains("apiKey: String = \"key-1\"") && auth.contains("storageBucket: String = \"d.appspot.com\""))
        }
        assertTrue(text("composeApp/src/desktopMain/kotlin/Main.kt").contains("firebaseProjectId: String = \"fb-demo\""))
    }

    @Test
    fun `without Firebase apps the Android files stay and the Info plist placeholder goes`() {
        // With an empty FirebaseAppInfo, the test expects several things. The "OAUTH_CLIENT_ID"
        // and "API_KEY" placeholders stay. google-services.json is still written with the app's
        // package name. The firebasePlaceholder marker is removed from Info.plist.
        generate(target)

        assertTrue(text("composeApp/src/commonMain/kotlin/io/zaltabex/AppInitializer.kt").contains("\"OAUTH_CLIENT_ID\""))
        assertTrue(text("androidApp/google-services.json").contains("\"package_name\": \"com.example.demo\""))
        assertFalse(text("iosApp/iosApp/Info.plist").contains("firebasePlaceholder"))
        assertTrue(text("composeApp/src/jsMain/kotlin/io/zaltabex/platform/AuthInitializer.js.kt").contains("\"API_KEY\""))
    }

    @Test
    fun `applies the platform settings with their floors and drops disabled targets`() {
        // The Android levels are below their floors: compileSdk 34 and targetSdk 33 must come out
        // as 36, and minSdk 21 as 24. kotlinVersion "2.2.0" must pass through unchanged.
        AppRunner.platformHolder = PlatformHolder(
            compileSdkVersion = 34, targetSdkVersion = 33, minSdkVersion = 21, kotlinVersion = "2.2.0",
            webEnabled = false, linuxEnabled = false,
        )
        generate(target)

        val properties = text("gradle.properties")
        assertTrue(properties.contains("android.compileSdk=36\nandroid.targetSdk=36\nandroid.minSdk=24"))
        assertTrue(text("gradle/libs.versions.toml").contains("kotlin = \"2.2.0\""))
        val build = text("composeApp/build.gradle.kts")
        // With web disabled, the js block must be gone; with Linux disabled, the Deb format must
        // be gone. The desktop target and Dmg must stay, and no "[PLATFORM:" marker may remain.
        assertFalse(build.contains("js {"))
        assertFalse(build.contains("TargetFormat.Deb"))
        assertTrue(build.contains("jvm(\"desktop\")") && build.contains("TargetFormat.Dmg,"))
        assertFalse(build.contains("[PLATFORM:"))
        val readme = text("README.md")
        // The README platform list and installer line must also drop Web, Linux and .deb.
        assertTrue(readme.contains("**Platforms:** Android · iOS · Desktop (JVM)"))
        assertTrue(readme.contains("Generates: `.dmg` (macOS), `.msi` (Windows)\n"))
    }

    @Test
    fun `converts an SVG icon to a vector drawable and copies one it can't convert`() {
        // The path sits inside a group and uses three-digit hex #f0a. Each digit is doubled and an
        // opaque FF alpha is put first, giving #FFff00aa. The viewBox width 24 gives 24.0dp, and
        // logo.svg is replaced by logo.xml.
        val convertible = dir.resolve("logo.svg").apply {
            writeText("""<svg viewBox="0 0 24 24"><g><path d="M0 0h24v24H0z" fill="#f0a"/></g></svg>""")
        }
        // A named colour ("red") is expected to leave the file unconverted: copied as named.svg,
        // with no named.xml.
        val named = dir.resolve("named.svg").apply {
            writeText("""<svg viewBox="0 0 24 24"><path d="M0 0h24v24H0z" fill="red"/></svg>""")
        }
        // Stroke attributes on the group and root must reach the path. #00f becomes #FF0000ff,
        // "2px" becomes strokeWidth 2.0 with the unit dropped, and stroke-opacity 0.5 becomes
        // strokeAlpha 0.5. fill="none" means no fillColor is written.
        val outlined = dir.resolve("outlined.svg").apply {
            writeText("""<svg viewBox="0 0 24 24" stroke-width="2px"><g fill="none" stroke="#00f" stroke-opacity="0.5"><path d="M0 0L24 24"/></g></svg>""")
        }
        val drawables = "composeApp/src/androidMain/res/drawable"
        generate(
            target,
            copyLocalFileInstructions = mapOf(
                convertible.path to "$drawables/logo.svg", named.path to "$drawables/named.svg", outlined.path to "$drawables/outlined.svg",
            ),
        )

        val vector = text("$drawables/logo.xml")
        assertTrue(vector.contains("android:width=\"24.0dp\"") && vector.contains("android:fillColor=\"#FFff00aa\""))
        assertFalse(target.resolve("$drawables/logo.svg").exists())
        assertEquals(named.readText(), text("$drawables/named.svg"))
        assertFalse(target.resolve("$drawables/named.xml").exists())
        val strokes = text("$drawables/outlined.xml")
        assertTrue(strokes.contains("android:strokeColor=\"#FF0000ff\"") && strokes.contains("android:strokeWidth=\"2.0\"") &&
            strokes.contains("android:strokeAlpha=\"0.5\""))
        assertFalse(strokes.contains("fillColor"))
    }

    @Test
    fun `generated code the formatter can't read fails the job instead of leaving its file out`() {
        // "val message =" has no right-hand side. KotlinPoet builds it without complaint, but it
        // is not valid Kotlin for the formatter.
        val broken = FileSpecWithDirectory(
            FileSpec.builder("com.example.demo", "Broken").addFunction(FunSpec.builder("broken").addStatement("val message =").build()).build(),
            BaseDirectory.CommonMain,
        )

        assertThrows<IllegalArgumentException> { generate(target, fileSpecs = listOf(broken)) }
        // No settings.gradle.kts means the failure happens before that file is written.
        assertFalse(target.resolve("settings.gradle.kts").exists())
    }

    @Test
    fun `wires Ktorfit and Google Maps into the build when the code uses them`() {
        // These keys are AppRunner globals; the Android key must land in the manifest placeholder
        // and the iOS key in iOSApp.swift.
        AppRunner.googleMapsAndroidApiKey = "android-key"
        AppRunner.googleMapsIosApiKey = "ios-key"
        generate(
            target,
            fileSpecs = listOf(
                generatedFile(ClassName("de.jensklingenberg.ktorfit", "Ktorfit"), ClassName("com.google.maps.android.compose", "GoogleMap")),
            ),
        )

        val build = text("composeApp/build.gradle.kts")
        assertTrue(build.contains("    alias(libs.plugins.kotlin.serialization)\n\n    id(\"com.google.devtools.ksp\")"))
        assertTrue(build.contains("ktorfit-lib:2.7.2") && build.contains("add(\"kspCommonMainMetadata\""))
        assertTrue(build.contains("maps-compose:6.5.2") && build.contains("compose-webview-multiplatform"))
        assertTrue(build.contains("iosSimulatorArm64().compilations.getByName(\"main\").cinterops"))
        // The podInstallGoogleMaps dependency is expected as the very last statement of the build
        // file.
        assertTrue(build.trimEnd().endsWith("configureEach { dependsOn(podInstallGoogleMaps) }"))
        assertTrue(target.resolve("iosApp/Podfile").readText().contains("pod 'GoogleMaps'"))
        assertTrue(text("androidApp/src/main/AndroidManifest.xml").contains("android:name=\"com.google.android.geo.API_KEY\""))
        assertTrue(text("androidApp/build.gradle.kts").contains("manifestPlaceholders[\"MAPS_API_KEY\"] = \"android-key\""))
        val swift = text("iosApp/iosApp/iOSApp.swift")
        assertTrue(swift.contains("import GoogleMaps") && swift.contains("GMSServices.provideAPIKey(\"ios-key\")"))
    }

    @Test
    fun `the Koin module serves the parts AppRunner uses`() {
        startAppBuilder()
        // This returns the container startAppBuilder started; GlobalContext.get throws if none is
        // running.
        val koin = GlobalContext.get()

        // Koin's get throws when no definition resolves, so these two calls check the module can
        // build both types.
        koin.get<PlatformSettingsApplier>()
        koin.get<FirebaseConfigHandler>()
        // assertSame checks AppRunner uses the very instances Koin serves, not copies.
        assertSame(koin.get<AppTemplateManager>(), AppRunner.templateManager)
        assertSame(koin.get<CodeInjector>(), AppRunner.codeInjector)
    }
}
