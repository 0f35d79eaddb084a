package app.buildgraph

/** Python package names as pip and uv compare them. */
internal object NameUtils {
    // PEP 508: a name starts and ends with a letter or digit, with `-`, `_` or `.` between.
    private val NAME = Regex("""^\s*([A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?)\s*""")

    /**
     * The normalized name of the PEP 508 requirement [requirement], e.g. `Foo_Bar[x] >= 1; os_name == "nt"`
     * gives `foo-bar`; null when it does not start with a name or the name is followed by anything
     * but extras, a version, a URL or a marker.
     */
    fun normalizeName(requirement: String): String? {
        val match = NAME.find(requirement) ?: return null
        val rest = requirement.substring(match.range.last + 1)
        if (rest.isNotEmpty() && rest[0] !in "[(<>=!~;@") return null
        return normalizeKey(match.groupValues[1])
    }

    /** PEP 503: lower case, each run of `-`, `_` and `.` made one `-`. */
    fun normalizeKey(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")
}
