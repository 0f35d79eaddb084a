/*
 * Checks PyProjectReader on a uv workspace and on Poetry projects linked by path dependencies.
 * Members become modules, and dependencies on members become edges with kind, scope, exposure and
 * line. Named members that uv would not take from the workspace are unread.
 */
package app.buildgraph

import kotlin.test.Test
import kotlin.test.assertEquals

class PyProjectReaderTest {
    @Test
    fun `uv workspace and Poetry path dependencies give edges, kinds, lines and unread entries`() {
        val root = tree(
            "uv/pyproject.toml" to """
                [tool.uv.sources]
                Lib_Core = { workspace = true }
                [tool.uv.workspace]
                members = ["packages/*"]
                exclude = ["packages/legacy"]
            """,
            "uv/packages/app/pyproject.toml" to """
                dependency-groups.dev = ["util"]
                [project]
                name = "App"
                description = '''
                tool, the
                util'''
                dependencies = [ # pinned below
                    "Lib_Core[fast] >= 1.0; python_version > '3.8'",
                    "requests",
                ]
                optional-dependencies.cli = ["tool"]
                scripts."app" = "app:main"
                [tool.uv.sources]
                tool = { workspace = true }
                "util" = { workspace = true }
            """,
            "uv/packages/lib-core/pyproject.toml" to "[project]\nname = \"lib.core\"",
            "uv/packages/tool/pyproject.toml" to """
                [project]
                name = "tool"
                dependencies = ["util", "ghost"]
                [tool.uv.sources]
                ghost = { workspace = true }
            """,
            "uv/packages/util/pyproject.toml" to "[project]\nname = \"util\"",
            "uv/packages/legacy/pyproject.toml" to "[project]\nname = \"legacy\"",
            "po/app/pyproject.toml" to """
                [tool.poetry]
                name = "po-app"
                [tool.poetry.dependencies]
                python = "^3.11"
                requests = "^2"
                Po_Lib = { path = "../lib", develop = true }
                [tool.poetry.group.test.dependencies]
                po-tools = { path = "../tools" }
            """,
            "po/lib/pyproject.toml" to "[tool.poetry]\nname = \"po-lib\"\n[tool.poetry.dependencies]\npo-app = { path = \"../app\" }",
            "po/tools/pyproject.toml" to "[project]\nname = \"po-tools\"\n[project.scripts]\nt = \"t:main\"",
        )
        // Each project is flattened into a header, one module line, then its edge and unread
        // lines.
        val shown = read(PyProjectReader(), root).map { p ->
            listOf(
                "${p.label} ${p.name} ${p.dir} ${p.manifest}",
                p.modules.joinToString { "${it.key}@${it.dir}${if (it.application) "!" else ""}" },
            ) + p.edges.map { "${it.from}>${it.to} ${it.kind}/${it.scope}/${it.exposed} ${it.file}:${it.line}" } +
                p.unread.map { "${it.file}:${it.line} ${it.text}: ${it.reason}" }
        }
        val app = "uv/packages/app/pyproject.toml"
        val tool = "uv/packages/tool/pyproject.toml"
        // Names compare after lowercasing and treating _, . and - alike, so Lib_Core matches
        // lib.core as key lib-core. The root's [tool.uv.sources] covers it despite extras, a
        // version and a marker. legacy is excluded, requests and the multi-line description give
        // nothing, dev groups give unexposed dev-scope edges, and scripts mark applications. In
        // tool, util lacks a workspace source, and ghost has one but no member. Poetry path
        // dependencies gather po-lib and po-tools into po-app's project, back edge included.
        assertEquals(
            listOf(
                listOf(
                    "uv workspace uv uv uv/pyproject.toml",
                    "app@uv/packages/app!, lib-core@uv/packages/lib-core, tool@uv/packages/tool, util@uv/packages/util",
                    "app>lib-core dependencies/main/true $app:8",
                    "app>tool optional-dependencies/main/true $app:11",
                    "app>util dev/dev/false $app:1",
                    "$tool:3 util: It names util of this workspace without { workspace = true } in [tool.uv.sources], " +
                        "so uv takes it from the package index.",
                    "$tool:3 ghost: No project of this workspace is named ghost.",
                ),
                listOf(
                    "Python po-app po/app po/app/pyproject.toml",
                    "po-app@po/app, po-lib@po/lib, po-tools@po/tools!",
                    "po-app>po-lib dependencies/main/true po/app/pyproject.toml:6",
                    "po-app>po-tools dev/dev/false po/app/pyproject.toml:8",
                    "po-lib>po-app dependencies/main/true po/lib/pyproject.toml:4",
                ),
            ),
            shown,
        )
    }
}
