package com.altatix.projectmodel.gradle

/** What a Gradle settings file names: the root project's name, when it is set. */
class GradleSettings(val rootProjectName: String?) {
    companion object {
        /**
         * Reads `rootProject.name = "x"` (Kotlin) or `rootProject.name = 'x'` (Groovy) from a
         * settings file. A line that starts with a comment is not read, the last assignment wins,
         * and a name built by code (a string template) gives null.
         */
        fun parse(path: String, text: String): GradleSettings =
            GradleSettings(NAME.findAll(text).lastOrNull()?.groupValues?.get(2)?.takeIf { it.isNotBlank() })

        private val NAME = Regex("""^\s*rootProject\.name\s*=\s*(["'])([^"'$\n]*)\1\s*;?\s*(//.*)?$""", RegexOption.MULTILINE)
    }
}
