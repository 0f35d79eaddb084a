/*
 * Checks MavenProjectReader: an aggregator POM's modules become the project's modules, and
 * dependencies between them become edges. The second test covers nested aggregators, module paths
 * to files, group matching and POMs that give no project.
 */
package app.buildgraph

import kotlin.test.Test
import kotlin.test.assertEquals

class MavenProjectReaderTest {
    private fun pom(artifact: String, body: String = "", group: String = "g") =
        "<project><groupId>$group</groupId><artifactId>$artifact</artifactId>$body</project>"

    private fun modules(vararg names: String) = names.joinToString("", "<modules>", "</modules>") { "<module>$it</module>" }

    private fun dependency(artifact: String, scope: String = "", group: String = "g") =
        "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId>$scope</dependency>"

    @Test
    fun `reads an aggregator's modules and the edges between them`() {
        val root = tree(
            "pom.xml" to pom("store", modules("api", "service", "web")),
            "api/pom.xml" to pom("api"),
            "service/pom.xml" to pom("service", "<dependencies>${dependency("api")}</dependencies>"),
            "web/pom.xml" to pom("web", "<packaging>war</packaging><dependencies>\n${dependency("service")}\n" +
                "${dependency("api", "<scope>test</scope>")}\n${dependency("junit", group = "junit")}</dependencies>"),
        )
        val project = read(MavenProjectReader(), root).single()
        assertEquals("maven store", "${project.kind} ${project.name}")
        assertEquals(listOf("api" to false, "service" to false, "web" to true), project.modules.map { it.key to it.application })
        // service's compile dependency is exposed, but the same kind from the war module web is
        // not. test scope maps to test, junit from another group gives no edge, and lines count
        // the newlines in web's POM.
        assertEquals(
            listOf("service>api compile main true 1", "web>service compile main false 2", "web>api test test false 3"),
            project.edges.map { "${it.from}>${it.to} ${it.kind} ${it.scope} ${it.exposed} ${it.line}" },
        )
    }

    @Test
    fun `nested aggregators, group matching and poms that give no project`() {
        val root = tree(
            "pom.xml" to pom("shop", modules("parts", "app/pom.xml", "missing")),
            "parts/pom.xml" to pom("parts", modules("../lib")),
            "lib/pom.xml" to pom("lib"),
            "app/pom.xml" to pom("app", "<dependencies>${dependency("lib", group = "\${project.groupId}")}" +
                "${dependency("parts", group = "other")}</dependencies>"),
            "single/pom.xml" to pom("single"),
            "broken/pom.xml" to "<project>",
        )
        val project = read(MavenProjectReader(), root).single()
        // missing has no folder and is skipped. parts is kept as a module while listing ../lib.
        // single and broken are in no module list and do not fail the read.
        assertEquals(listOf("parts", "lib", "app"), project.modules.map { it.key })
        // ${project.groupId} resolves to app's own group g and matches lib, while the group other
        // does not match parts.
        assertEquals(listOf("app>lib"), project.edges.map { "${it.from}>${it.to}" })
    }
}
