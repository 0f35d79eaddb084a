package app.buildgraph

import com.altatix.buildgraph.read.ProjectRead
import java.nio.file.Files
import java.nio.file.Path

/** Writes [files] (tree-relative path to text) into a new temporary folder. */
fun tree(vararg files: Pair<String, String>): Path {
    val root = Files.createTempDirectory("tree")
    for ((path, text) in files) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.writeString(file, text.trimIndent())
    }
    return root
}

/** What [reader] reads from the tree at [root]. */
fun read(reader: ProjectReader, root: Path): List<ProjectRead> = reader.listProjects(CargoWorkspace(root, filesOf(root)))
