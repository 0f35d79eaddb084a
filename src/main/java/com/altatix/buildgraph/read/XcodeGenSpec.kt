package com.altatix.buildgraph.read

import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.ScalarNode

/** Reads the `targets:` block of an XcodeGen spec. */
object XcodeGenSpec {

    data class Target(val name: String, val spec: Map<String, Any?>, val line: Int?)
    /** Whether [text] is an XcodeGen spec (a YAML with a top-level `targets:` map). */
    fun hasTargets(text: String): Boolean = (loadYaml(text) as? Map<String, Any?>)?.get("targets") is Map<*, *>

    /** The project name and the targets in [text]'s `targets:` block, in declaration order; null if there is no such block. */
    fun parseProject(text: String): Pair<String?, List<Target>>? {
        val doc = loadYaml(text) as? Map<String, Any?> ?: return null
        val targets = doc["targets"] as? Map<*, *> ?: return null
        val templates = doc["targetTemplates"] as? Map<String, Any?> ?: emptyMap()
        val lines = targetLines(text)
        val out = mutableListOf<Target>()
        for ((rawName, raw) in targets) {
            val name = rawName?.toString() ?: continue
            val specMap = raw as? Map<String, Any?> ?: continue
            val base = resolveTarget(name, specMap.stringKeyed(), templates)
            for ((displayName, spec) in expandPlatforms(name, base)) {
                // Every platform copy shares the line of the declared name, since lines are keyed
                // before expansion.
                out.add(Target(displayName, spec, lines[name]))
            }
        }
        return doc["name"]?.toString() to out
    }

    /**
     * Malformed YAML yields null, so callers see no targets.
     */
    private fun loadYaml(text: String): Any? = runCatching { Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) }.getOrNull()

    /** The 1-based source line of each target under the `targets:` block, keyed by target name. */
    private fun targetLines(text: String): Map<String, Int> = runCatching {
        val root = Yaml(SafeConstructor(LoaderOptions())).compose(StringReader(text)) as? MappingNode
            ?: return@runCatching emptyMap<String, Int>()
        val targetsNode = root.value.firstOrNull { (it.keyNode as? ScalarNode)?.value == "targets" }?.valueNode as? MappingNode
            ?: return@runCatching emptyMap<String, Int>()
        // `startMark.line` is 0-based. For a repeated key, `toMap` keeps the last line.
        targetsNode.value.mapNotNull { t -> (t.keyNode as? ScalarNode)?.let { it.value to (it.startMark.line + 1) } }.toMap()
    }.getOrDefault(emptyMap())

    private fun Map<*, *>.stringKeyed(): Map<String, Any?> = entries.associate { (k, v) -> k.toString() to v }

    /** Merges [top] over [base]: nested maps merge, lists concatenate ([base]'s first), and a `:REPLACE` key overwrites the key without the suffix. */
    fun merge(top: Map<String, Any?>, base: Map<String, Any?>): Map<String, Any?> {
        val out = LinkedHashMap(base)
        for ((k, value) in top) {
            val baseValue = out[k]
            when {
                // The suffixed key is never kept. The bare key takes [top]'s value whatever [base]
                // held, e.g. `deps:REPLACE: [x]` over `deps: [a]` gives `deps: [x]`.
                k.endsWith(":REPLACE") -> out[k.removeSuffix(":REPLACE")] = value
                value is Map<*, *> && baseValue is Map<*, *> -> out[k] = merge(value as Map<String, Any?>, baseValue as Map<String, Any?>)
                // [base]'s items come first: `[a]` in [base] and `[b]` in [top] give `[a, b]`.
                value is List<*> && baseValue is List<*> -> out[k] = baseValue + value
                else -> out[k] = value
            }
        }
        return out
    }

    /** Replaces `${key}` placeholders from [params] in strings, map keys and values, and list items. */
    fun substitute(value: Any?, params: Map<String, String>): Any? = when (value) {
        is String -> params.entries.fold(value) { s, (k, v) -> s.replace("\${$k}", v) }
        is Map<*, *> -> value.entries.associate { (k, v) -> (substitute(k?.toString(), params) as String) to substitute(v, params) }
        is List<*> -> value.map { substitute(it, params) }
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    /** XcodeGen's `platform:` expansion: one target per platform, suffix/prefix `${platform}`. */
    private fun expandPlatforms(name: String, spec: Map<String, Any?>): List<Pair<String, Map<String, Any?>>> {
        // A single platform value, not a list, leaves the target unexpanded.
        val platforms = spec["platform"] as? List<*> ?: return listOf(name to spec)
        val list = platforms.mapNotNull { it?.toString() }
        // With the default suffix, `App` with `platform: [iOS, macOS]` becomes `App_iOS` and
        // `App_macOS`.
        val suffix = spec["platformSuffix"]?.toString() ?: "_\${platform}"
        val prefix = spec["platformPrefix"]?.toString() ?: ""
        return list.map { plat ->
            val vars = mapOf("platform" to plat)
            ("${substitute(prefix, vars)}$name${substitute(suffix, vars)}") to (substitute(spec, vars) as Map<String, Any?>).stringKeyed()
        }
    }

    /** DFS a target's `templates:` list -> template names, depth-first in declaration order. */
    private fun collectTemplateNames(spec: Map<*, *>, tpls: Map<*, *>, out: MutableList<String>, seen: MutableSet<String> = HashSet()) {
        for (n in (spec["templates"] as? List<*> ?: emptyList<Any?>()).mapNotNull { it?.toString() }) {
            // A name already seen is skipped: a template reached through several paths is listed
            // once, at its first position, and a cycle of templates ends.
            if (!seen.add(n)) continue
            val tplSpec = tpls[n] as? Map<*, *> ?: continue
            collectTemplateNames(tplSpec, tpls, out, seen)
            // A template is added only after the templates it uses, so each template follows its
            // own dependencies in the list.
            out.add(n)
        }
    }

    /** Applies a target's `templates:`: the templates fold in order, then the target's own spec overrides.
     *  `${target_name}` and then the `templateAttributes` values are substituted into the result. */
    private fun resolveTarget(targetName: String, spec: Map<String, Any?>, templates: Map<*, *>): Map<String, Any?> {
        val names = mutableListOf<String>()
        collectTemplateNames(spec, templates, names)
        if (names.isEmpty()) return spec
        // Each template merges over everything before it, so later templates win on conflicting
        // keys.
        val templateBase = names.fold(emptyMap<String, Any?>()) { acc, n -> (templates[n] as? Map<*, *>)?.let { merge(it.stringKeyed(), acc) } ?: acc }
        // `${target_name}` is filled before `templateAttributes` are read, so attribute values
        // that use it already hold the target name.
        val resolved = (substitute(merge(spec, templateBase), mapOf("target_name" to targetName)) as Map<*, *>).stringKeyed()
        val attributes = resolved["templateAttributes"] as? Map<String, Any?> ?: return resolved
        // A null attribute value is substituted as an empty string.
        return substitute(resolved, attributes.mapValues { it.value?.toString() ?: "" }) as Map<String, Any?>
    }

}
