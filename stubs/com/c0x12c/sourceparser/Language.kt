// Part of a small line-based stand-in for the source-parser library, which cannot be had here.
package com.c0x12c.sourceparser

/** The languages the parser reads. */
enum class Language {
    KOTLIN, JAVA, PYTHON;

    companion object {
        /**
         * The language of [fileName] by its extension, or null for any other extension.
         * Only a name without an extension is read by [snippet]'s shebang line.
         */
        fun forPath(fileName: String, snippet: () -> String): Language? {
            val name = fileName.substringAfterLast('/')
            if ('.' !in name) {
                val first = snippet().lineSequence().firstOrNull().orEmpty()
                return if (first.startsWith("#!") && "python" in first) PYTHON else null
            }
            return when (name.substringAfterLast('.')) {
                "kt", "kts" -> KOTLIN
                "java" -> JAVA
                "py" -> PYTHON
                else -> null
            }
        }
    }
}
