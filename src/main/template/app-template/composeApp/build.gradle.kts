import org.jetbrains.compose.desktop.application.dsl.TargetFormat

plugins {
    alias(libs.plugins.kotlin.multiplatform)
    alias(libs.plugins.android.library)
    alias(libs.plugins.compose.multiplatform)
    alias(libs.plugins.compose.compiler)
    alias(libs.plugins.kotlin.serialization)
}

kotlin {
    androidTarget()

    listOf(
        iosArm64(),
        iosSimulatorArm64(),
    ).forEach { iosTarget ->
        iosTarget.binaries.framework {
            baseName = "ComposeApp"
            isStatic = true
        }
    }

    // [PLATFORM:WEB]
    js {
        browser()
        binaries.executable()
    }
    // [/PLATFORM:WEB]

    // [PLATFORM:DESKTOP]
    jvm("desktop")
    // [/PLATFORM:DESKTOP]

    sourceSets {
        commonMain.dependencies {
            implementation(compose.runtime)
            implementation(compose.foundation)
            implementation(compose.material3)
            implementation(libs.ktor.core)
        }
        androidMain.dependencies {
            implementation(libs.ktor.okhttp)
        }
        // [PLATFORM:DESKTOP]
        val desktopMain by getting
        desktopMain.dependencies {
            implementation(compose.desktop.currentOs)
        }
        // [/PLATFORM:DESKTOP]
    }
}

android {
    namespace = "io.zaltabex.shared"
    compileSdk = providers.gradleProperty("android.compileSdk").get().toInt()
    defaultConfig {
        minSdk = providers.gradleProperty("android.minSdk").get().toInt()
    }
}

// [PLATFORM:DESKTOP]
compose.desktop {
    application {
        mainClass = "MainKt"
        nativeDistributions {
            targetFormats(
                // [PLATFORM:DIST:MACOS]
                TargetFormat.Dmg,
                // [/PLATFORM:DIST:MACOS]
                // [PLATFORM:DIST:WINDOWS]
                TargetFormat.Msi,
                // [/PLATFORM:DIST:WINDOWS]
                // [PLATFORM:DIST:LINUX]
                TargetFormat.Deb,
                TargetFormat.Rpm,
                // [/PLATFORM:DIST:LINUX]
            )
            packageVersion = "1.0.0"
        }
    }
}
// [/PLATFORM:DESKTOP]

// Workaround for Kotlin 2.3.21 ICE
