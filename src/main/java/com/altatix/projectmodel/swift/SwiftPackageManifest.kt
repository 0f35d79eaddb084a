package com.altatix.projectmodel.swift

import app.buildgraph.MesonNode
import app.buildgraph.MesonTree
import app.buildgraph.StarlarkSource

/**
 * The name and targets of a `Package.swift`, read from its `Package(...)` call without running
 * the manifest. Only literal values are read: a target whose name is built at run time is left out.
 */
class SwiftPackageManifest(val name: String?, val targets: List<Target>) {
    /** A target such as `.target(name: "Core")`; [kind] is the called name (`target`, `testTarget`, ...). */
    class Target(val name: String, val kind: String, val dependencies: List<Dependency>)

    /**
     * A target dependency: `"Core"`, `.target(name:)` and `.byName(name:)` have no [packageName];
     * `.product(name:package:)` has the package, or the product's own name when the package is left out.
     */
    class Dependency(val name: String, val packageName: String?, val line: Int)

    companion object {
        fun parse(text: String): SwiftPackageManifest {
            val tree = StarlarkSource.parse("swift", text)
            val pkg = SwiftCall.find(tree, "Package") ?: throw IllegalArgumentException("No Package(...) call")
            val targets = pkg.elements("targets").mapNotNull { element ->
                val call = SwiftCall.of(tree, element) ?: return@mapNotNull null
                val name = call.string("name") ?: return@mapNotNull null
                Target(name, call.name, call.elements("dependencies").mapNotNull { dependency(tree, it) })
            }
            return SwiftPackageManifest(pkg.string("name"), targets)
        }

        private fun dependency(tree: MesonTree, element: MesonNode): Dependency? {
            SwiftCall.string(tree, element)?.let { return Dependency(it, null, element.line) }
            val call = SwiftCall.of(tree, element) ?: return null
            val name = call.string("name") ?: return null
            return when (call.name) {
                "target", "byName" -> Dependency(name, null, element.line)
                "product" -> Dependency(name, call.string("package") ?: name, element.line)
                else -> null
            }
        }
    }
}

/**
 * A call in a Swift manifest — `Package(...)`, `.target(...)` or `Target.target(...)` — with
 * [name] the called name.
 */
internal class SwiftCall private constructor(private val tree: MesonTree, val node: MesonNode, val name: String) {
    /** The value of the argument labelled [label]; "" is the first unlabelled one. */
    fun argument(label: String): MesonNode? = node.children()
        .firstOrNull { it.kind == "call_suffix" }?.children()
        ?.firstOrNull { it.kind == "value_arguments" }?.children()
        ?.firstOrNull { it.kind == "value_argument" && (it.child("name")?.let(tree::text) ?: "") == label }
        ?.child("value")

    fun string(label: String): String? = argument(label)?.let { string(tree, it) }

    /** The elements of the array literal labelled [label]; none when it is not an array literal. */
    fun elements(label: String): List<MesonNode> =
        argument(label)?.takeIf { it.kind == "array_literal" }?.children()?.filter { it.field == "element" } ?: emptyList()

    companion object {
        /** The first call of the plain name [name] (not `.name(...)`), outermost first. */
        fun find(tree: MesonTree, name: String): SwiftCall? = tree.root().all()
            .filter { it.kind == "call_expression" && it.children().firstOrNull()?.kind == "simple_identifier" }
            .mapNotNull { of(tree, it) }
            .firstOrNull { it.name == name }

        fun of(tree: MesonTree, node: MesonNode): SwiftCall? {
            if (node.kind != "call_expression") return null
            return member(tree, node.children().first())?.let { SwiftCall(tree, node, it) }
        }

        /** The member a name or case refers to: `app` in `.app` and in `Product.app`, `Project` in `Project`. */
        fun member(tree: MesonTree, node: MesonNode): String? = when (node.kind) {
            "simple_identifier" -> node
            "prefix_expression" -> node.child("target")
            "navigation_expression" -> node.child("suffix")?.child("suffix")
            else -> null
        }?.takeIf { it.kind == "simple_identifier" }?.let(tree::text)

        /** A string literal without interpolation or escapes, else null. */
        fun string(tree: MesonTree, node: MesonNode): String? {
            if (node.kind != "line_string_literal") return null
            val parts = node.children().filter { it.kind != "\"" }
            if (parts.any { it.kind != "line_str_text" }) return null
            return parts.joinToString("") { tree.text(it) }
        }
    }
}
