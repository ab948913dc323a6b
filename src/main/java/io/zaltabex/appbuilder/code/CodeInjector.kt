/*
 * Writes generated Kotlin sources into an app project and patches its build scripts, manifest and
 * iOS files for the libraries that code uses. injectGeneratedCode first scans each generated
 * file's rendered text for the Ktorfit or Google Maps Compose package and runs the matching
 * private injector, then writes each file under its base directory and package path. The injectors
 * edit by plain string replacement against fixed anchor text, so an edit does nothing when its
 * anchor is missing, and contains checks keep a second run from adding the same lines again.
 */
package io.zaltabex.appbuilder.code

import io.zaltabex.appbuilder.AppRunner
import io.zaltabex.domain.codegen.formatter.FormatterWrapper
import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.logger.DBLogger
import java.io.File

class CodeInjector {
    @Suppress("LongMethod")
    fun injectGeneratedCode(
        appDir: File,
        fileSpecs: List<FileSpecWithDirectory>,
        formatCode: Boolean = true
    ) {
        // Inject Ktorfit KSP plugin + dependencies into build.gradle.kts if Ktorfit is used
        val hasKtorfit = fileSpecs.any { it.fileSpec.toString().contains("de.jensklingenberg.ktorfit") }
        // The test is a substring search over the rendered source, so any mention of the package,
        // such as an import, triggers the injection.
        if (hasKtorfit) {
            injectKtorfitDependencies(appDir)
        }

        // Inject Google Maps dependencies and all required configuration
        val hasGoogleMaps = fileSpecs.any { it.fileSpec.toString().contains("com.google.maps.android.compose") }
        if (hasGoogleMaps) {
            injectGoogleMapsDependencies(appDir)
        }

        fileSpecs.forEach { fileSpec ->
            try {
                // Construct output directory path
                val rootPath = appDir.resolve(fileSpec.baseDirectory.directoryName)
                // Example: package "com.example.ui" with name "Home" under a base directory named
                // "src" ends up at appDir/src/com/example/ui/Home.kt.
                val packagePath = fileSpec.fileSpec.packageName.replace(".", File.separator)
                val outputDir = rootPath.resolve(packagePath)

                // Create output file
                val outputFile = outputDir.resolve("${fileSpec.fileSpec.name}.kt")

                // Ensure the directory structure exists
                outputFile.parentFile?.mkdirs()

                // Write the content to the file
                outputFile.writeText(
                    if (formatCode) {
                        // When formatCode is true, the text returned by FormatterWrapper.format is
                        // written instead of the raw rendered source.
                        FormatterWrapper.format(
                            fileSpec.fileSpec.name,
                            fileSpec.fileSpec.toString(),
                            false
                        )
                    } else {
                        fileSpec.fileSpec.toString()
                    }
                )
            } catch (e: Exception) {
                DBLogger.e("Failed to create file: $fileSpec", e)
                // Rethrowing ends the loop: files already written stay on disk and the remaining
                // ones are not written.
                throw e
            }
        }
    }

