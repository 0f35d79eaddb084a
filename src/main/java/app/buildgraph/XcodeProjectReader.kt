/*
 * Finds each `project.pbxproj` inside a `.xcodeproj` bundle, parses it as an ASCII plist and
 * resolves native targets through the flat `objects` table, starting from the root object's
 * `targets` list. The private dictionary helpers return null or an empty list for missing or
 * mistyped entries, so malformed pieces drop a file or an edge instead of throwing.
 */
package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import com.dd.plist.ASCIIPropertyListParser
import com.dd.plist.NSArray
import com.dd.plist.NSDictionary

/**
 * Reads a plain Xcode `.xcodeproj` (its `project.pbxproj`) into a [ProjectRead]. pbxproj is an OpenStep plist; each native
 * target becomes a module and its target dependencies become edges. Directories claimed by [XcodeGenReader] yield null here.
 */
class XcodeProjectReader : ProjectReader {
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> =
        workspace.files
            .filter { it.endsWith(".xcodeproj/project.pbxproj") }
            .mapNotNull { pbxprojPath ->
                val text = workspace.readFile(pbxprojPath) ?: return@mapNotNull null
                // A parse failure, or a top level that is not a dictionary, skips the file.
                val plist = runCatching { ASCIIPropertyListParser.parse(text.toByteArray(Charsets.UTF_8)) as? NSDictionary }.getOrNull() ?: return@mapNotNull null
                val objects = plist.dict("objects") ?: return@mapNotNull null
                val root = objects.dict(plist.string("rootObject")) ?: return@mapNotNull null
                val xcodeprojPath = CargoWorkspace.parentDir(pbxprojPath)
                // Two levels up, so `ios/App.xcodeproj/project.pbxproj` gives `ios`.
                val projectDir = CargoWorkspace.parentDir(xcodeprojPath)
                if (XcodeGenReader.hasProjectSpec(workspace, projectDir)) return@mapNotNull null

                val targets = root.stringList("targets").mapNotNull { id -> objects.dict(id)?.takeIf { it.string("isa") == "PBXNativeTarget" }?.let { id to it } }
                // A target without `name` falls back to its object id, and targets sharing a name
                // end up with the same key.
                val nameById = targets.associate { (id, d) -> id to (d.string("name") ?: id) }
                val modules = targets.map { (id, d) ->
                    val productType = d.string("productType") ?: ""
                    ModuleRead(
                        key = nameById.getValue(id),
                        name = nameById.getValue(id),
                        dir = projectDir,
                        manifest = pbxprojPath,
                        application = productType.contains("application") || productType.contains("app-extension"),
                    )
                }
                val edges = targets.flatMap { (id, d) ->
                    val productType = d.string("productType") ?: ""
                    // For test bundles, every outgoing edge gets scope `test`.
                    val isTest = productType.contains("bundle.unit-test") || productType.contains("bundle.ui-testing")
                    d.stringList("dependencies").mapNotNull { depId ->
                        val targetId = objects.dict(depId)?.string("target") ?: return@mapNotNull null
                        // Only dependencies that resolve to a native target in `nameById` become
                        // edges.
                        val depName = nameById[targetId] ?: return@mapNotNull null
                        EdgeRead(nameById.getValue(id), depName, kind = "target dependency", scope = if (isTest) "test" else "main", exposed = false, file = pbxprojPath)
                    }
                }
                // A lone target with no edges is not reported.
                if (modules.size < 2 && edges.isEmpty()) return@mapNotNull null
                // The project is named after the bundle, e.g. `App` for `App.xcodeproj`.
                ProjectRead("xcode", "Xcode project", "xcode", xcodeprojPath.substringAfterLast('/').removeSuffix(".xcodeproj"), projectDir, pbxprojPath, modules, edges.distinct())
            }

    private fun NSDictionary.dict(key: String?): NSDictionary? = key?.let { objectForKey(it) as? NSDictionary }

    /**
     * Nested dictionaries and arrays give null; other values give their `toString` text.
     */
    private fun NSDictionary.string(key: String?): String? = (key?.let { objectForKey(it) })?.let { if (it is NSDictionary || it is NSArray) null else it.toString() }

    /**
     * A missing key or a non-array value gives an empty list.
     */
    private fun NSDictionary.stringList(key: String): List<String> = (objectForKey(key) as? NSArray)?.array?.map { it.toString() } ?: emptyList()
}
