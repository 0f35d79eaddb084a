/*
 * Checks that the single argument names a folder and lists its files as relative paths. It hands
 * them to the build graph manager and prints the response as indented JSON. Bad usage exits with
 * 2, and an empty folder exits with 1.
 */
package app.buildgraph

import com.altatix.buildgraph.DefaultBuildGraphManager
import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Prints the build graph of the folder named by the one argument as JSON. */
fun main(args: Array<String>) {
    // Zero or several arguments give null, so the usage message is printed.
    val folder = args.singleOrNull()?.let { Path.of(it).toAbsolutePath().normalize() }
    if (folder == null || !Files.isDirectory(folder)) {
        System.err.println(if (folder == null) "Usage: buildgraph <folder>" else "No folder at $folder")
        exitProcess(2)
    }
    val files = filesOf(folder)
    if (files.isEmpty()) {
        System.err.println("The folder $folder holds no files")
        exitProcess(1)
    }
    // use closes the manager after the JSON is printed, even if building fails.
    DefaultBuildGraphManager(BuildCompiler(), ReaderRegistry.createReaders { emptyMap() }, { 0L }).use { manager ->
        manager.register(GraphRegistry())
        val response = runBlocking { manager.buildGraph(folder, files) }
        println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(response))
    }
}

/** The [root]-relative, '/'-separated paths of every file under [root]. */
internal fun filesOf(root: Path): List<String> = Files.walk(root).use { paths ->
    paths.filter(Files::isRegularFile).map { root.relativize(it).joinToString("/") }.sorted().toList()
}
