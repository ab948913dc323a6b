import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

val firebaseProjectId: String = "FIREBASE_PROJECT_ID"

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "projectName") {}
}