    /**
     * Steps 2 and 3 create files; steps 1, 4, 5 and 6 change a file only if it already exists, so
     * a project lacking one of those files still gets the other steps.
     */
    @Suppress("MaxLineLength")
    private fun injectGoogleMapsDependencies(appDir: File) {
        // 1. Inject dependencies into composeApp/build.gradle.kts
        val composeAppBuildFile = appDir.resolve("composeApp").resolve("build.gradle.kts")
        
        if (composeAppBuildFile.exists()) {
            var content = composeAppBuildFile.readText()
            
            // Add to androidMain
            if (!content.contains("maps-compose")) {
                // The opening line of the androidMain dependency block is the anchor, and
                // replacing it with itself plus two lines puts the map libraries first inside that
                // block; trimIndent strips only the common indent, so the added lines stay
                // indented relative to the anchor.
                val androidDepBlock = "androidMain.dependencies {"
                val mapsAndroidDep = """
                androidMain.dependencies {
                            implementation("com.google.maps.android:maps-compose:6.5.2")
                            implementation("com.google.android.gms:play-services-maps:19.2.0")
                """.trimIndent()
                content = content.replace(androidDepBlock, mapsAndroidDep)
            }
            
            // Add to desktopMain
            if (!content.contains("compose-webview-multiplatform")) {
                // The desktop WebView library is placed right after the current-OS Compose
                // dependency and is guarded by its own artifact name.
                val desktopDepBlock = "implementation(compose.desktop.currentOs)"
                val webViewDep = """
                implementation(compose.desktop.currentOs)
                                implementation("io.github.kevinnzou:compose-webview-multiplatform:1.9.40")
                """.trimIndent()
                content = content.replace(desktopDepBlock, webViewDep)
            }

            // Add CInterop configuration for the GoogleMaps pod
            if (!content.contains("cinterops") && !content.contains("GoogleMaps.def")) {
                // This anchor must match the iOS target loop's closing text character for
                // character, spaces included, or the cinterop setup is not added. The whole step
                // is skipped if the script already mentions cinterops anywhere or names the def
                // file.
                val iosTargetsBlockEnd = "    ).forEach { iosTarget ->\n" +
                    "        iosTarget.binaries.framework {\n" +
                    "            baseName = \"ComposeApp\"\n" +
                    "            isStatic = true\n" +
                    "        }\n" +
                    "    }"
                
                // Each iOS target gets a GoogleMaps cinterop that reads the def file from step 2
                // and the matching xcframework slice under iosApp/Pods. The escaped dollar writes
                // ${rootProject.rootDir} literally, for Gradle to resolve.
                val cinteropBlock = iosTargetsBlockEnd + "\n" +
                    "    iosArm64().compilations.getByName(\"main\").cinterops {\n" +
                    "        create(\"GoogleMaps\") {\n" +
                    "            defFile(project.file(\"src/nativeInterop/cinterop/GoogleMaps.def\"))\n" +
                    "            packageName(\"cocoapods.GoogleMaps\")\n" +
                    "            compilerOpts(\"-F\${rootProject.rootDir}/iosApp/Pods/GoogleMaps/Maps/Frameworks/GoogleMaps.xcframework/ios-arm64\")\n" +
                    "        }\n" +
                    "    }\n" +
                    "    iosSimulatorArm64().compilations.getByName(\"main\").cinterops {\n" +
                    "        create(\"GoogleMaps\") {\n" +
                    "            defFile(project.file(\"src/nativeInterop/cinterop/GoogleMaps.def\"))\n" +
                    "            packageName(\"cocoapods.GoogleMaps\")\n" +
                    "            compilerOpts(\"-F\${rootProject.rootDir}/iosApp/Pods/GoogleMaps/Maps/Frameworks/GoogleMaps.xcframework/ios-arm64_x86_64-simulator\")\n" +
                    "        }\n" +
                    "    }"
                
                content = content.replace(iosTargetsBlockEnd, cinteropBlock)
            }

            // The appended task runs pod install in iosApp before any task whose name starts with
            // cinteropGoogleMaps, and only while iosApp/Pods/GoogleMaps is absent, since the
            // compilerOpts above point into that folder.
            if (!content.contains("podInstallGoogleMaps")) {
                val podInstallTask = "\n\n" +
                    "// Run pod install before GoogleMaps cinterop tasks (avoids 'module not found' error)\n" +
                    "val podInstallGoogleMaps by tasks.registering(Exec::class) {\n" +
                    "    workingDir = rootProject.file(\"iosApp\")\n" +
                    "    commandLine(\"/bin/zsh\", \"-l\", \"-c\", \"pod install\")\n" +
                    "    onlyIf { !rootProject.file(\"iosApp/Pods/GoogleMaps\").exists() }\n" +
                    "}\n" +
                    "tasks.matching { it.name.startsWith(\"cinteropGoogleMaps\") }.configureEach { dependsOn(podInstallGoogleMaps) }\n"
                content += podInstallTask
            }
            
            // All four script edits build up in content and are written in a single write.
            composeAppBuildFile.writeText(content)
        }

        // 2. Add the .def file to composeApp
        val defDir = appDir.resolve("composeApp").resolve("src").resolve("nativeInterop").resolve("cinterop")
        // mkdirs creates the cinterop folder on a fresh project, and an existing def file is never
        // overwritten, so edits to it survive reruns.
        defDir.mkdirs()
        val defFile = defDir.resolve("GoogleMaps.def")
        if (!defFile.exists()) {
            defFile.writeText("language = Objective-C\nmodules = GoogleMaps\n")
        }

        // 3. Ensure Podfile exists in iosApp
        val podfile = appDir.resolve("iosApp").resolve("Podfile")
        // An existing Podfile is left as is, so the GoogleMaps pod line is added only when this
        // step creates the file.
        if (!podfile.exists()) {
            podfile.writeText(
                "platform :ios, '15.0'\n\n" +
                "target 'iosApp' do\n" +
                "  use_frameworks!\n" +
                "  pod 'GoogleMaps', '~> 8.0'\n" +
                "end\n"
            )
        }

        // 4. Add API Key to Android Manifest
        val androidManifestFile = appDir.resolve("androidApp").resolve("src").resolve("main").resolve("AndroidManifest.xml")
        if (androidManifestFile.exists()) {
            var manifestContent = androidManifestFile.readText()
            // The escaped dollar writes ${MAPS_API_KEY} literally as a manifest placeholder,
            // filled from the manifestPlaceholders entry added in step 5, so the two names must
            // stay equal.
            val googleMapsMetaData = "    <meta-data\n" +
                "            android:name=\"com.google.android.geo.API_KEY\"\n" +
                "            android:value=\"\${MAPS_API_KEY}\" />\n" +
                "    </application>"
            if (!manifestContent.contains("com.google.android.geo.API_KEY")) {
                // Every closing application tag is replaced, which makes the meta-data the last
                // child of the application element.
                manifestContent = manifestContent.replace("</application>", googleMapsMetaData)
                androidManifestFile.writeText(manifestContent)
            }
        }

        // 5. Add API Key to Android Build.gradle.kts
        val androidBuildFile = appDir.resolve("androidApp").resolve("build.gradle.kts")
        if (androidBuildFile.exists()) {
            var buildContent = androidBuildFile.readText()
            val versionNameLine = "versionName = \"1.0\""
            // Unlike the manifest, this string interpolates AppRunner.googleMapsAndroidApiKey now,
            // so the key itself goes into the build script. Nothing is inserted unless the exact
            // versionName "1.0" line is present.
            val mapsApiKeyPlaceholder = """
                versionName = "1.0"
                        manifestPlaceholders["MAPS_API_KEY"] = "${AppRunner.googleMapsAndroidApiKey}"
            """.trimIndent()
            if (!buildContent.contains("MAPS_API_KEY")) {
                buildContent = buildContent.replace(versionNameLine, mapsApiKeyPlaceholder)
                androidBuildFile.writeText(buildContent)
            }
        }

        // 6. Add API Key to iOS Swift
        val iosSwiftFile = appDir.resolve("iosApp").resolve("iosApp").resolve("iOSApp.swift")
        if (iosSwiftFile.exists()) {
            var swiftContent = iosSwiftFile.readText()
            val firebaseImport = "import FirebaseCore"
            val mapsImport = """
                import FirebaseCore
                import GoogleMaps
            """.trimIndent()
            
            val firebaseConfigure = "FirebaseApp.configure()"
            val mapsConfigure = """
                FirebaseApp.configure()
                        GMSServices.provideAPIKey("${AppRunner.googleMapsIosApiKey}")
            """.trimIndent()
            
            // The import and the configure call share the GMSServices guard; if either Firebase
            // anchor is missing, that half is skipped without notice. The iOS key is interpolated
            // directly into the Swift source.
            if (!swiftContent.contains("GMSServices")) {
                swiftContent = swiftContent.replace(firebaseImport, mapsImport)
                swiftContent = swiftContent.replace(firebaseConfigure, mapsConfigure)
                iosSwiftFile.writeText(swiftContent)
            }
        }
    }

