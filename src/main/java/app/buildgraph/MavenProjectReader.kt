package app.buildgraph

import com.altatix.buildgraph.read.EdgeRead
import com.altatix.buildgraph.read.ModuleRead
import com.altatix.buildgraph.read.ProjectRead
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.Locator
import org.xml.sax.helpers.DefaultHandler
import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

internal class MavenProjectReader : ProjectReader {

    /**
     * Each aggregator `pom.xml` (one that no other pom lists under `<modules>`) yields at most one
     * project. A pom that can't be read or parsed is left out.
     */
    override fun listProjects(workspace: CargoWorkspace): List<ProjectRead> {
        val poms = workspace.findByName("pom.xml").mapNotNull { path ->
            workspace.readFile(path)?.let { text -> runCatching { parsePom(path, text) }.getOrNull() }
        }.associateBy { it.path }
        val listed = poms.values.flatMap { pom -> pom.modules.mapNotNull { modulePom(pom, it) } }.toSet()
        return poms.values.filterNot { it.path in listed }.mapNotNull { readProject(workspace, it, poms) }
    }

    private fun readProject(workspace: CargoWorkspace, rootPom: Pom, poms: Map<String, Pom>): ProjectRead? {
        // The modules are every pom reached through <modules>, nested aggregators included, in
        // the order they are listed; the aggregator itself only groups them.
        val reached = LinkedHashMap<String, Pom>()
        fun visit(pom: Pom) {
            pom.modules.mapNotNull { modulePom(pom, it) }.mapNotNull(poms::get).forEach { module ->
                if (module.path != rootPom.path && reached.putIfAbsent(module.path, module) == null) visit(module)
            }
        }
        visit(rootPom)
        // A build with no modules is not reported at all.
        if (reached.isEmpty()) return null
        val byArtifact = reached.values.filter { it.artifactId != null }.associateBy { it.artifactId!! }
        val modules = byArtifact.values.map { pom ->
            ModuleRead(pom.artifactId!!, pom.artifactId, CargoWorkspace.parentDir(pom.path), pom.path, pom.packaging in APPLICATION_PACKAGING)
        }

        val edges = mutableListOf<EdgeRead>()
        byArtifact.values.forEach { pom ->
            pom.dependencies.forEach { dependency ->
                // A dependency outside the build adds no edge; neither does one on the module itself.
                val target = byArtifact[dependency.artifactId]
                    ?.takeIf { dependency.groupId(pom) == null || dependency.groupId(pom) == it.groupId }
                    ?: return@forEach
                if (target.path == pom.path) return@forEach
                val kind = dependency.scope ?: "compile"
                val scope = ScopeRules.classifyScope(kind, false)
                edges.add(
                    EdgeRead(
                        from = pom.artifactId!!,
                        to = target.artifactId!!,
                        kind = kind,
                        scope = scope,
                        exposed = ScopeRules.isApiModule(target.artifactId, scope),
                        file = pom.path,
                        line = dependency.line,
                    ),
                )
            }
        }
        val dir = CargoWorkspace.parentDir(rootPom.path)
        return ProjectRead(
            kind = "maven",
            label = "Maven",
            icon = "maven",
            name = rootPom.artifactId
                ?: dir.substringAfterLast('/').ifEmpty { workspace.root.fileName?.toString() ?: "Maven build" },
            dir = dir,
            manifest = rootPom.path,
            modules = modules,
            edges = edges.distinct(),
        )
    }

    /** The path of the pom a `<module>` entry names: a folder holding `pom.xml`, or a pom file itself. */
    private fun modulePom(pom: Pom, module: String): String? {
        val path = CargoWorkspace.normalizePath(CargoWorkspace.parentDir(pom.path), module.trim()) ?: return null
        return if (path.endsWith(".xml")) path else CargoWorkspace.joinPath(path, "pom.xml")
    }

    /** What the reader needs of one pom; the group falls back to the `<parent>`'s. */
    private class Pom(
        val path: String,
        val groupId: String?,
        val artifactId: String?,
        val packaging: String,
        val modules: List<String>,
        val dependencies: List<Dependency>,
    )

    private class Dependency(val groupId: String?, val artifactId: String?, val scope: String?, val line: Int) {
        /** The dependency's group, with the declaring pom's own group put in; null when it is set by another property. */
        fun groupId(pom: Pom): String? =
            if (groupId == "\${project.groupId}" || groupId == "\${project.parent.groupId}") pom.groupId
            else groupId?.takeUnless { it.contains("\${") }
    }

    /** Reads a pom with the JDK's SAX parser, which also gives each `<dependency>` its line. */
    private fun parsePom(path: String, text: String): Pom {
        val factory = SAXParserFactory.newInstance().apply {
            isNamespaceAware = true
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val values = HashMap<String, String>()
        val modules = mutableListOf<String>()
        val dependencies = mutableListOf<Dependency>()
        factory.newSAXParser().parse(InputSource(StringReader(text)), object : DefaultHandler() {
            private val elements = ArrayList<String>()
            private val chars = StringBuilder()
            private var locator: Locator? = null
            private var dependency = HashMap<String, String>()
            private var dependencyLine = 0

            override fun setDocumentLocator(locator: Locator) {
                this.locator = locator
            }

            override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
                elements += localName
                chars.setLength(0)
                if (elements.joinToString("/") == "project/dependencies/dependency") {
                    dependency = HashMap()
                    dependencyLine = locator?.lineNumber ?: 0
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                chars.append(ch, start, length)
            }

            override fun endElement(uri: String, localName: String, qName: String) {
                val element = elements.joinToString("/")
                val value = chars.toString().trim()
                when (element) {
                    "project/groupId", "project/artifactId", "project/packaging", "project/parent/groupId" -> values[element] = value
                    "project/modules/module" -> modules += value
                    "project/dependencies/dependency/groupId", "project/dependencies/dependency/artifactId",
                    "project/dependencies/dependency/scope" -> dependency[localName] = value
                    "project/dependencies/dependency" -> dependencies += Dependency(
                        dependency["groupId"], dependency["artifactId"], dependency["scope"], dependencyLine,
                    )
                }
                elements.removeAt(elements.size - 1)
                chars.setLength(0)
            }
        })
        return Pom(
            path,
            values["project/groupId"] ?: values["project/parent/groupId"],
            values["project/artifactId"],
            values["project/packaging"] ?: "jar",
            modules,
            dependencies,
        )
    }

    companion object {
        /** Packagings that deploy as an application. */
        private val APPLICATION_PACKAGING = setOf("war", "ear")
    }
}
