package app.buildgraph

/**
 * Reads the `.buckconfig` in [dir], the root of a Buck2 project, and the cells and packages it
 * declares.
 */
class BuckConfigReader(private val dir: String) {

    /**
     * A parsed `.buckconfig`: [sections] by name, each key to its value. [root] is the name of the
     * root cell, the cell whose path is the config's own folder.
     */
    class Config(val root: String, val sections: Map<String, Map<String, String>>)

    fun readConfig(workspace: CargoWorkspace): Config {
        val sections = parse(workspace.readFile(CargoWorkspace.joinPath(dir, CONFIG)) ?: "")
        val root = sections["cells"].orEmpty().entries
            .firstOrNull { CargoWorkspace.normalizePath(dir, it.value) == dir }?.key ?: DEFAULT_ROOT
        return Config(root, sections)
    }

    /**
     * Each cell's name and its tree-relative folder; the root cell is always among them. A cell
     * outside the tree is left out.
     */
    fun readCellPaths(workspace: CargoWorkspace, config: Config): List<Pair<String, String>> {
        val cells = config.sections["cells"].orEmpty().mapNotNull { (name, path) ->
            CargoWorkspace.normalizePath(dir, path)?.let { name to it }
        }
        return if (cells.any { it.first == config.root }) cells else listOf(config.root to dir) + cells
    }

    /**
     * Every package of the project's cells: the cell, the package path in that cell and its build
     * file. A file belongs to the innermost cell holding it, and a folder with several build files
     * is read from the first of its cell's build file names.
     */
    fun readPackages(workspace: CargoWorkspace, config: Config): List<Triple<String, String, String>> {
        val cells = readCellPaths(workspace, config).sortedByDescending { it.second.length }
        // Each cell reads its build file names from its own .buckconfig.
        val names = cells.associate { (cell, path) ->
            val sections = if (cell == config.root) config.sections
            else parse(workspace.readFile(CargoWorkspace.joinPath(path, CONFIG)) ?: "")
            cell to buildFileNames(sections)
        }
        return workspace.findByName(*names.values.flatten().distinct().toTypedArray())
            .mapNotNull { file ->
                val folder = CargoWorkspace.parentDir(file)
                val (cell, path) = cells.firstOrNull { (_, path) -> isWithin(path, folder) } ?: return@mapNotNull null
                val cellNames = names.getValue(cell)
                val fileName = file.substringAfterLast('/')
                if (fileName !in cellNames) return@mapNotNull null
                // A name earlier in the list wins over a later one in the same folder.
                if (cellNames.takeWhile { it != fileName }.any { workspace.containsFile(CargoWorkspace.joinPath(folder, it)) }) {
                    return@mapNotNull null
                }
                Triple(cell, if (path.isEmpty()) folder else folder.removePrefix(path).removePrefix("/"), file)
            }
    }

    companion object {
        private const val CONFIG = ".buckconfig"
        private const val DEFAULT_ROOT = "root"

        /**
         * Whether the `.buckconfig` at [path] is the root of a project: not the config of a cell
         * that another `.buckconfig` in [workspace] declares.
         */
        fun isInScope(path: String, workspace: CargoWorkspace): Boolean {
            val folder = CargoWorkspace.parentDir(path)
            return workspace.findByName(CONFIG).filter { it != path }.none { other ->
                val reader = BuckConfigReader(CargoWorkspace.parentDir(other))
                reader.readCellPaths(workspace, reader.readConfig(workspace)).any { it.second == folder }
            }
        }

        /**
         * The build file names of `[buildfile] name` (a comma-separated list, `BUCK` when unset),
         * after their `.v2` forms, as Buck2 reads them.
         */
        private fun buildFileNames(sections: Map<String, Map<String, String>>): List<String> =
            (sections["buildfile"]?.get("name") ?: "BUCK").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .let { names -> names.map { "$it.v2" } + names }

        private fun isWithin(dir: String, path: String) = dir.isEmpty() || path == dir || path.startsWith("$dir/")

        /** INI text: `[section]` headers, `key = value` lines, `#` and `;` comment lines. */
        private fun parse(text: String): Map<String, Map<String, String>> {
            val sections = LinkedHashMap<String, MutableMap<String, String>>()
            var current: MutableMap<String, String>? = null
            for (raw in text.lines()) {
                val line = raw.trim()
                when {
                    line.isEmpty() || line.startsWith("#") || line.startsWith(";") -> Unit
                    line.startsWith("[") && line.endsWith("]") ->
                        current = sections.getOrPut(line.substring(1, line.length - 1).trim()) { LinkedHashMap() }
                    '=' in line -> current?.put(line.substringBefore('=').trim(), line.substringAfter('=').trim())
                }
            }
            return sections
        }
    }
}
