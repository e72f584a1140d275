/*
 * Picks a language from the file name, falling back to a shell shebang on the first line; the
 * content lambda runs only when no name rule matches.
 */
package com.altatix.sourceparser

/** The languages recognised by file name or shebang, with the id their parser is asked for by. */
enum class Language(val id: String) {
    YAML("yaml"),
    DOCKERFILE("dockerfile"),
    BASH("bash"),
    ;

    companion object {
        /**
         * Matches lines such as "#!/bin/sh" or "#!/usr/bin/env bash".
         */
        private val shellShebang = Regex("""^#!.*\b(bash|sh)\b""")

        fun detect(fileName: String, content: () -> String): Language? = when {
            fileName.endsWith(".yaml") || fileName.endsWith(".yml") -> YAML
            // Exact name only, so Dockerfile.dev is not matched.
            fileName == "Dockerfile" -> DOCKERFILE
            fileName.endsWith(".sh") || fileName.endsWith(".bash") -> BASH
            // Empty content yields an empty first line, which does not match.
            shellShebang.containsMatchIn(content().lineSequence().firstOrNull().orEmpty()) -> BASH
            else -> null
        }
    }
}
