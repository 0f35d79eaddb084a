package app.buildgraph

import tools.jackson.core.JsonParser
import tools.jackson.core.JsonToken
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

/** Lines of keys and values in JSON text, read with Jackson's streaming parser. */
object JsonKeys {
    private val mapper: JsonMapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    /** The line of the key at [keyPath], property names from the top object down; null when it's not there. */
    fun resolve(text: String, keyPath: List<String>): Int? {
        var line: Int? = null
        walk(text, keyPath, { if (line == null) line = it }, { _, _ -> })
        return line
    }

    /** The line and text of every string value at [keyPath], arrays along the way walked through. */
    fun keysIn(text: String, keyPath: List<String>): List<Pair<Int, String>> {
        val values = mutableListOf<Pair<Int, String>>()
        walk(text, keyPath, {}) { line, value -> values += line to value }
        return values
    }

    // Text that is no JSON stops the walk, keeping what was found before it.
    private fun walk(text: String, keyPath: List<String>, onKey: (Int) -> Unit, onValue: (Int, String) -> Unit) {
        runCatching {
            mapper.createParser(text).use { parser ->
                fun value(depth: Int) {
                    when (parser.currentToken()) {
                        JsonToken.START_OBJECT -> while (parser.nextToken() == JsonToken.PROPERTY_NAME) {
                            val matched = depth < keyPath.size && parser.currentName() == keyPath[depth]
                            if (matched && depth == keyPath.lastIndex) onKey(parser.line())
                            parser.nextToken()
                            if (matched) value(depth + 1) else parser.skipChildren()
                        }
                        JsonToken.START_ARRAY -> while (parser.nextToken().let { it != null && it != JsonToken.END_ARRAY }) value(depth)
                        JsonToken.VALUE_STRING -> if (depth == keyPath.size) onValue(parser.line(), parser.string)
                        else -> Unit
                    }
                }
                parser.nextToken()
                value(0)
            }
        }
    }

    private fun JsonParser.line(): Int = currentTokenLocation().lineNr
}
