/*
 * Turns source text into ParseNode trees by language id and pairs each tree with its text in
 * HclParser. Most ids run a tree-sitter grammar, and every node's UTF-8 byte offsets are converted
 * into String indices so that later substring calls and Spans line up with the Kotlin text.
 * Starlark reuses the Python grammar, terraform and hcl share one grammar loaded through JNA, and
 * proto and gotmpl go to separate parse functions. The factory also carries small text helpers the
 * indexes share.
 */
package app.graphql

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import org.treesitter.AnonymousLanguage
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterDockerfile
import org.treesitter.TreeSitterGraphql
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterSql
import org.treesitter.TreeSitterYaml
import stubs.GoTemplateParser
import stubs.ProtoParser

/** The text and the syntax tree of one parse. */
class HclParser(private val source: String, private val root: ParseNode) {
    /**
     * root and rootNode return the same node.
     */
    fun root(): ParseNode = root
    fun rootNode(): ParseNode = root
    /**
     * The node must come from this parse, because its offsets index this source.
     */
    fun text(node: ParseNode): String = source.substring(node.startOffset, node.endOffset)
    fun textOf(node: ParseNode): String = text(node)
}

/** Parses text by language id, and the small text helpers the indexes share. */
object HclParserFactory {
    /**
     * Each call builds a fresh tree; an id missing from this map makes parse return null.
     */
    private val parsers: Map<String, (String) -> ParseNode> = mapOf(
        "graphql" to treeSitter(::TreeSitterGraphql),
        "yaml" to treeSitter(::TreeSitterYaml),
        "dockerfile" to treeSitter(::TreeSitterDockerfile),
        "bash" to treeSitter(::TreeSitterBash),
        "sql" to treeSitter(::TreeSitterSql),
        // Starlark is a Python dialect with the same node types.
        "starlark" to treeSitter(::TreeSitterPython),
        "terraform" to treeSitter(::TreeSitterHcl),
        "hcl" to treeSitter(::TreeSitterHcl),
        // Stand-in parser (stubs/): no registry serves a tree-sitter proto grammar.
        "proto" to ProtoParser::parse,
        // Stand-in parser (stubs/): no registry serves a tree-sitter Go-template grammar.
        "gotmpl" to GoTemplateParser::parse,
    )

    /** The parse of [text] as [languageId], or null when no parser serves that id. */
    fun parse(languageId: String, text: String): HclParser? =
        parsers[languageId]?.let { HclParser(text, it(text)) }

    /**
     * Same result as parse.
     */
    fun create(languageId: String, text: String): HclParser? = parse(languageId, text)

    /** Strips one pair of matching surrounding quotes. */
    fun unquote(text: String): String =
        if (text.length >= 2 && text.first() == text.last() && text.first() in "\"'`") text.substring(1, text.length - 1)
        else text

    /** GraphQL type text without whitespace: `[ User ! ] !` → `[User!]!`. */
    fun normalizeType(text: String): String = text.filterNot { it.isWhitespace() }

    /** A scalar value as one short line. */
    fun summarize(text: String): String {
        // Collapses every run of whitespace, newlines included, to one space.
        val line = text.trim().replace(Regex("\\s+"), " ")
        // For example, a 50-character line becomes its first 39 characters plus the ellipsis, 40
        // in all; a line of exactly 40 is kept whole.
        return if (line.length > 40) line.take(39) + "…" else line
    }

    /**
     * The language is created inside the lambda, so the native HCL library is only loaded on the
     * first hcl or terraform parse; a null old tree means a parse from scratch.
     */
    private fun treeSitter(language: () -> TSLanguage): (String) -> ParseNode = { text ->
        val parser = TSParser()
        parser.setLanguage(language())
        toParseNode(parser.parseString(null, text).rootNode, null, stringIndices(text))
    }

    /** Tree-sitter reports UTF-8 byte offsets: the String index of each byte offset of [text]. */
    private fun stringIndices(text: String): IntArray {
        // One slot per byte plus one, so the end offset, which equals the byte length, also has an
        // index.
        val indices = IntArray(text.toByteArray().size + 1)
        var byte = 0
        var index = 0
        while (index < text.length) {
            // For "aé": 'a' fills byte 0 with index 0, 'é' takes two bytes that both map to index
            // 1, giving [0, 1, 1, 2]; a supplementary code point fills four bytes and advances the
            // index by two chars.
            val codePoint = text.codePointAt(index)
            val width = String(Character.toChars(codePoint)).toByteArray().size
            repeat(width) { indices[byte++] = index }
            index += Character.charCount(codePoint)
        }
        // The end-of-text byte offset maps to text.length.
        indices[byte] = text.length
        return indices
    }

    /**
     * Converts the whole tree eagerly, including anonymous tokens; the field label comes from the
     * parent, and parent links are set by ParseNode's init.
     */
    private fun toParseNode(node: TSNode, fieldName: String?, indices: IntArray): ParseNode = ParseNode(
        type = node.type,
        startOffset = indices[node.startByte],
        endOffset = indices[node.endByte],
        children = (0 until node.childCount).map { toParseNode(node.getChild(it), node.getFieldNameForChild(it), indices) },
        fieldLabel = fieldName,
        isNamed = node.isNamed,
        isError = node.isError,
        missing = node.isMissing,
    )
}

/**
 * The tree-sitter HCL grammar: the build compiles it from its npm package's C sources into
 * libtree-sitter-hcl.so on the classpath (scripts/build-hcl-grammar.sh), and JNA loads it.
 */
private class TreeSitterHcl : AnonymousLanguage(
    Pointer.nativeValue(NativeLibrary.getInstance("tree-sitter-hcl").getFunction("tree_sitter_hcl").invokePointer(emptyArray())),
)

/** ProtoFileIndex's name for [HclParserFactory]. */
typealias SyntaxSupport = HclParserFactory

/**
 * Package-level shortcut to HclParserFactory.unquote.
 */
internal fun unquote(text: String): String = HclParserFactory.unquote(text)
