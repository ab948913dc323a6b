package io.zaltabex.json

import kotlinx.serialization.json.Json

val jsonSerializer = Json { ignoreUnknownKeys = true }
