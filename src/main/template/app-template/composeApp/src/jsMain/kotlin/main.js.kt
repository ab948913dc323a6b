import kotlinx.browser.document

fun main() {
    document.title = "projectName"
}
