package app.buildgraph

import java.nio.file.Path

/**
 * Finds the projects of a Gradle build from its files: every folder below the settings folder
 * that holds a build file is a project, except folders inside `buildSrc` and folders of another
 * build (one with its own settings file).
 */
object StructureScanner {
    /** One project of the build: its Gradle [path] (`:a:b`), folder name and folder. */
    class GradleProject(val path: String, val name: String, val dir: String, val application: Boolean)

    /** The projects below [dir] (the settings folder, itself left out), in folder order. */
    fun scan(root: Path, files: List<String>, dir: String): List<GradleProject> {
        val workspace = CargoWorkspace(root, files)
        fun relative(folder: String) = if (dir.isEmpty()) folder else folder.removePrefix("$dir/")
        val otherBuilds = files.filter { it.substringAfterLast('/') in SETTINGS_FILES }
            .map(CargoWorkspace::parentDir)
            .filter { it != dir && (dir.isEmpty() || it.startsWith("$dir/")) }
        return workspace.findByName(*BUILD_FILES.toTypedArray())
            .map(CargoWorkspace::parentDir)
            .filter { it != dir && (dir.isEmpty() || it.startsWith("$dir/")) }
            .filterNot { "buildSrc" in relative(it).split('/') }
            .filterNot { folder -> otherBuilds.any { folder == it || folder.startsWith("$it/") } }
            .distinct()
            .sorted()
            .map { folder ->
                val path = relative(folder)
                val application = BUILD_FILES.any { name ->
                    workspace.readFile(CargoWorkspace.joinPath(folder, name))?.let(::appliesApplication) == true
                }
                GradleProject(":" + path.replace('/', ':'), path.substringAfterLast('/'), folder, application)
            }
    }

    /**
     * Whether a build file applies the `application` or `com.android.application` plugin:
     * `id("...")`, Groovy `id '...'`, `apply plugin: '...'`, `apply(plugin = "...")`, or the
     * bare `application` in a `plugins` block.
     */
    private fun appliesApplication(text: String): Boolean {
        val code = ManifestParser.withoutComments(text)
        if (PLUGIN_ID.containsMatchIn(code)) return true
        return PLUGINS_BLOCK.findAll(code).any { block ->
            var depth = 1
            val start = block.range.last + 1
            var end = start
            while (end < code.length && depth > 0) {
                if (code[end] == '{') depth++ else if (code[end] == '}') depth--
                end++
            }
            BARE_APPLICATION.containsMatchIn(code.substring(start, end))
        }
    }

    private val SETTINGS_FILES = listOf("settings.gradle.kts", "settings.gradle")
    private val BUILD_FILES = listOf("build.gradle.kts", "build.gradle")
    private val PLUGIN_ID = Regex("""(?<![\w.])(?:id|apply\s*\(?\s*plugin\s*[:=])\s*\(?\s*["'](?:application|com\.android\.application)["']""")
    private val PLUGINS_BLOCK = Regex("""(?<![\w.])plugins\s*\{""")
    private val BARE_APPLICATION = Regex("""(?<![\w.\-"'])application(?![\w.\-"'])""")
}