    /**
     * Returns without changes when composeApp/build.gradle.kts is missing or already names the
     * Ktorfit package, so a second call leaves the script unchanged.
     */
    private fun injectKtorfitDependencies(appDir: File) {
        val buildFile = appDir.resolve("composeApp").resolve("build.gradle.kts")
        if (!buildFile.exists()) return

        // The KSP plugin must be added for the kspCommonMainMetadata configuration and task used
        // in step 3 to exist. Making every other Kotlin compile task depend on that task runs code
        // generation first, and skipping it by name keeps it from depending on itself.
        var content = buildFile.readText()

        // Skip if already injected
        if (content.contains("de.jensklingenberg.ktorfit")) return

        // 1. Add KSP plugin after serialization plugin alias
        content = content.replace(
            "    alias(libs.plugins.kotlin.serialization)",
            "    alias(libs.plugins.kotlin.serialization)\n\n    id(\"com.google.devtools.ksp\") version \"2.3.8\""
        )

        // 2. Add Ktorfit runtime to commonMain
        content = content.replace(
            "            implementation(libs.ktor.core)",
            "            implementation(libs.ktor.core)\n" +
            "            implementation(\"de.jensklingenberg.ktorfit:ktorfit-lib:2.7.2\")"
        )

        // 3. Add KSP dependency + generated source directory before the Kotlin ICE workaround section,
        //    so the generated sources are visible to all compilations.
        content = content.replace(
            "\n\n// Workaround for Kotlin 2.3.21 ICE",
            "\ndependencies {\n" +
            "    add(\"kspCommonMainMetadata\", \"de.jensklingenberg.ktorfit:ktorfit-ksp:2.7.2\")\n" +
            "}\n\n" +
            "// kspCommonMainMetadata places generated sources here; add explicitly so all targets can see them.\n" +
            "kotlin.sourceSets.getByName(\"commonMain\").kotlin.srcDir(\n" +
            "    layout.buildDirectory.dir(\"generated/ksp/metadata/commonMain/kotlin\")\n" +
            ")\n\n" +
            "tasks.withType<org.jetbrains.kotlin.gradle.tasks.KotlinCompilationTask<*>>().configureEach {\n" +
            "    if (name != \"kspCommonMainKotlinMetadata\") {\n" +
            "        dependsOn(\"kspCommonMainKotlinMetadata\")\n" +
            "    }\n" +
            "}\n\n" +
            "// Workaround for Kotlin 2.3.21 ICE"
        )

        // The file is written once after all three replacements; a replacement whose anchor was
        // not found leaves its part of the text unchanged.
        buildFile.writeText(content)
    }
}
