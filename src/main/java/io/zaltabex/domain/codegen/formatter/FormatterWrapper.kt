package io.zaltabex.domain.codegen.formatter

import com.facebook.ktfmt.format.Formatter

object FormatterWrapper {
    /**
     * Formats generated Kotlin code in the Kotlin coding conventions' style. ktfmt parses plain
     * files and scripts alike, so [isScript] needs no option of its own; a parse error throws and
     * names [fileName].
     */
    @Suppress("UNUSED_PARAMETER")
    fun format(fileName: String, code: String, isScript: Boolean): String =
        try {
            Formatter.format(Formatter.KOTLINLANG_FORMAT, code)
        } catch (e: Exception) {
            throw IllegalArgumentException("Couldn't format $fileName: ${e.message}", e)
        }
}
