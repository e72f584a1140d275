// Stand-in for a tree-sitter Go-template grammar, which no registry reachable here serves.
// It parses Go's text/template language (as Helm charts use it) into the syntax tree that
// TemplateIndex reads: text, define/block/template/range/with/if actions, pipelines, function and
// method calls, variables, fields, selectors and literals, with their field names. Positions are
// String indices; punctuation and comments are left out of the tree.
package stubs

import app.graphql.ParseNode

internal class GoTemplateParser private constructor(private val text: String) {
    private class Token(val kind: String, val start: Int, val end: Int)

    private val tokens = mutableListOf<Token>()
    private var pos = 0

    companion object {
        fun parse(text: String): ParseNode {
            val parser = GoTemplateParser(text)
            parser.tokenize()
            val nodes = mutableListOf<ParseNode>()
            while (parser.pos < parser.tokens.size) {
                // Unlike Go's text/template parser, which rejects a {{end}} or {{else}} that
                // closes nothing, this stub drops it and keeps parsing.
                nodes += parser.list()
                // A stray {{end}} or {{else}} at the top level is skipped.
                if (parser.pos < parser.tokens.size) parser.closeAction()
            }
            return ParseNode("template", 0, text.length, nodes)
        }
    }

    // ---- Lexing ----

    private fun tokenize() {
        var i = 0
        while (i < text.length) {
            val open = text.indexOf("{{", i).let { if (it < 0) text.length else it }
            if (open > i) tokens += Token("text", i, open)
            if (open == text.length) return
            i = open + 2
            if (text.startsWith("-", i) && text.getOrNull(i + 1)?.isWhitespace() == true) i++
            while (i < text.length && text[i].isWhitespace()) i++
            if (text.startsWith("/*", i)) {
                i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
                // After the comment this stub skips anything up to the next }}, whereas Go's
                // text/template reports an error unless the comment is followed directly by the
                // closing delimiter.
                i = text.indexOf("}}", i).let { if (it < 0) text.length else it + 2 }
                continue
            }
            tokens += Token("{{", open, open + 2)
            i = actionTokens(i)
        }
    }

    /** The tokens of one action, from [from] through its `}}`; returns the index after it. */
    private fun actionTokens(from: Int): Int {
        var i = from
        while (i < text.length) {
            val c = text[i]
            if (c.isWhitespace()) { i++; continue }
            val trim = c == '-' && text.startsWith("}}", i + 1) && text[i - 1].isWhitespace()
            if (trim || text.startsWith("}}", i)) {
                val end = i + if (trim) 3 else 2
                tokens += Token("}}", i, end)
                return end
            }
            val (kind, end) = when {
                c == '"' || c == '\'' -> (if (c == '"') "string" else "char") to quoted(i, c)
                // An unterminated raw string runs to the end of the text here, whereas Go's lexer
                // reports an unterminated raw quote.
                c == '`' -> "raw" to text.indexOf('`', i + 1).let { if (it < 0) text.length else it + 1 }
                c == '$' -> "variable" to word(i + 1)
                c == '.' && text.getOrNull(i + 1)?.let { it.isLetter() || it == '_' } == true -> "field" to word(i + 1)
                c == '.' -> "dot" to i + 1
                c.isLetter() || c == '_' -> "ident" to word(i)
                c.isDigit() || (c == '-' || c == '+') && text.getOrNull(i + 1)?.isDigit() == true ->
                    "number" to (i + 1 until text.length).firstOrNull { !text[it].isLetterOrDigit() && text[it] != '.' && text[it] != '_' }.let { it ?: text.length }
                text.startsWith(":=", i) -> ":=" to i + 2
                else -> c.toString() to i + 1
            }
            tokens += Token(kind, i, end)
            i = end
        }
        return i
    }

    private fun word(from: Int): Int =
        (from until text.length).firstOrNull { !text[it].isLetterOrDigit() && text[it] != '_' } ?: text.length

