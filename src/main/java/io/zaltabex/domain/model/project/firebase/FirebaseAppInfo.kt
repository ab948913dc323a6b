package io.zaltabex.domain.model.project.firebase

/**
 * The Firebase apps of a project; a platform without one is left out of the Firebase setup.
 */
data class FirebaseAppInfo(
    val androidApp: FirebaseAndroidApp? = null,
    val iOSApp: FirebaseIosApp? = null,
    val webApp: FirebaseWebApp? = null,
)

/** [config] is the text of google-services.json. */
data class FirebaseAndroidApp(val config: String)

/** [config] is the text of GoogleService-Info.plist. */
data class FirebaseIosApp(val config: String)

/** [config] is the web app's Firebase config as a JSON object. */
data class FirebaseWebApp(val config: String)
