package io.zaltabex.domain.codegen.kotlinpoet

import com.squareup.kotlinpoet.FileSpec

/**
 * A generated file and the template source folder its package path starts in.
 */
data class FileSpecWithDirectory(
    val fileSpec: FileSpec,
    val baseDirectory: BaseDirectory,
)

enum class BaseDirectory(val directoryName: String) {
    CommonMain("composeApp/src/commonMain/kotlin"),
    AndroidMain("composeApp/src/androidMain/kotlin"),
    IosMain("composeApp/src/iosMain/kotlin"),
    JsMain("composeApp/src/jsMain/kotlin"),
    DesktopMain("composeApp/src/desktopMain/kotlin"),
}
