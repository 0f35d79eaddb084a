/*
 * Checks GoProjectReader. A go.mod gives one project whose modules are its package folders, keyed
 * by import path, with import edges between them and unread entries for in-module imports that
 * match no folder. A go.work groups its use entries into one project. A go.mod outside it becomes
 * its own project that pulls in locally replaced modules.
 */
package app.buildgraph

import com.altatix.buildgraph.read.ProjectRead
import kotlin.test.Test
import kotlin.test.assertEquals

class GoProjectReaderTest {
    /**
     * Flattens a ProjectRead into a header line and lists of module, edge and unread strings, so
     * one assertEquals compares the whole read.
     */
    private fun ProjectRead.show() = listOf(
        "$kind $label $name '$dir' $manifest",
        modules.map { "${it.key} ${it.name} ${it.manifest}${if (it.application) " app" else ""}" },
        edges.map { "${it.from}>${it.to} ${it.kind}/${it.scope}/${it.exposed} ${it.file}:${it.line}" },
        unread.map { "${it.file}:${it.line} ${it.text} | ${it.reason}" },
    )

    @Test
    fun `a module gives one module per package folder and the imports between them`() {
        val root = tree(
            "go.mod" to "module \"ex.com/shop\" // the shop\n\nrequire (\n\tgolang.org/x/text v0.14.0 // indirect\n)",
            "shop.go" to "package shop",
            "cmd/server/main.go" to "package main\n\nimport (\n\t\"fmt\"\n\t\"ex.com/shop/store\"\n)",
            "cmd/server/main_test.go" to "package main\n\nimport \"ex.com/shop/store\"",
            "store/store.go" to "package store\n\nimport \"ex.com/shop/model\"\nimport \"ex.com/shop/gen/pb\"",
            "model/model.go" to "package model",
            "model/model_test.go" to "package model_test\n\nimport s \"ex.com/shop/store\"",
            "vendor/ex.com/v/v.go" to "package v\n\nimport \"ex.com/shop/gen/pb\"",
            "testdata/t.go" to "package t\n\nimport \"ex.com/shop/model\"",
        )
        assertEquals(
            listOf(
                "go Go module shop '' go.mod",
                listOf(
                    "ex.com/shop shop shop.go", "ex.com/shop/model model model/model.go",
                    "ex.com/shop/store store store/store.go", "ex.com/shop/cmd/server cmd/server cmd/server/main.go app",
                ),
                listOf(
                    "ex.com/shop/model>ex.com/shop/store import/test/false model/model_test.go:3",
                    "ex.com/shop/store>ex.com/shop/model import/main/true store/store.go:3",
                    "ex.com/shop/cmd/server>ex.com/shop/store import/main/true cmd/server/main.go:5",
                ),
                listOf(
                    "store/store.go:4 import \"ex.com/shop/gen/pb\" | No package of this module is in gen/pb in this folder: " +
                        "it may be generated and not made yet, or ignored.",
                ),
            ),
            read(GoProjectReader(), root).single().show(),
        )
    }

    @Test
    fun `go work and local replaces group modules into one project`() {
        val root = tree(
            "go.work" to "go 1.22\n\nuse ( // members\n\t./api // the service\n\t./lib\n\t./docs\n)",
            "api/go.mod" to "module ex.com/api\n\nrequire ex.com/lib v0.0.0",
            "api/main.go" to "package main",
            "lib/go.mod" to "module ex.com/lib",
            "docs/README.md" to "docs",
            "app/go.mod" to "module ex.com/app\n\nrequire (\n\tex.com/util v1.0.0\n\tex.com/fork v1.0.0\n)\n\n" +
                "replace ex.com/util v1.0.0 => ../util\nreplace ex.com/fork => example.com/fork v1.1.0\nreplace => ../lib",
            "util/go.mod" to "module ex.com/util",
        )
        assertEquals(
            listOf(
                listOf(
                    "go Go workspace ${root.fileName} '' go.work",
                    listOf("ex.com/api api api/go.mod app", "ex.com/lib lib lib/go.mod"),
                    listOf("ex.com/api>ex.com/lib require/main/true api/go.mod:3"),
                    listOf("go.work:6 use ./docs | No go.mod is in docs."),
                ),
                listOf(
                    "go Go app 'app' app/go.mod",
                    listOf("ex.com/app app app/go.mod", "ex.com/util util util/go.mod"),
                    listOf("ex.com/app>ex.com/util require/main/true app/go.mod:4"),
                    listOf<String>(),
                ),
            ),
            read(GoProjectReader(), root).map { it.show() },
        )
    }
}
