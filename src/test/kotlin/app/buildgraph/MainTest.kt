/*
 * Runs the program's main class in a separate JVM on a folder and checks its exit code, its
 * standard error and the JSON it prints.
 */
package app.buildgraph

import com.altatix.buildgraph.DefaultBuildGraphManagerTest
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class MainTest {
    private class Run(val code: Int, val out: String, val err: String)

    private fun start(folder: Path): Run {
        /**
         * Surefire sets surefire.test.class.path when it forks tests; otherwise the JVM's own
         * class path is used.
         */
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", classPath, "app.buildgraph.MainKt", folder.toString()).start()
        val err = process.errorStream.bufferedReader().readText()
        return Run(process.waitFor(), process.inputStream.bufferedReader().readText(), err)
    }

    @Test
    fun `the start prints the graph of a folder as JSON`() {
        val run = start(DefaultBuildGraphManagerTest.mixed)
        assertEquals(0, run.code, run.err)
        val projects = Json.mapper.readTree(run.out)["projects"].values().map { it["key"].asString() }
        // Project keys are read from the printed projects array, in order.
        assertEquals(listOf("node:web", "typescript:ts", "cargo:crate", "xcode:mac", "xcode:gen", "cmake:native"), projects)
    }

    @Test
    fun `a missing or empty folder gives a plain message`() {
        for (folder in listOf(Path.of("/no/such/folder"), Files.createTempDirectory("empty"))) {
            val run = start(folder)
            // Each folder must give a nonzero exit and a non-blank error message that contains no
            // exception name.
            assertFalse(run.code == 0 || "Exception" in run.err || run.err.isBlank(), run.err)
        }
    }
}
