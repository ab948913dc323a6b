package io.zaltabex.platform

/** The Firebase web app's options. */
object AuthInitializer {
    val applicationId: String = "WEB_APPLICATION_ID"
    val apiKey: String = "API_KEY"
    val authDomain: String = "AUTH_DOMAIN"
    val projectId: String = "PROJECT_ID"
    val storageBucket: String = "STORAGE_BUCKET"
}