    private fun quoted(from: Int, quote: Char): Int {
        var j = from + 1
        // An interpreted string or character literal cut off by a newline or the end of the text
        // still becomes a token here; Go's lexer reports it as unterminated.
        while (j < text.length && text[j] != quote && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        return minOf(j + 1, text.length)
    }

    // ---- Parsing ----

    private fun peek(offset: Int = 0): Token? = tokens.getOrNull(pos + offset)
    private fun next(): Token = tokens[pos++]
    private fun wordOf(token: Token?): String? = token?.takeIf { it.kind == "ident" }?.let { text.substring(it.start, it.end) }
    private fun ParseNode.labeled(name: String): ParseNode = apply { fieldLabel = name }

    /** Text and actions up to an `{{end}}` or `{{else}}` (left unread), or the end of the text. */
    private fun list(): List<ParseNode> {
        val out = mutableListOf<ParseNode>()
        while (pos < tokens.size) {
            val token = peek()!!
            if (token.kind == "text") {
                out += ParseNode("text", token.start, next().end)
                continue
            }
            if (wordOf(peek(1)) in setOf("end", "else")) return out
            action()?.let { out += it }
        }
        return out
    }

    /** Reads through the `}}` that closes the current action; returns its end. */
    private fun closeAction(): Int {
        while (pos < tokens.size) {
            val token = next()
            if (token.kind == "}}") return token.end
        }
        return text.length
    }

    /** `{{end}}`, read when present; returns where the action ends. */
    private fun readEnd(): Int {
        // A missing {{end}} is accepted and the action ends at the token before; Go's
        // text/template parser reports an unexpected EOF for an unclosed if, with, range, define
        // or block.
        if (wordOf(peek(1)) != "end") return tokens.getOrNull(pos - 1)?.end ?: text.length
        next()
        return closeAction()
    }

    private fun action(): ParseNode? {
        val open = next()
        return when (wordOf(peek())) {
            "if" -> control(open, "if_action", "condition", "consequence")
            "with" -> control(open, "with_action", "condition", "consequence")
            "range" -> control(open, "range_action", "range", "body")
            "define", "block" -> {
                val type = "${wordOf(next())}_action"
                val name = operand()?.labeled("name")
                val argument = if (type == "block_action") pipeline()?.labeled("argument") else null
                closeAction()
                val body = list().map { it.labeled("body") }
                ParseNode(type, open.start, readEnd(), listOfNotNull(name, argument) + body)
            }
            "template" -> {
                next()
                // Any operand is taken as the name, whereas Go's text/template accepts only a
                // string constant after template.
                val name = operand()?.labeled("name")
                val argument = pipeline()?.labeled("argument")
                ParseNode("template_action", open.start, closeAction(), listOfNotNull(name, argument))
            }
            else -> pipeline().also { closeAction() }
        }
    }

    /** if, with and range: the header, the body, an `{{else}}` part (`{{else if …}}` nests), `{{end}}`. */
    private fun control(open: Token, type: String, headField: String, bodyField: String): ParseNode {
        val keyword = wordOf(next())
        val head = (if (type == "range_action") rangeHeader() else pipeline())?.labeled(headField)
        closeAction()
        val body = list().map { it.labeled(bodyField) }
        val alternative = mutableListOf<ParseNode>()
        var end: Int
        if (wordOf(peek(1)) == "else") {
            val elseOpen = next()
            next()
            if (type != "range_action" && wordOf(peek()) == keyword) {
                val nested = control(elseOpen, type, headField, bodyField)
                alternative += nested
                end = nested.endOffset
            } else {
                closeAction()
                alternative += list()
                end = readEnd()
            }
        } else {
            end = readEnd()
        }
        return ParseNode(type, open.start, end, listOfNotNull(head) + body + alternative.map { it.labeled("alternative") })
    }

    /** `$i, $v := P` as a range_variable_definition, else the pipeline. */
    private fun rangeHeader(): ParseNode? {
        val variables = mutableListOf<Token>()
        var offset = 0
        while (peek(offset)?.kind == "variable") {
            variables += peek(offset)!!
            offset += if (peek(offset + 1)?.kind == ",") 2 else 1
        }
        if (variables.isEmpty() || peek(offset)?.kind != ":=") return pipeline()
        pos += offset + 1
        val pipeline = pipeline()
        val children = variables.map { ParseNode("variable", it.start, it.end) } + listOfNotNull(pipeline)
        return ParseNode("range_variable_definition", variables.first().start, children.last().endOffset, children)
    }

    /** `$x := P`, `$x = P`, or commands joined by `|`. */
    private fun pipeline(): ParseNode? {
        if (peek()?.kind == "variable" && peek(1)?.kind in setOf(":=", "=")) {
            val variable = next().let { ParseNode("variable", it.start, it.end) }
            val type = if (next().kind == ":=") "variable_definition" else "assignment"
            val value = pipeline()
            return ParseNode(type, variable.startOffset, value?.endOffset ?: variable.endOffset, listOfNotNull(variable, value))
        }
        val commands = mutableListOf(command() ?: return null)
        while (peek()?.kind == "|") {
            next()
            command()?.let { commands += it }
        }
        return commands.singleOrNull()
            ?: ParseNode("chained_pipeline", commands.first().startOffset, commands.last().endOffset, commands)
    }

    /** An operand, a function call (`fn a b`) or a method call (`.Files.Get "x"`). */
    private fun command(): ParseNode? {
        val operands = mutableListOf<ParseNode>()
        while (peek()?.kind?.let { it !in setOf("|", ")", "}}", "{{", "text") } == true) {
            operand()?.let { operands += it } ?: next()
        }
        val head = operands.firstOrNull() ?: return null
        val arguments = operands.drop(1).takeIf { it.isNotEmpty() }
            ?.let { ParseNode("argument_list", it.first().startOffset, it.last().endOffset, it, "arguments") }
        val type = when {
            head.type == "identifier" -> "function_call"
            arguments != null && head.type in setOf("field", "selector_expression") -> "method_call"
            else -> return head
        }
        val callee = head.labeled(if (type == "function_call") "function" else "method")
        return ParseNode(type, head.startOffset, arguments?.endOffset ?: head.endOffset, listOfNotNull(callee, arguments))
    }

    private fun operand(): ParseNode? {
        val token = peek() ?: return null
        var node = when (token.kind) {
            "(" -> {
                next()
                val inner = pipeline()
                val close = if (peek()?.kind == ")") next() else null
                ParseNode("parenthesized_pipeline", token.start, close?.end ?: inner?.endOffset ?: token.end, listOfNotNull(inner))
            }
            "variable", "dot" -> ParseNode(token.kind, token.start, next().end)
            "field" -> ParseNode("field", token.start, next().end, listOf(ParseNode("field_identifier", token.start + 1, token.end, fieldLabel = "name")))
            "ident" -> ParseNode(wordOf(token).takeIf { it in setOf("true", "false", "nil") } ?: "identifier", token.start, next().end)
            "string" -> ParseNode("interpreted_string_literal", token.start, next().end)
            "raw" -> ParseNode("raw_string_literal", token.start, next().end)
            "char" -> ParseNode("rune_literal", token.start, next().end)
            "number" -> ParseNode(if ('.' in text.substring(token.start, token.end)) "float_literal" else "int_literal", token.start, next().end)
            else -> return null
        }
        // `.a.b` after a variable, field, selector or parenthesized pipeline nests left to right.
        while (peek()?.kind == "field" && peek()!!.start == node.endOffset &&
            node.type in setOf("variable", "field", "selector_expression", "parenthesized_pipeline")
        ) {
            val field = next()
            val name = ParseNode("field_identifier", field.start + 1, field.end, fieldLabel = "field")
            node = ParseNode("selector_expression", node.startOffset, field.end, listOf(node.labeled("operand"), name))
        }
        return node
    }
}
