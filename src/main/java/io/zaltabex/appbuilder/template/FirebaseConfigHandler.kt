/*
 * Writes Firebase settings into an unpacked app template, handling Android, iOS and then web plus
 * desktop, each independently. Each target with an app config gets its platform config file
 * written and quoted placeholder tokens in template sources replaced with values from that config.
 * Missing Android or web configs leave their files untouched, while a missing iOS config strips
 * the Info.plist placeholder. Source files are edited only if they exist, but the two platform
 * config files are written whenever their config is present.
 */
package io.zaltabex.appbuilder.template

import io.zaltabex.appbuilder.PlistUtil
import io.zaltabex.domain.model.project.firebase.FirebaseAppInfo
import io.zaltabex.json.jsonSerializer
import io.zaltabex.platform.domain.auth.model.google.extractClientIdFromGoogleServicesJson

import java.io.File

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class FirebaseConfigHandler {

    fun handle(
        packageName: String,
        projectName: String,
        firebaseAppInfo: FirebaseAppInfo,
        googleServicesJson: File,
        googleServiceInfoPlist: File,
        appTemplateDir: File,
    ) {
        handleAndroid(
            packageName = packageName,
            projectName = projectName,
            firebaseAppInfo = firebaseAppInfo,
            googleServicesJson = googleServicesJson,
            appTemplateDir = appTemplateDir,
        )
        handleIos(
            firebaseAppInfo = firebaseAppInfo,
            googleServiceInfoPlist = googleServiceInfoPlist,
            appTemplateDir = appTemplateDir,
        )
        handleWeb(
            firebaseAppInfo = firebaseAppInfo,
            appTemplateDir = appTemplateDir,
        )
    }

    private fun handleAndroid(
        packageName: String,
        projectName: String,
        firebaseAppInfo: FirebaseAppInfo,
        googleServicesJson: File,
        appTemplateDir: File,
    ) {
        firebaseAppInfo.androidApp?.let { firebaseAndroidApp ->
            googleServicesJson.writeText(firebaseAndroidApp.config)

            // The client ID is read from the config string, and the package is joined as, for
            // example, "com.example" and "notes" into "com.example.notes".
            val oauthClientId = extractClientIdFromGoogleServicesJson(
                googleServicesJson = firebaseAndroidApp.config,
                packageName = "$packageName.$projectName",
            )

            val targetFile =
                appTemplateDir.resolve("composeApp").resolve("src/commonMain/kotlin/io/zaltabex/AppInitializer.kt")
            if (targetFile.exists()) {
                // The quoted token is replaced by the returned value verbatim, or by an empty
                // Kotlin string literal when no client ID was found.
                targetFile.writeText(targetFile.readText().replace("\"OAUTH_CLIENT_ID\"", oauthClientId ?: "\"\""))
            }
        }
    }

    private fun handleIos(firebaseAppInfo: FirebaseAppInfo, googleServiceInfoPlist: File, appTemplateDir: File) {
        val targetFile = appTemplateDir.resolve("iosApp").resolve("iosApp").resolve("Info.plist")
        // The placeholder matches only if Info.plist contains exactly this text, with no
        // whitespace between the tags.
        val firebasePlaceholderInPlist = "<key>firebasePlaceholder</key><string>firebasePlaceholder</string>"
        val firebaseIosApp = firebaseAppInfo.iOSApp
        if (firebaseIosApp != null) {
            googleServiceInfoPlist.writeText(firebaseIosApp.config)

            // A key absent from the map is interpolated as the text null.
            val configMap = PlistUtil.parsePlistToMap(firebaseIosApp.config)
            val firebaseInPlist = """
    <key>GIDClientID</key>
    <string>${configMap["CLIENT_ID"]}</string>
    <key>CFBundleURLTypes</key>
    <array>
      <dict>
        <key>CFBundleURLSchemes</key>
        <array>
          <string>${configMap["REVERSED_CLIENT_ID"]}</string>
        </array>
      </dict>
    </array>"""

            if (targetFile.exists()) {
                val content = targetFile.readText()
                val newContent = content.replace(firebasePlaceholderInPlist, firebaseInPlist)
                targetFile.writeText(newContent)
            }
        } else {
            // With no iOS app, the placeholder is removed so Info.plist carries no leftover key.
            if (targetFile.exists()) {
                val content = targetFile.readText()
                val newContent = content.replace(firebasePlaceholderInPlist, "")
                targetFile.writeText(newContent)
            }
        }
    }

    private fun handleWeb(firebaseAppInfo: FirebaseAppInfo, appTemplateDir: File) {
        firebaseAppInfo.webApp?.let {
            // Throws if the config is not valid JSON or is not a JSON object.
            val jsonConfig = jsonSerializer.parseToJsonElement(it.config) as JsonObject

            // Web
            injectIntoFile(
                map = jsonConfig,
                file = appTemplateDir.resolve("composeApp/src/jsMain/kotlin/io/zaltabex/platform/AuthInitializer.js.kt")
            )
            // Desktop auth reuses the web app's values.
            injectIntoFile(
                map = jsonConfig,
                file = appTemplateDir.resolve("composeApp/src/desktopMain/kotlin/io/zaltabex/platform/AuthInitializer.desktop.kt")
            )

            // Desktop
            val desktopMain = appTemplateDir.resolve("composeApp/src/desktopMain/kotlin/Main.kt")
            if (desktopMain.exists()) {
                // A JSON string element prints with its quotes, so the quoted token becomes a
                // quoted literal such as "my-proj".
                desktopMain.writeText(
                    desktopMain.readText()
                        .replace("\"FIREBASE_PROJECT_ID\"", "${jsonConfig["projectId"]}")
                )
            }
        }
    }

    /**
     * With apiKey "abc", the token "API_KEY" in quotes is replaced by "abc" in quotes; absent keys
     * become the bare text null.
     */
    private fun injectIntoFile(map: Map<String, JsonElement>, file: File) {
        if (!file.exists()) return

        file.writeText(
            file.readText()
                .replace("\"WEB_APPLICATION_ID\"", "${map["appId"]}")
                .replace("\"API_KEY\"", "${map["apiKey"]}")
                .replace("\"AUTH_DOMAIN\"", "${map["authDomain"]}")
                .replace("\"PROJECT_ID\"", "${map["projectId"]}")
                .replace("\"STORAGE_BUCKET\"", "${map["storageBucket"]}")
        )
    }
}
