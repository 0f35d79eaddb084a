package com.altatix.projectmodel.swift

import app.buildgraph.MesonNode
import app.buildgraph.MesonTree
import app.buildgraph.StarlarkSource

/**
 * The name and targets of a Tuist `Project.swift`, read from its `Project(...)` call without
 * running the manifest. Only literal values are read.
 */
class TuistProject(val name: String, val targets: List<Target>) {
    /** A target such as `.target(name: "App", product: .app)`; [product] is the product's case name. */
    class Target(val name: String, val product: String?, val dependencies: List<TuistDependency>)

    companion object {
        fun parse(text: String): TuistProject {
            val tree = StarlarkSource.parse("swift", text)
            val project = SwiftCall.find(tree, "Project") ?: throw IllegalArgumentException("No Project(...) call")
            val name = project.string("name") ?: throw IllegalArgumentException("Project(...) has no literal name")
            // `.target(...)`, `Target(...)` and `Target.target(...)` all declare a target.
            val targets = project.elements("targets").mapNotNull { element ->
                val call = SwiftCall.of(tree, element) ?: return@mapNotNull null
                Target(
                    call.string("name") ?: return@mapNotNull null,
                    call.argument("product")?.let { SwiftCall.member(tree, it) },
                    call.elements("dependencies").mapNotNull { dependency(tree, it) },
                )
            }
            return TuistProject(name, targets)
        }

        /**
         * `.target(name:)`, `.project(target:path:)`, `.external(name:)`, `.package(product:)` and
         * the like; one without a literal name, target, product or path is left out.
         */
        private fun dependency(tree: MesonTree, element: MesonNode): TuistDependency? {
            val call = SwiftCall.of(tree, element) ?: return null
            val name = call.string("name") ?: call.string("target") ?: call.string("product")
                ?: call.string("path") ?: return null
            // The path is a string relative to the manifest, or a call: `.relativeToRoot("x")` is
            // relative to the project root, `.relativeToManifest("x")` to the manifest.
            val pathArg = call.argument("path")
            val pathCall = pathArg?.let { SwiftCall.of(tree, it) }
            val path = pathArg?.let { SwiftCall.string(tree, it) } ?: pathCall?.string("")
            return TuistDependency(call.name, name, element.line, path, pathCall?.name == "relativeToRoot")
        }
    }
}
