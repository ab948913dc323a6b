package io.zaltabex.domain.model.project.platform

/**
 * Per-project platform targets and versions.
 */
data class PlatformHolder(
    val compileSdkVersion: Int = 36,
    val targetSdkVersion: Int = 36,
    val minSdkVersion: Int = 24,
    val kotlinVersion: String = "2.3.21",
    val webEnabled: Boolean = true,
    val desktopEnabled: Boolean = true,
    val macOsEnabled: Boolean = true,
    val windowsEnabled: Boolean = true,
    val linuxEnabled: Boolean = true,
)
