package example

import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import io.zaltabex.appbuilder.AppRunner
import io.zaltabex.appbuilder.generateProjectToDirectory
import io.zaltabex.di.AppBuilderModule
import io.zaltabex.domain.codegen.kotlinpoet.BaseDirectory
import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.domain.model.project.platform.PlatformHolder
import org.koin.core.context.startKoin
import java.io.File

/**
 * Generates a project with one KotlinPoet file into the folder named on the command line.
 */
fun main(args: Array<String>) {
    val target = File(args.firstOrNull() ?: "generated-app").absoluteFile
    startKoin { modules(AppBuilderModule.modules) }
    AppRunner.platformHolder = PlatformHolder(minSdkVersion = 26, desktopEnabled = false)

    val greeting = FileSpec.builder("com.example.demo", "Greeting")
        .addFunction(
            FunSpec.builder("greeting").returns(String::class).addStatement("return %S", "Hello from demo").build(),
        )
        .build()

    AppRunner.generateProjectToDirectory(
        targetDirectory = target.path,
        packageName = "com.example",
        projectName = "demo",
        copyInstructions = emptyMap(),
        copyLocalFileInstructions = emptyMap(),
        writeFileInstructions = emptyMap(),
        firebaseAppInfo = FirebaseAppInfo(),
        fileSpecs = listOf(FileSpecWithDirectory(greeting, BaseDirectory.CommonMain)),
    )
    println("Project written to $target")
}
