/*
 * Checks GradleGraphReader and its helpers. A build's projects become modules keyed by Gradle
 * path. project(...) and projects.x dependencies become edges whose scope follows the
 * configuration, and dependencies that name no project, or name one by code, are unread. Further
 * tests call ManifestParser, GradleSettings and StructureScanner directly.
 */
package app.buildgraph

import com.altatix.projectmodel.gradle.GradleSettings
import kotlin.io.path.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class GradleGraphReaderTest {
    @Test
    fun `reads the projects, edges and unread dependencies of a build`() {
        val root = tree(
            "settings.gradle.kts" to """rootProject.name = "shop"""",
            "app/build.gradle.kts" to """
                plugins { application }
                dependencies {
                    implementation(project(":core"))
                    testImplementation(projects.testUtils)
                    kapt(project(":processor"))
                    implementation(project(":gone"))
                    implementation(project(name))
                }""",
            "core/build.gradle.kts" to """dependencies { api(project(":model")) }""",
            "model/build.gradle.kts" to "",
            "processor/build.gradle.kts" to "",
            "test-utils/build.gradle" to "dependencies {\n implementation project(':model')\n}",
        )
        val project = read(GradleGraphReader(), root).single()
        assertEquals("shop", project.name)
        // The projects.testUtils accessor reaches the test-utils folder, and only app, with the
        // application plugin, is an application.
        assertEquals(listOf(":app" to true, ":core" to false, ":model" to false, ":processor" to false, ":test-utils" to false),
            project.modules.map { it.key to it.application })
        assertEquals(
            listOf(
                "app:3 :app>:core implementation main false", "app:4 :app>:test-utils testImplementation test false",
                "app:5 :app>:processor kapt build false", "core:1 :core>:model api main true",
                "test-utils:2 :test-utils>:model implementation main false",
            ),
            project.edges.map { "${it.file.substringBefore('/')}:${it.line} ${it.from}>${it.to} ${it.kind} ${it.scope} ${it.exposed}" },
        )
        // The literal :gone matches no project, and project(name) takes a variable, so both are
        // unread.
        assertEquals(
            listOf(
                "6 project(\":gone\") No project of this build is at :gone.",
                "7 project(name) The project is named by code, which is not run to read the graph.",
            ),
            project.unread.map { "${it.line} ${it.text} ${it.reason}" },
        )
    }

    @Test
    fun `parser reads named paths, add, wrappers and test blocks, and skips what is no dependency`() {
        val text = """
            project(":configured") { apply plugin: 'java' }
            dependencies {
                // implementation(project(":commented"))
                implementation project(configuration: 'x', path: ':named')
                add("api", platform(project(":bom")))
                implementation(project())
                println("implementation(project(':quoted'))")
            }
            kotlin { sourceSets { val jvmTest by getting { dependencies { implementation(project(":fixtures")) } } } }
        """.trimIndent()
        assertEquals(
            listOf("implementation :named false 4", "api :bom false 5", "implementation :fixtures true 9"),
            ManifestParser.parse("build.gradle", text).projects.map { "${it.configuration} ${it.path} ${it.test} ${it.line}" },
        )
        assertEquals("shop", GradleSettings.parse("settings.gradle", "// rootProject.name = 'x'\nrootProject.name = 'shop'").rootProjectName)
        // A template string gives a null root name, not a partial one.
        assertNull(GradleSettings.parse("settings.gradle.kts", "rootProject.name = \"\${prefix}-app\"").rootProjectName)
    }

    @Test
    fun `scanner finds nested projects and leaves out buildSrc and other builds`() {
        val files = listOf(
            "libs/core/build.gradle", "mobile/build.gradle.kts", "tool/build.gradle.kts", "buildSrc/build.gradle.kts",
            "included/settings.gradle", "included/lib/build.gradle",
        )
        val root = tree(
            "libs/core/build.gradle" to "plugins {\n // application\n}",
            "mobile/build.gradle.kts" to "apply(plugin = \"com.android.application\")",
            "tool/build.gradle.kts" to "plugins { id 'application' }",
        )
        // Plugins are read from the three files written to the tree: a commented application line
        // does not count, while com.android.application and id 'application' do; buildSrc and the
        // folder with its own settings.gradle are left out.
        assertEquals(
            listOf(":libs:core core false", ":mobile mobile true", ":tool tool true"),
            StructureScanner.scan(root, files, "").map { "${it.path} ${it.name} ${it.application}" },
        )
        // Scanning the included build, with a root that does not exist, still yields its :lib
        // project, with paths relative to that build.
        assertEquals(listOf(":lib"), StructureScanner.scan(Path("/nowhere"), files, "included").map { it.path })
    }
}
