package io.zaltabex.platform.device

sealed interface Device {
    data class IosSimulator(val id: String, val name: String) : Device
}
