/*
 * Turns source text into a MesonTree. Go, Starlark and Swift go through tree-sitter grammars, with
 * Starlark using Python's, while Meson, Ninja and Make use their own parsers. Tree-sitter byte
 * offsets are mapped to UTF-16 character offsets.
 */
package app.buildgraph

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterSwift

/** Parses a build or source file of the named language into a [MesonTree]. */
object StarlarkSource {
    fun parse(language: String, text: String): MesonTree = when (language) {
        "go" -> treeSitter(TreeSitterGo(), text)
        // Starlark is a subset of Python's syntax.
        "starlark" -> treeSitter(TreeSitterPython(), text)
        "swift" -> treeSitter(TreeSitterSwift(), text)
        "meson" -> MesonSyntax.parse(text)
        "ninja" -> NinjaSyntax.parse(text)
        "make" -> MakeSyntax.parse(text)
        else -> throw IllegalArgumentException("No parser for $language")
    }

    private fun treeSitter(language: TSLanguage, text: String): MesonTree {
        val parser = TSParser()
        parser.setLanguage(language)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Tree-sitter counts UTF-8 bytes; the tree counts characters.
        val charAt = IntArray(bytes.size + 1)
        var chars = 0
        for (i in bytes.indices) {
            charAt[i] = chars
            // Continuation bytes (10xxxxxx) add nothing, and a four-byte lead (11110xxx) adds 2,
            // since it is a surrogate pair. For "é€𝄞", the leads at bytes 0, 2 and 5 map to
            // offsets 0, 1 and 2.
            if (bytes[i].toInt() and 0xC0 != 0x80) chars += if (bytes[i].toInt() and 0xF8 == 0xF0) 2 else 1
        }
        charAt[bytes.size] = text.length
        // Each child keeps the field name it holds in its parent, and the 0-based row becomes a
        // 1-based line.
        fun convert(node: TSNode, field: String?): MesonNode = MesonNode(
            node.type,
            charAt[node.startByte],
            charAt[node.endByte],
            node.startPoint.row + 1,
            (0 until node.childCount).map { convert(node.getChild(it), node.getFieldNameForChild(it)) },
            field,
        )
        return MesonTree(text, convert(parser.parseString(null, text).rootNode, null))
    }
}
