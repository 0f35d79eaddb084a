/*
 * Checks that a Swift package manifest, written into a temporary tree, is read as one project and
 * that the manifest parser keeps only literal names. The first test reads the whole tree and
 * asserts the project name, which target counts as an application, and the edges between local
 * targets. The second test calls SwiftPackageManifest.parse directly to show which target and
 * dependency forms it accepts and what it skips. Edge line numbers count from the first line of
 * the manifest after tree trims its indent.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.projectmodel.swift.SwiftPackageManifest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SwiftGraphReaderTest {
    @Test
    fun `reads a package's targets and the edges between them`() {
        val root = tree(
            "Package.swift" to """
                let package = Package(
                    name: "Shop",
                    targets: [
                        .executableTarget(name: "App", dependencies: ["Core", .product(name: "Collections", package: "swift-collections")]),
                        .target(name: "Core", dependencies: [.target(name: "Model")]),
                        .target(name: "Model"),
                        .testTarget(name: "CoreTests", dependencies: ["Core"]),
                    ]
                )
            """,
        )
        // The App target's product dependency on swift-collections gives no edge, so only edges
        // between local targets are expected; the test target's edge has scope "test".
        val project = read(SwiftGraphReader(), root).single()
        assertEquals("Shop", project.name)
        assertEquals(listOf("App"), project.modules.filter { it.application }.map { it.key })
        // Lines trace through the trimmed manifest: `let package` is 1, App is 4, Core is 5 and
        // CoreTests is 7.
        assertEquals(
            listOf(
                EdgeRead("App", "Core", "dependencies", "main", false, "Package.swift", 4),
                EdgeRead("Core", "Model", "dependencies", "main", false, "Package.swift", 5),
                EdgeRead("CoreTests", "Core", "dependencies", "test", false, "Package.swift", 7),
            ),
            project.edges,
        )
    }

    @Test
    fun `reads the other dependency and target forms and skips what is not literal`() {
        // The qualified `Target.target` form still gives kind "target". Interpolated names and the
        // bare `sharedTarget` identifier are dropped, which leaves one target with two
        // dependencies.
        val manifest = SwiftPackageManifest.parse(
            """
            let package = Package(
                name: name,
                targets: [
                    Target.target(name: "A", dependencies: [.byName(name: "B"), .product(name: "P"), .target(name: "\(x)")]),
                    .target(name: "\(y)"),
                    sharedTarget,
                ]
            )
            """.trimIndent(),
        )
        // A name that is an identifier rather than a string literal reads as null here, not as a
        // failure.
        assertEquals(null, manifest.name)
        val target = manifest.targets.single()
        assertEquals("target", target.kind)
        // `.byName` has no package, while `.product(name: "P")` without a package argument takes
        // its own name as the package.
        assertEquals(listOf("B" to null, "P" to "P"), target.dependencies.map { it.name to it.packageName })
        // Text with no `Package(` call is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { SwiftPackageManifest.parse("let x = 1") }
    }
}
