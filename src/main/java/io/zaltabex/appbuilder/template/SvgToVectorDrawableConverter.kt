package io.zaltabex.appbuilder.template

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * SVG 아이콘을 Android VectorDrawable XML로 변환한다.
 *
 * `<title>`·`<desc>`와 `transform` 없는 래퍼 `<g>`만 무시하고, `transform`이 걸린 `<g>`나
 * 그 외의 태그, 또는 필수 속성이 빠졌거나 지원하지 않는 색을 가진 `<path>`를 만나면
 * 변환 전체를 포기하고 null을 반환한다. 일부 path만 조용히 그려 아이콘이 틀어지는 것을 막기 위함이다.
 */
object SvgToVectorDrawableConverter {

    /**
     * Parse and I/O failures also yield null, so callers cannot tell a malformed file from an
     * unsupported one.
     */
    fun convert(svgFile: File): String? =
        try { convertOrNull(svgFile) } catch (e: Exception) { null }

    private fun convertOrNull(svgFile: File): String? {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = false
        // 외부 엔티티와 외부 DTD를 읽지 않는다(지원하지 않는 파서에서는 건너뛴다)
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        val svg = factory.newDocumentBuilder().parse(svgFile).documentElement
        if (svg.tagName != "svg") return null

        val (viewportWidth, viewportHeight) = parseViewport(svg) ?: return null
        // Without a usable width, the viewport size is used: viewBox "0 0 24 24" gives
        // android:width="24.0dp".
        val width = svg.getAttribute("width").toPxOrNull() ?: viewportWidth
        val height = svg.getAttribute("height").toPxOrNull() ?: viewportHeight

        val paths = mutableListOf<Element>()
        if (!collectPathElements(svg, paths)) return null
        // A document holding only groups, titles or descriptions yields null rather than an empty
        // vector.
        if (paths.isEmpty()) return null

        // map is inline, so this return exits convertOrNull: one unrenderable path discards the
        // whole icon.
        val pathXmls = paths.map { renderPath(it) ?: return null }

        return buildString {
            appendLine("""<vector xmlns:android="http://schemas.android.com/apk/res/android"""")
            appendLine("""    android:width="${width}dp"""")
            appendLine("""    android:height="${height}dp"""")
            appendLine("""    android:viewportWidth="$viewportWidth"""")
            appendLine("""    android:viewportHeight="$viewportHeight">""")
            pathXmls.forEach { appendLine(it) }
            append("</vector>")
        }
    }

    // <path>를 순서대로 모은다. <desc>/<title>은 무시하고 transform 없는 <g>는 재귀한다.
    // transform이 걸린 <g>나 그 외 태그를 만나면 false를 반환한다.
    private fun collectPathElements(node: Element, out: MutableList<Element>): Boolean {
        val children = node.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i) as? Element ?: continue
            when (child.tagName) {
                "path" -> out.add(child)
                "g" -> {
                    if (child.hasAttribute("transform")) return false
                    if (!collectPathElements(child, out)) return false
                }
                "desc", "title" -> Unit // 시각적 무영향, 버린다
                else -> return false
            }
        }
        return true
    }

    private fun renderPath(path: Element): String? {
        val pathData = path.getAttribute("d")
        if (pathData.isEmpty()) return null

        // clip-rule is only a fallback when fill-rule is absent; any value except "evenodd" keeps
        // the VectorDrawable default fill type.
        val rule = path.inherited("fill-rule").ifEmpty { path.inherited("clip-rule") }
        val fillType = if (rule == "evenodd") """ android:fillType="evenOdd"""" else ""

        val fill = path.inherited("fill")
        if (fill == "none") {
            // fill="none"이면 stroke 색과 두께로 그린다. stroke도 없으면 변환하지 않는다.
            val stroke = path.inherited("stroke")
            if (stroke.isEmpty() || stroke == "none") return null
            val strokeColor = colorToAndroidHex(stroke) ?: return null
            // Defaults to 1 as in SVG; a "px" suffix is dropped, any other unit gives up the icon.
            val strokeWidth = path.inherited("stroke-width").ifEmpty { "1" }.toPxOrNull() ?: return null
            val strokeAlpha = path.alphaAttribute("stroke")
            return """    <path$fillType
        android:strokeColor="$strokeColor"$strokeAlpha
        android:strokeWidth="$strokeWidth"
        android:pathData="$pathData" />"""
        }

        // fill이 비어 있으면 SVG 기본값인 검은색으로 그린다. VectorDrawable은 fillColor가
        // 없으면 투명하게 그려 아이콘이 사라지기 때문이다.
        val fillColor = if (fill.isEmpty()) "#FF000000" else colorToAndroidHex(fill) ?: return null
        val fillAlpha = path.alphaAttribute("fill")

        return """    <path$fillType
        android:fillColor="$fillColor"$fillAlpha
        android:pathData="$pathData" />"""
    }

    // black/white 이름과 #RGB/#RRGGBB 형식만 지원한다. 그 외에는 null을 반환해
    // 잘못된 색을 내는 대신 변환 전체가 실패하게 한다.
    private fun colorToAndroidHex(color: String): String? = when {
        color.equals("black", ignoreCase = true) -> "#FF000000"
        color.equals("white", ignoreCase = true) -> "#FFFFFFFF"
        color.startsWith("#") -> when (color.length) {
            // Each digit is doubled and an opaque alpha is prepended: "#f0a" becomes "#FFff00aa".
            4 -> "#FF" + color.drop(1).map { "$it$it" }.joinToString("")
            7 -> "#FF" + color.drop(1)
            else -> null
        }
        else -> null
    }

    private fun parseViewport(svg: Element): Pair<Double, Double>? {
        val viewBox = svg.getAttribute("viewBox")
        if (viewBox.isNotEmpty()) {
            // Commas or whitespace separate the values; min-x and min-y are not used.
            val parts = viewBox.trim().split(Regex("[\\s,]+"))
            if (parts.size == 4) {
                val w = parts[2].toDoubleOrNull()
                val h = parts[3].toDoubleOrNull()
                if (w != null && h != null) return w to h
            }
        }
        val w = svg.getAttribute("width").toPxOrNull()
        val h = svg.getAttribute("height").toPxOrNull()
        return if (w != null && h != null) w to h else null
    }

    /**
     * Only a "px" suffix is stripped, so "24pt" or "100%" give null and trigger the fallback.
     */
    private fun String.toPxOrNull(): Double? = removeSuffix("px").toDoubleOrNull()

    // fill-opacity or stroke-opacity wins over opacity; a non-numeric value omits fillAlpha or
    // strokeAlpha instead of failing.
    private fun Element.alphaAttribute(paint: String): String =
        inherited("$paint-opacity")
            .ifEmpty { getAttribute("opacity") }
            .toDoubleOrNull()
            ?.let { """ android:${paint}Alpha="$it"""" }
            .orEmpty()

    // fill, stroke and the other presentation attributes read here are inherited from the
    // enclosing <g> and <svg> elements, as in SVG; the nearest one that sets it wins.
    private fun Element.inherited(name: String): String =
        generateSequence(this) { it.parentNode as? Element }
            .map { it.getAttribute(name) }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
}
