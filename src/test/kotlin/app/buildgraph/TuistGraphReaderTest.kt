/*
 * Checks that Tuist project manifests are read as projects whose modules include the targets they
 * reach through `.project` dependencies in other Project.swift files. The first test builds a
 * two-project tree and asserts module keys, directories, edges and the one unresolved dependency.
 * The second test calls TuistProject.parse directly for the constructor, qualified product,
 * relative path and external forms. Line numbers count from the first line of each trimmed
 * manifest.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.projectmodel.swift.TuistProject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class TuistGraphReaderTest {
    @Test
    fun `reads targets, follows project dependencies and reports a missing target`() {
        val app = "Projects/App/Project.swift"
        // The tree holds an empty Tuist/Config.swift beside two manifests, and App's manifest
        // reaches Core's targets through both a manifest-relative path and a root-relative path.
        val root = tree(
            "Tuist/Config.swift" to "",
            app to """
                let project = Project(name: "App", targets: [
                    .target(name: "App", product: .app, dependencies: [
                        .target(name: "AppKit"),
                        .project(target: "Net", path: "../Core"),
                        .project(target: "Log", path: .relativeToRoot("Projects/Core")),
                        .target(name: "Gone"),
                    ]),
                    .target(name: "AppKit", product: .framework),
                    .target(name: "AppTests", product: .unitTests, dependencies: [.target(name: "App")]),
                ])
            """,
            "Projects/Core/Project.swift" to """
                let project = Project(name: "Core", targets: [.target(name: "Net"), .target(name: "Log")])
            """,
        )
        // Each manifest gives its own project, so the App project is picked by name.
        val project = read(TuistGraphReader(), root).single { it.name == "App" }
        // Targets from the other project follow the local ones and are keyed as project name and
        // target, so "Net" becomes "Core/Net".
        assertEquals(listOf("App", "AppKit", "AppTests", "Core/Net", "Core/Log"), project.modules.map { it.key })
        assertEquals(listOf("App"), project.modules.filter { it.application }.map { it.key })
        // Both `../Core` from Projects/App and `.relativeToRoot("Projects/Core")` resolve to the
        // same folder, and it is given relative to the tree root.
        assertEquals("Projects/Core", project.modules.single { it.key == "Core/Log" }.dir)
        assertEquals(
            listOf(
                EdgeRead("App", "AppKit", "target", "main", false, app, 3),
                EdgeRead("App", "Core/Net", "project", "main", false, app, 4),
                EdgeRead("App", "Core/Log", "project", "main", false, app, 5),
                EdgeRead("AppTests", "App", "target", "test", false, app, 9),
            ),
            project.edges,
        )
        assertEquals(listOf(6), project.unread.map { it.line })
    }

    @Test
    fun `reads product and path forms and other dependency kinds`() {
        // Covers the `Target(...)` constructor and the `Product.commandLineTool` qualified form,
        // of which only the case name is kept.
        val target = TuistProject.parse(
            """
            let project = Project(name: "P", targets: [
                Target(name: "T", product: Product.commandLineTool, dependencies: [
                    .project(target: "X", path: .relativeToManifest("../X")),
                    .external(name: "Lib"),
                    .xctest,
                ]),
            ])
            """.trimIndent(),
        ).targets.single()
        assertEquals("commandLineTool", target.product)
        // `.xctest` is dropped, so only the project and external dependencies remain, in source
        // order.
        val (project, external) = target.dependencies
        // `.relativeToManifest` keeps the raw path with fromRoot false.
        assertEquals(listOf("project", "X", "../X", false), listOf(project.kind, project.name, project.path, project.fromRoot))
        assertEquals("external" to "Lib", external.kind to external.name)
        assertEquals(2, target.dependencies.size)
        // Unlike a Swift package, a Tuist project with a non-literal name fails to parse.
        assertFailsWith<IllegalArgumentException> { TuistProject.parse("let project = Project(name: name)") }
    }
}
