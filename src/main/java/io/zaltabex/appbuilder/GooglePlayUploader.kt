package io.zaltabex.appbuilder

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import io.zaltabex.json.jsonSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Uploads a release bundle to Google Play through one edit of the Android Publisher v3 API,
 * authenticated as a service account.
 */
object GooglePlayUploader {
    /** The Android Publisher API's base URL. */
    var apiBaseUrl: String = "https://androidpublisher.googleapis.com"

    private const val SCOPE = "https://www.googleapis.com/auth/androidpublisher"

    suspend fun upload(
        aabFile: File,
        serviceAccountJson: String,
        applicationId: String,
        track: String,
        versionCode: Int,
        releaseNotes: String,
        onLog: (String) -> Unit,
    ) {
        HttpClient(CIO).use { client ->
            onLog("Authenticating with Google Play…")
            val accessToken = fetchAccessToken(client, serviceAccountJson)
            val edits = "$apiBaseUrl/androidpublisher/v3/applications/$applicationId/edits"

            onLog("Creating edit…")
            val editId = client.post(edits) { bearerAuth(accessToken) }.json()["id"]!!.jsonPrimitive.content

            onLog("Uploading ${aabFile.name}…")
            val bundle = client.post("$apiBaseUrl/upload/androidpublisher/v3/applications/$applicationId/edits/$editId/bundles") {
                bearerAuth(accessToken)
                parameter("uploadType", "media")
                setBody(AabFileContent(aabFile))
            }.json()
            onLog("Bundle uploaded: versionCode ${bundle["versionCode"]}, sha256 ${bundle["sha256"]}")

            onLog("Assigning versionCode $versionCode to track '$track'…")
            val trackRelease = buildJsonObject {
                put("track", track)
                putJsonArray("releases") {
                    addJsonObject {
                        putJsonArray("versionCodes") { add(versionCode.toString()) }
                        put("status", "completed")
                        if (releaseNotes.isNotBlank()) {
                            putJsonArray("releaseNotes") {
                                addJsonObject {
                                    put("language", "en-US")
                                    put("text", releaseNotes)
                                }
                            }
                        }
                    }
                }
            }
            client.put("$edits/$editId/tracks/$track") {
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(trackRelease.toString())
            }.json()

            onLog("Committing edit…")
            client.post("$edits/$editId:commit") { bearerAuth(accessToken) }.json()
            onLog("Release of versionCode $versionCode committed to track '$track'.")
        }
    }

    /**
     * Trades an RS256 JWT, signed with the service account's private key, for an access token at
     * the account's token_uri.
     */
    private suspend fun fetchAccessToken(client: HttpClient, serviceAccountJson: String): String {
        val account = jsonSerializer.parseToJsonElement(serviceAccountJson).jsonObject
        val tokenUri = account["token_uri"]!!.jsonPrimitive.content
        val now = System.currentTimeMillis() / 1000
        val header = """{"alg":"RS256","typ":"JWT"}"""
        val claims = buildJsonObject {
            put("iss", account["client_email"]!!.jsonPrimitive.content)
            put("scope", SCOPE)
            put("aud", tokenUri)
            put("iat", now)
            put("exp", now + 3600)
        }.toString()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString(header.toByteArray()) + "." + encoder.encodeToString(claims.toByteArray())

        val pem = account["private_key"]!!.jsonPrimitive.content
            .replace(Regex("-----(BEGIN|END) PRIVATE KEY-----"), "")
        val privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey)
            update(unsigned.toByteArray())
            sign()
        }
        val jwt = unsigned + "." + encoder.encodeToString(signature)

        val response = client.submitForm(
            tokenUri,
            parameters {
                append("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer")
                append("assertion", jwt)
            },
        )
        return response.json()["access_token"]!!.jsonPrimitive.content
    }

    private suspend fun HttpResponse.json(): JsonObject {
        val text = bodyAsText()
        check(status.isSuccess()) { "Google Play request ${call.request.url} failed (${status.value}): $text" }
        return jsonSerializer.parseToJsonElement(text).jsonObject
    }
}
