/*
 * Checks YamlValueIndex.create on a small values file: entries are found by key paths in which
 * list items appear as "[n]" segments, and each entry carries a short summary of its value.
 */
package app.graphql

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class YamlValueIndexTest {
    private val text = """
        image:
          repository: nginx
          tag: "1.25"
        ports:
          - name: http
            port: 80
          - name: https
        hosts: [a.example, b.example]
        note: a long   line of text that runs well past the forty character cut
    """.trimIndent()

    @Test
    fun `create indexes keys, list items and summaries`() {
        val index = YamlValueIndex.create(Path.of("values.yaml"), text)
        // A map is summarised as its keys in braces and a list as its item count; a scalar keeps
        // its text, quotes included.
        assertEquals("{ repository, tag }", index.findEntry(listOf("image"))!!.summary)
        assertEquals("\"1.25\"", index.findEntry(listOf("image", "tag"))!!.summary)
        assertEquals("[2 items]", index.findEntry(listOf("ports"))!!.summary)
        assertEquals("https", index.findEntry(listOf("ports", "[1]", "name"))!!.summary)
        // `[]` (a range element in a template) matches any list index; the first entry wins.
        assertEquals("http", index.findEntry(listOf("ports", "[]", "name"))!!.summary)
        // A list must be stepped through with an index or "[]" segment; a path that skips it finds
        // nothing.
        assertNull(index.findEntry(listOf("ports", "name")))
        // Runs of spaces are collapsed and the text is cut, here keeping 39 characters before the
        // ellipsis.
        assertEquals("a long line of text that runs well past…", index.findEntry(listOf("note"))!!.summary)

        // The nearest entry is the deepest existing prefix of the path; the smallest key or value
        // entry is the innermost one whose key or value covers the offset.
        assertEquals(listOf("image", "tag"), index.findNearestEntry(listOf("image", "tag", "x"))!!.path)
        assertEquals(listOf("image", "repository"), index.findSmallestKeyEntry(text.indexOf("repository"))!!.path)
        assertEquals(listOf("ports", "[0]", "port"), index.findSmallestValueEntry(text.indexOf("80"))!!.path)
    }
}
