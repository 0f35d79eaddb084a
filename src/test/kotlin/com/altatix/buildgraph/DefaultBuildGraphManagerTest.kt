/*
 * Builds one mixed tree holding Cargo, npm, TypeScript, Xcode, XcodeGen and CMake projects, and
 * turns it once into a shared BuildGraphResponse. Most tests then check one project's slice of
 * that response: edges, unread entries, cycles, the longest chain and counts. Module keys in the
 * response are the project key, a `|`, and the module key, and the helpers cut on that bar.
 * Building the tree runs the cmake executable, so these tests need it on the path. The last test
 * builds its own tree to check that the manager returns the same response object until a
 * manifest's content changes.
 */
package com.altatix.buildgraph

import app.buildgraph.BuildCompiler
import app.buildgraph.CargoProjectReader
import app.buildgraph.ReaderRegistry
import app.buildgraph.XcodeGenReader
import app.buildgraph.filesOf
import app.buildgraph.read
import app.buildgraph.tree
import com.altatix.client.response.BuildGraphResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking

class DefaultBuildGraphManagerTest {
    /**
     * Keeps the edges whose source belongs to the project and renders each one as "from>to kind
     * scope exposed line", so a missing line prints as "null".
     */
    private fun BuildGraphResponse.edges(project: String) =
        edges.filter { it.from.startsWith("$project|") }.map { "${it.from.substringAfter('|')}>${it.to.substringAfter('|')} ${it.kind} ${it.scope} ${it.exposed} ${it.line}" }

    private fun BuildGraphResponse.project(key: String) = projects.single { it.key == key }

    @Test
    fun `a Cargo package links its targets to the library and the library to the build script`() {
        // Cargo edges come from the files present rather than from manifest lines, so every line
        // is null. The test target's edge has scope test and is not exposed.
        val graph = response
        assertEquals("cargo:crate", graph.project("cargo:crate").unit)
        assertEquals(
            listOf("lib:shop_core>custom-build:build-script-build build script build true null", "bin:shop-core>lib:shop_core uses the library main true null",
                "test:it>lib:shop_core uses the library test false null"),
            graph.edges("cargo:crate"),
        )
        // The chain runs from the deepest dependency outward: build script, then library, then
        // binary.
        assertEquals(listOf("cargo:crate|custom-build:build-script-build", "cargo:crate|lib:shop_core", "cargo:crate|bin:shop-core"), graph.longestChain)
        val library = graph.modules.single { it.key == "cargo:crate|lib:shop_core" }
        // The library has 1 dependency (the build script), 2 direct and 2 transitive dependents
        // (bin and test), and 1 module below it.
        assertEquals(listOf(1, 2, 2, 1), listOf(library.dependencyCount, library.dependentCount, library.transitiveDependentCount, library.componentWeight))
        // `build = false` turns the build script off.
        val off = tree("Cargo.toml" to "[package]\nname = \"off\"\nbuild = false", "src/lib.rs" to "", "build.rs" to "")
        assertEquals(listOf("lib:off"), read(CargoProjectReader(), off).single().modules.map { it.key })
    }

    @Test
    fun `an npm workspace links its members, reports unknown workspace links and shows the cycle`() {
        val graph = response
        assertEquals("typescript:web", graph.project("node:web").unit)
        // Lines are taken from each package.json. `c` links to the workspace member even with a
        // plain version range, and b's peer dependency on a closes the a–b cycle.
        assertEquals(listOf("a>b dependencies main true 4", "a>c devDependencies dev false 8", "b>a peerDependencies main true 1"), graph.edges("node:web"))
        assertEquals(listOf(listOf("node:web|a", "node:web|b")), graph.cycles)
        val unread = graph.unread.single { it.project == "node:web" }
        assertEquals(listOf<Any?>("web/packages/a/package.json", 5, "\"ghost\": \"workspace:*\""), listOf(unread.file, unread.line, unread.text))
    }

    @Test
    fun `TypeScript configs are joined by their references`() {
        val graph = response
        assertEquals(listOf("ts/app>ts/core references main true 3"), graph.edges("typescript:ts"))
        assertEquals(listOf("ts/tsconfig.json" to 7), graph.unread.filter { it.project == "typescript:ts" }.map { it.file to it.line })
    }

    @Test
    fun `an Xcode project gives its native targets and target dependencies`() {
        val graph = response
        assertEquals("App", graph.project("xcode:mac").name)
        // The edge follows A1's dependency D1 to its target A2. The pbxproj gives no line, so line
        // is null.
        assertEquals(listOf("App>Kit target dependency main false null"), graph.edges("xcode:mac"))
        // App's application product type makes it an application, and Kit's framework type does
        // not.
        assertEquals(listOf(true, false), graph.modules.filter { it.project == "xcode:mac" }.map { it.application })
    }

    @Test
    fun `an XcodeGen spec gives its targets, and a target of another project is unread`() {
        val graph = response
        assertEquals(listOf("GenApp>GenCore target main false 3"), graph.edges("xcode:gen"))
        assertEquals(listOf("target: Other/Thing"), graph.unread.filter { it.project == "xcode:gen" }.map { it.text })
        // A template that lists itself is folded once.
        val spec = tree("project.yml" to "targetTemplates:\n  T:\n    templates: [T]\n    type: tool\ntargets:\n  A:\n    templates: [T]\n  B:\n    type: tool")
        // A gets type tool through template T, so both targets come out as applications.
        assertEquals(listOf(true, true), read(XcodeGenReader(), spec).single().modules.map { it.application })
    }

