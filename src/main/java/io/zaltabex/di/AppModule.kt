package io.zaltabex.di

import org.koin.core.module.Module

interface AppModule {
    val modules: List<Module>
}
