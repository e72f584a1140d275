/*
 * Compares a values-file key path with a lookup path, where `[]` may stand for any list index.
 */
package app.graphql

/**
 * For example, ["a", "[2]", "b"] matches ["a", "[]", "b"], but not ["a", "[]"], because the
 * lengths differ.
 */
object PathMatcher {
    /** Same length and equal segments, where a `[]` key matches any `[n]` segment. */
    fun matches(entryPath: List<String>, keys: List<String>): Boolean =
        entryPath.size == keys.size && entryPath.zip(keys).all { (segment, key) ->
            segment == key || (key == "[]" && segment.startsWith("[") && segment.endsWith("]"))
        }
}
