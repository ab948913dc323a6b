package io.zaltabex.platform.domain.auth.model.google

import io.zaltabex.json.jsonSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The OAuth client type of a web client in google-services.json. */
private const val WEB_CLIENT_TYPE = 3

/**
 * Finds the web OAuth client id of the Android app [packageName] in a google-services.json text.
 * It is given as JSON text, quotes included, so it can stand in place of a string literal; null
 * when the app or its web client is missing.
 */
fun extractClientIdFromGoogleServicesJson(googleServicesJson: String, packageName: String): String? {
    val clients = jsonSerializer.parseToJsonElement(googleServicesJson).jsonObject["client"]?.jsonArray
        ?: return null
    val client = clients.map { it.jsonObject }.firstOrNull {
        val androidClientInfo = it["client_info"]?.jsonObject?.get("android_client_info") as? JsonObject
        androidClientInfo?.get("package_name")?.jsonPrimitive?.content == packageName
    } ?: return null
    return client["oauth_client"]?.jsonArray
        ?.map { it.jsonObject }
        ?.firstOrNull { it["client_type"]?.jsonPrimitive?.content == WEB_CLIENT_TYPE.toString() }
        ?.get("client_id")
        ?.toString()
}
