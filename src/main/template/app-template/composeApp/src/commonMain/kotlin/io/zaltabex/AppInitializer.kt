package io.zaltabex

object AppInitializer {
    /** The web OAuth client id of the Android app, for Google sign-in. */
    val googleWebClientId: String = "OAUTH_CLIENT_ID"
}
