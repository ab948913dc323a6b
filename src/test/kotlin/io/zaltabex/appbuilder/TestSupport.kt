package io.zaltabex.appbuilder

import co.touchlab.kermit.LogWriter
import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.FunSpec
import io.zaltabex.di.AppBuilderModule
import io.zaltabex.domain.codegen.kotlinpoet.BaseDirectory
import io.zaltabex.domain.codegen.kotlinpoet.FileSpecWithDirectory
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Starts the library the way the builder application does, once per test run. */
fun startAppBuilder() {
    if (GlobalContext.getOrNull() == null) startKoin { modules(AppBuilderModule.modules) }
}

/** Every message the library logs through kermit, from the moment it is made. */
class CapturedLogs : LogWriter() {
    val lines = CopyOnWriteArrayList<String>()

    init {
        Logger.setLogWriters(this)
    }

    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        lines += message
    }
}

/** A generated file; each class named in [uses] is referenced, so its import is written. */
fun generatedFile(vararg uses: ClassName) = FileSpecWithDirectory(
    FileSpec.builder("com.example.demo", "Greeting")
        .addFunction(
            FunSpec.builder("greeting")
                .addStatement("val  message  =  %S", "Hello")
                .apply { uses.forEach { addStatement("val %N = %T::class", it.simpleName.lowercase(), it) } }
                .build(),
        )
        .build(),
    BaseDirectory.CommonMain,
)

/** Generates the project "com.example" / "demo" into [target], as the builder's export does. */
fun generate(
    target: File,
    firebaseAppInfo: FirebaseAppInfo = FirebaseAppInfo(),
    copyLocalFileInstructions: Map<String, String> = emptyMap(),
    fileSpecs: List<FileSpecWithDirectory> = listOf(generatedFile()),
): Boolean {
    startAppBuilder()
    return AppRunner.generateProjectToDirectory(
        targetDirectory = target.path,
        packageName = "com.example",
        projectName = "demo",
        copyInstructions = emptyMap(),
        copyLocalFileInstructions = copyLocalFileInstructions,
        writeFileInstructions = emptyMap(),
        firebaseAppInfo = firebaseAppInfo,
        fileSpecs = fileSpecs,
    )
}