    @Test
    fun `a configured CMake tree gives the targets and links of its codemodel`() {
        val graph = response
        assertEquals("cmake:native", graph.project("cmake:native").unit)
        assertEquals(listOf("tool>util target_link_libraries main false 4"), graph.edges("cmake:native"))
    }

    @Test
    fun `a second call reuses the response until a selected manifest changes`() {
        val root = tree("Cargo.toml" to "[package]\nname = \"one\"", "src/lib.rs" to "", "build.rs" to "")
        manager().use { manager ->
            val first = manager.graph(root)
            // An unchanged tree gives back the identical response object.
            assertSame(first, manager.graph(root))
            Files.writeString(root.resolve("Cargo.toml"), "[package]\nname = \"renamed\"")
            // After Cargo.toml is rewritten, a new response is built and shows the new package
            // name.
            val second = manager.graph(root)
            assertNotSame(first, second)
            assertEquals("renamed", second.projects.single().name)
        }
    }

    /**
     * Fixtures shared by the tests: a manager factory, the mixed tree, and its response.
     */
    companion object {
        /** The manager as the start makes it. */
        internal fun manager() = DefaultBuildGraphManager(BuildCompiler(), ReaderRegistry.createReaders { emptyMap() }, { 0L })

        /** A tree with a Cargo package, an npm workspace, TypeScript configs, Xcode, XcodeGen and a configured CMake tree. */
        val mixed: Path by lazy {
            // The empty file under native/build/.cmake/api/v1/query asks CMake's file API to write
            // a codemodel reply when it configures the tree.
            val root = tree(
                "crate/Cargo.toml" to "[package]\nname = \"shop-core\"\nversion = \"0.1.0\"",
                "crate/src/lib.rs" to "", "crate/src/main.rs" to "", "crate/build.rs" to "", "crate/tests/it.rs" to "",
                "web/package.json" to """{ "name": "web", "workspaces": ["packages/*"] }""",
                "web/packages/a/package.json" to """
                    {
                      "name": "a",
                      "dependencies": {
                        "b": "workspace:*",
                        "ghost": "workspace:*"
                      },
                      "devDependencies": {
                        "c": "^1.0.0"
                      }
                    }""",
                "web/packages/b/package.json" to """{ "name": "b", "peerDependencies": { "a": "*" } }""",
                "web/packages/c/package.json" to """{ "name": "c" }""",
                "ts/tsconfig.json" to """
                    {
                      // the solution
                      "files": [],
                      "references": [
                        { "path": "./core" },
                        { "path": "./app" },
                        { "path": "./missing" },
                      ]
                    }""",
                "ts/core/tsconfig.json" to """{ "compilerOptions": { "composite": true }, "include": ["src"] }""",
                "ts/app/tsconfig.json" to "{\n  \"include\": [\"src\"],\n  \"references\": [{ \"path\": \"../core\" }]\n}",
                "mac/App.xcodeproj/project.pbxproj" to """
                    // !${'$'}*UTF8*${'$'}!
                    {
                      objects = {
                        A1 /* App */ = {isa = PBXNativeTarget; name = App; productType = "com.apple.product-type.application"; dependencies = (D1, ); };
                        A2 = {isa = PBXNativeTarget; name = Kit; productType = "com.apple.product-type.framework"; dependencies = (); };
                        D1 = {isa = PBXTargetDependency; target = A2; };
                        P1 = {isa = PBXProject; targets = (A1, A2, ); };
                      };
                      rootObject = P1;
                    }""",
                "gen/project.yml" to """
                    name: Gen
                    targets:
                      GenApp:
                        type: application
                        platform: iOS
                        dependencies:
                          - target: GenCore
                          - target: Other/Thing
                      GenCore:
                        type: framework
                        platform: iOS""",
                "native/CMakeLists.txt" to """
                    cmake_minimum_required(VERSION 3.16)
                    project(native C)
                    add_library(util util.c)
                    add_executable(tool main.c)
                    target_link_libraries(tool util)""",
                "native/util.c" to "int u(void) { return 1; }",
                "native/main.c" to "int u(void); int main(void) { return u(); }",
                "native/build/.cmake/api/v1/query/codemodel-v2" to "",
            )
            // cmake runs from the tree root with its stderr merged into stdout. The output is read
            // fully before waitFor, so a full pipe cannot stall the process, and a non-zero exit
            // fails the fixture.
            val cmake = ProcessBuilder("cmake", "-S", "native", "-B", "native/build").directory(root.toFile()).redirectErrorStream(true).start()
            cmake.inputStream.readAllBytes()
            check(cmake.waitFor() == 0) { "cmake failed" }
            root
        }

        /**
         * Built once on first use and shared by every test that reads it. `use` closes the manager
         * afterwards.
         */
        val response: BuildGraphResponse by lazy { manager().use { it.graph(mixed) } }

        /**
         * runBlocking lets the plain test methods call buildGraph, passing the tree's own file
         * list.
         */
        internal fun DefaultBuildGraphManager.graph(root: Path) = runBlocking { buildGraph(root, filesOf(root)) }
    }
}
