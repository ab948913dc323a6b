package io.zaltabex.domain.model.settings

/**
 * A path the user set, such as the local Java home; blank means not set.
 */
data class PathSetting(val value: String = "") {
    fun path(): String? = value.ifBlank { null }
}
