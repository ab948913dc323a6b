package io.zaltabex.logger

import co.touchlab.kermit.Logger

object DBLogger {
    private val logger = Logger.withTag("ZaltaBex")

    fun v(msg: String) = logger.v(msg)

    fun w(msg: String) = logger.w(msg)

    fun e(msg: String, throwable: Throwable) = logger.e(msg, throwable)
}
