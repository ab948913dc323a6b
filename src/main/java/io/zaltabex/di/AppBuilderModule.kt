/*
 * Registers the app-builder services as Koin singletons, each built once on first request and then
 * shared by every caller that resolves it.
 */
package io.zaltabex.di

import io.zaltabex.appbuilder.code.CodeInjector
import io.zaltabex.appbuilder.template.AppTemplateManager
import io.zaltabex.appbuilder.template.FirebaseConfigHandler
import io.zaltabex.appbuilder.template.PlatformSettingsApplier
import org.koin.core.module.Module
import org.koin.dsl.module

object AppBuilderModule : AppModule {

    override val modules: List<Module> = listOf(
        module {
            single<PlatformSettingsApplier> { PlatformSettingsApplier() }
            single<FirebaseConfigHandler> { FirebaseConfigHandler() }
            single<AppTemplateManager> {
                // Koin resolves each get() by the constructor's parameter type, so a matching
                // definition must be in a loaded module or creation fails on first request.
                AppTemplateManager(
                    get(), get()
                )
            }
            single<CodeInjector> { CodeInjector() }
        }
    )
}
