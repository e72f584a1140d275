/*
 * Holds the fixed set of Bazel built-in function names, so that a call to one of them is never
 * recorded as declaring a target.
 */
package app.graphql

object BzlNames {
    /**
     * Mixes module-file functions such as bazel_dep and use_repo with BUILD-file ones like glob
     * and select, because one set serves both kinds of file.
     */
    private val builtins = setOf(
        "module", "bazel_dep", "workspace", "package", "exports_files", "glob", "select", "licenses",
        "load", "register_toolchains", "register_execution_platforms", "use_extension", "use_repo",
        "local_path_override", "git_override", "archive_override", "single_version_override",
        "multiple_version_override", "depset", "struct", "provider", "rule", "aspect", "print", "fail",
        "existing_rule", "existing_rules", "package_name", "repository_name", "subpackages",
    )

    /** Bazel's built-in functions that are not rules: calling them never declares a target. */
    fun builtinNames(): Set<String> = builtins
}
