/*
 * Parses property-list XML into a flat map of the top-level dictionary's entries, with every value
 * kept as text. The parser is set to skip external entities and DTD loading, and then the first
 * dict element's direct children are walked, pairing each key with the value that follows it.
 */
package io.zaltabex.appbuilder

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

object PlistUtil {
    @Suppress("LoopWithTooManyJumpStatements", "CyclomaticComplexMethod")
    fun parsePlistToMap(plistContent: String): Map<String, String> {
        val resultMap = mutableMapOf<String, String>()

        val factory = DocumentBuilderFactory.newInstance()
        // Plists carry a DOCTYPE, so only external entities and DTD loading are turned off
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val builder = factory.newDocumentBuilder()
        val inputStream = plistContent.toByteArray().inputStream()
        val document = builder.parse(inputStream)

        document.documentElement.normalize()

        // Find the outermost 'dict' element.
        val rootDict = document.getElementsByTagName("dict").let {
            // Matches come back in document order, so item 0 is the outermost dict; with no dict,
            // the result is an empty map.
            if (it.length > 0) it.item(0) else null
        }

        rootDict?.let { dict ->
            val children = dict.childNodes
            var currentKey: String? = null

            // Iterate through the children of the root dict to extract keys and values
            for (i in 0 until children.length) {
                val node = children.item(i)

                // Whitespace text nodes are ignored. A key whose value is a nested dict or array
                // is dropped once the next key replaces it, and a repeated key keeps its last
                // value.
                when (node.nodeName) {
                    "key" -> currentKey = node.textContent
                    "string", "real", "integer" -> {
                        currentKey?.let {
                            resultMap[it] = node.textContent
                            currentKey = null
                        }
                    }
                    "false", "true" -> {
                        currentKey?.let {
                            // Booleans are empty elements, so their tag name is stored; for
                            // example, <true/> gives "true".
                            resultMap[it] = node.nodeName
                            currentKey = null
                        }
                    }
                }
            }
        }

        return resultMap
    }
}
