// Stand-in for a tree-sitter Protocol Buffers grammar, which no registry reachable here serves.
// It builds the syntax tree that ProtoFileIndex reads (source_file, package, import, message,
// enum, service, rpc, extend, oneof, fields and message_or_enum_type nodes); positions are String
// indices. Options, reserved ranges, field numbers and punctuation are left out of the tree.
package stubs

import app.graphql.ParseNode

internal class ProtoParser private constructor(private val text: String) {
    private class Token(val text: String, val start: Int, val end: Int) {
        val isWord: Boolean get() = text[0].isLetter() || text[0] == '_' || text[0] == '.'
    }

    private val tokens = tokenize()
    private var pos = 0

    companion object {
        private val scalars = setOf(
            "double", "float", "int32", "int64", "uint32", "uint64", "sint32", "sint64",
            "fixed32", "fixed64", "sfixed32", "sfixed64", "bool", "string", "bytes",
        )
        private val skipped = setOf("syntax", "edition", "option", "reserved", "extensions", ";")

        /**
         * Parsing stops at a } that closes nothing at the top level, so the rest of the file is
         * left out of the tree; protoc reports a syntax error there instead.
         */
        fun parse(text: String): ParseNode = ProtoParser(text).let { ParseNode("source_file", 0, text.length, it.elements()) }
    }

    private fun tokenize(): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val end = when {
                c.isWhitespace() -> { i++; continue }
                text.startsWith("//", i) -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; continue }
                text.startsWith("/*", i) -> { i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; continue }
                c == '"' || c == '\'' -> {
                    var j = i + 1
                    while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
                    minOf(j + 1, text.length)
                }
                c.isLetterOrDigit() || c == '_' || c == '.' && text.getOrNull(i + 1)?.isLetter() == true -> {
                    var j = i + 1
                    while (j < text.length && (text[j].isLetterOrDigit() || text[j] == '_' || text[j] == '.')) j++
                    j
                }
                else -> i + 1
            }
            out += Token(text.substring(i, end), i, end)
            i = end
        }
        return out
    }

    private fun peek(): String? = tokens.getOrNull(pos)?.text
    private fun next(): Token = tokens[pos++]
    private fun accept(vararg texts: String): Token? = if (peek() in texts) next() else null
    private fun lastEnd(): Int = tokens[pos - 1].end

    private fun ident(token: Token) = ParseNode("identifier", token.start, token.end)
    private fun typeRef(token: Token) =
        if (token.isWord && token.text !in scalars) ParseNode("message_or_enum_type", token.start, token.end) else null

    /** Skips to the end of a statement: its `;`, or the `}` of a block it opens. */
    private fun skipStatement() {
        var depth = 0
        while (pos < tokens.size) {
            when (next().text) {
                "{" -> depth++
                "}" -> if (--depth <= 0) { if (depth < 0) pos--; return }
                ";" -> if (depth == 0) return
            }
        }
    }

    /** The elements up to the `}` that ends the enclosing block (or the end of the text). */
    private fun elements(element: (MutableList<ParseNode>) -> Unit = ::element): List<ParseNode> {
        val out = mutableListOf<ParseNode>()
        while (pos < tokens.size && peek() != "}") {
            val before = pos
            element(out)
            if (pos == before) next()
        }
        return out
    }

    /** `{ … }` as a node of [type] holding the elements. */
    private fun block(type: String, element: (MutableList<ParseNode>) -> Unit = ::element): ParseNode? {
        val open = accept("{") ?: return null
        val children = elements(element)
        accept("}")
        return ParseNode(type, open.start, lastEnd(), children)
    }

    /** `keyword Name { … }` with its name node and body. */
    private fun declaration(out: MutableList<ParseNode>, type: String, body: () -> List<ParseNode>) {
        val start = next()
        val name = tokens.getOrNull(pos)?.takeIf { it.isWord }?.let { next() } ?: return
        val nameNode = ParseNode("${type}_name", name.start, name.end, listOf(ident(name)))
        val children = listOf(nameNode) + body()
        out += ParseNode(type, start.start, lastEnd(), children)
    }

    private fun element(out: MutableList<ParseNode>) {
        val start = tokens[pos]
        when (start.text) {
            in skipped -> skipStatement()
            "package" -> {
                next()
                val name = next()
                out += ParseNode("package", start.start, name.end, listOf(ParseNode("full_ident", name.start, name.end)))
                skipStatement()
            }
            "import" -> {
                next()
                accept("public", "weak")
                val literal = tokens.getOrNull(pos)?.takeIf { it.text[0] == '"' || it.text[0] == '\'' }
                if (literal != null) {
                    next()
                    val content = if (literal.end - literal.start > 2) {
                        listOf(ParseNode("string_content", literal.start + 1, literal.end - 1))
                    } else emptyList()
                    out += ParseNode("import", start.start, literal.end, listOf(ParseNode("string", literal.start, literal.end, content, "path")))
                }
                skipStatement()
            }
            "message" -> declaration(out, "message") { listOfNotNull(block("message_body")) }
            "enum" -> declaration(out, "enum") { listOfNotNull(block("enum_body", ::enumField)) }
            "service" -> declaration(out, "service") { block("service_body")?.children.orEmpty() }
            "rpc" -> declaration(out, "rpc") { rpcTypes() }
            "oneof" -> declaration(out, "oneof") { block("oneof_body")?.children.orEmpty() }
            "extend" -> {
                next()
                val target = next()
                val fields = block("extend_body")?.children.orEmpty()
                out += ParseNode("extend", start.start, lastEnd(), listOfNotNull(typeRef(target)) + fields)
            }
            "map" -> if (tokens.getOrNull(pos + 1)?.text == "<") {
                pos += 2
                val types = mutableListOf<ParseNode>()
                while (pos < tokens.size && peek() != ">" && peek() != ";") next().let { token -> typeRef(token)?.let { types += it } }
                accept(">")
                val name = next()
                out += ParseNode("map_field", start.start, name.end, types + ident(name))
                skipStatement()
            } else field(out)
            else -> field(out)
        }
    }

    /** `[label] Type name = N [options];` */
    private fun field(out: MutableList<ParseNode>) {
        val start = tokens[pos]
        accept("optional", "repeated", "required")
        val type = next()
        // A line whose type is not a word, such as a stray "= 1;", is dropped token by token with
        // no node; protoc rejects such a line as a syntax error.
        if (!type.isWord) return
        val name = tokens.getOrNull(pos)?.takeIf { it.isWord }?.let { next() }
        out += ParseNode("field", start.start, name?.end ?: type.end, listOfNotNull(typeRef(type), name?.let(::ident)))
        skipStatement()
    }

    private fun enumField(out: MutableList<ParseNode>) {
        val name = tokens[pos]
        if (name.text !in skipped && name.isWord) {
            next()
            out += ParseNode("enum_field", name.start, name.end, listOf(ident(name)))
        }
        skipStatement()
    }

    /** `(stream? Request) returns (stream? Response)`, then `;` or an options block. */
    private fun rpcTypes(): List<ParseNode> {
        val types = mutableListOf<ParseNode>()
        while (pos < tokens.size && peek() != ";" && peek() != "{" && peek() != "}") {
            val token = next()
            if (token.text != "stream" && token.text != "returns") typeRef(token)?.let { types += it }
        }
        skipStatement()
        return types
    }
}
