package app.buildgraph

import com.altatix.sourceparser.bazel.BuildRule
import com.altatix.sourceparser.bazel.StarlarkString

/** Reads the rules a Starlark build file (BUILD, BUCK) declares. */
object StarlarkParser {

    /**
     * Each top-level call with a string `name` attribute, in file order. A call without one, such
     * as `load(...)` or `package(...)`, declares no rule.
     */
    fun parse(tree: MesonTree): List<BuildRule> = calls(tree).mapNotNull { (kind, labels) ->
        val name = labels["name"]?.singleOrNull()?.text ?: return@mapNotNull null
        BuildRule(kind, name, labels)
    }

    /**
     * The top-level calls of [tree]: the called name (`native.cc_library` as written) and the
     * string and string-list keyword arguments. Any other value (a variable, `select(...)`, `+`)
     * is left out, as are the items of a list that are not strings.
     */
    fun calls(tree: MesonTree): List<Pair<String, Map<String, List<StarlarkString>>>> =
        tree.root().children().filter { it.kind == "expression_statement" }.mapNotNull { statement ->
            val call = statement.children().singleOrNull()?.takeIf { it.kind == "call" } ?: return@mapNotNull null
            val function = call.child("function") ?: return@mapNotNull null
            val arguments = call.child("arguments")?.children().orEmpty().filter { it.kind == "keyword_argument" }
            val labels = LinkedHashMap<String, List<StarlarkString>>()
            for (argument in arguments) {
                val value = argument.child("value") ?: continue
                val strings = when (value.kind) {
                    "string" -> listOfNotNull(string(tree, value))
                    "list" -> value.children().filter { it.kind == "string" }.mapNotNull { string(tree, it) }
                    else -> null
                } ?: continue
                labels[tree.text(argument.child("name") ?: continue)] = strings
            }
            tree.text(function) to labels
        }

    /** The value of a plain string literal; null for an f-string with interpolations. */
    private fun string(tree: MesonTree, node: MesonNode): StarlarkString? {
        val parts = node.children()
        if (parts.any { it.kind == "interpolation" }) return null
        val start = parts.firstOrNull { it.kind == "string_start" } ?: return null
        val end = parts.lastOrNull { it.kind == "string_end" } ?: return null
        val whole = tree.text(node)
        return StarlarkString(whole.substring(start.end - node.start, end.start - node.start), node.line)
    }
}
