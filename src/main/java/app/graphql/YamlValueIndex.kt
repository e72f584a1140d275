package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.helm.ValuesEntry
import com.altatix.sourceparser.Language
import java.nio.file.Path

// Index of the values entries scanned out of a chart values YAML via the structural parser.
class YamlValueIndex(
  val path: Path,
  val source: HclSource,
  val entries: List<ValuesEntry>,
) {

  fun findEntry(keys: List<String>): ValuesEntry? = entries.firstOrNull { PathMatcher.matches(it.path, keys) }

  // Tries ever shorter prefixes of the key path, longest first.
  fun findNearestEntry(keys: List<String>): ValuesEntry? =
    (keys.size - 1 downTo 1).firstNotNullOfOrNull { length -> findEntry(keys.take(length)) }

  /**
   * Ties keep the earliest entry in scan order.
   */
  fun findSmallestKeyEntry(offset: Int): ValuesEntry? =
    entries.filter { it.key.contains(offset) }.minByOrNull { it.key.end - it.key.start }

  /**
   * A parent's value span encloses its children's, so the narrowest match is the innermost value.
   * For a nested `b: 1` under `a:`, both values contain the offset and b's wins.
   */
  fun findSmallestValueEntry(offset: Int): ValuesEntry? =
    entries.filter { it.valueSpan?.contains(offset) == true }.minByOrNull { it.valueSpan!!.end - it.valueSpan!!.start }

  companion object {

    val LANGUAGE_ID: String = Language.YAML.id

    fun create(path: Path, text: String): YamlValueIndex {
      val source = HclSource(text)
      // If the text cannot be parsed, the index is empty but keeps the source.
      val parser = HclParserFactory.parse(LANGUAGE_ID, text)
        ?: return YamlValueIndex(path, source, emptyList())
      fun describeValue(node: ParseNode?): String {
        if (node == null) return "null"
        // A mapping or sequence that belongs directly to this value (no pair in between) is summarized by its shape.
        val container = node.descendants().firstOrNull {
          // Only the first container in document order is checked; if a pair lies between it and
          // the value, the value's text is summarized instead.
          it.type in setOf("block_mapping", "flow_mapping", "block_sequence", "flow_sequence")
        }?.takeIf { candidate ->
          candidate.ancestors().takeWhile { it !== node }.none { ancestor -> ancestor.type.endsWith("_pair") }
        }
        return when (container?.type) {
          null -> HclParserFactory.summarize(parser.text(node))
          "block_mapping", "flow_mapping" -> {
            val keys = container.children().filter { it.type.endsWith("_pair") }
              .mapNotNull { pair -> pair.field("key")?.let { key -> parser.text(key) } }
            "{ ${keys.joinToString(", ")} }"
          }
          else -> {
            // Punctuation and error nodes are not counted as items.
            val count = container.children().count { it.isNamed && !it.isError }
            "[$count ${if (count == 1) "item" else "items"}]"
          }
        }
      }

      fun collect(node: ParseNode, keys: List<String>, out: MutableList<ValuesEntry>) {
        when (node.type) {
          // a pair emits an entry for its key and then descends into its value
          "block_mapping_pair", "flow_pair" -> {
            val keyNode = node.field("key") ?: return
            // Trimming and unquoting let quoted and bare keys yield the same path segment.
            val key = HclParserFactory.unquote(parser.text(keyNode).trim())
            val valueNode = node.field("value")
            // The entry is added before recursing, so parents precede their children and findEntry
            // meets the outer path first.
            out += ValuesEntry(
              keys + key,
              Span.fromNode(keyNode),
              valueNode?.let { Span.fromNode(it) },
              describeValue(valueNode),
            )
            if (valueNode != null) collect(valueNode, keys + key, out)
          }
          // a sequence contributes indexes so sibling mappings in one list stay distinguishable
          "block_sequence" -> node.children().filter { it.type == "block_sequence_item" }.forEachIndexed { index, item ->
            item.children().forEach { collect(it, keys + "[$index]", out) }
          }
          "flow_sequence" -> node.children().filter { it.isNamed && !it.isError }.forEachIndexed { index, item ->
            collect(item, keys + "[$index]", out)
          }
          else -> node.children().forEach { collect(it, keys, out) }
        }
      }
      val entries = mutableListOf<ValuesEntry>()
      collect(parser.root(), emptyList(), entries)
      return YamlValueIndex(path, source, entries)
    }
  }
}
