package io.zaltabex.platform.ui.statusbar

sealed interface StatusBarUiState {
    data class Loading(val hint: String) : StatusBarUiState
    data class Success(val hint: String) : StatusBarUiState
}
