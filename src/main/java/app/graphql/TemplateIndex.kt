package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.helm.TemplateName
import com.altatix.navigation.structure.helm.TemplatePart
import com.altatix.navigation.structure.helm.TemplateRef
import java.nio.file.Path

class TemplateIndex(
    val path: Path,
    val source: HclSource,
    val refs: List<TemplateRef>,
    val defines: List<TemplateName>,
    val templates: List<TemplateName>,
    val files: List<TemplateName>,
) {
    companion object {
        fun load(path: Path, source: String): TemplateIndex {
            val hclSource = HclSource(source)
            val tree = HclParserFactory.parse("gotmpl", source)
                ?: return TemplateIndex(path, hclSource, emptyList(), emptyList(), emptyList(), emptyList())
            val resolver = RefResolver(tree)
            val nodes = tree.root().walk().toList()
            val refNodes = nodes.filter(::isReferenceNode)
            val refs = refNodes.mapNotNull(resolver::toRef)

            // `{{define "name"}}`, `{{block "name"}}`
            val defines = nodes.filter {
                it.type() == "define_action" || it.type() == "block_action"
            }.mapNotNull { it.field("name")?.let { name -> resolver.toName(name, null) } }

            // `{{template "name"}}`, `{{block "name"}}`, `{{include "name"}}`
            val templates = nodes.mapNotNull {
                val name = when {
                    it.type() == "template_action" || it.type() == "block_action" -> it.field("name")
                    it.type() == "function_call" -> {
                        val isInclude = it.field("function")?.let { fn -> tree.text(fn) } == "include"
                        it.field("arguments")?.elements()?.firstOrNull().takeIf { isInclude }
                    }
                    else -> null
                }
                name?.let { n -> resolver.toName(n, resolver.defineText(it)) }
            }

            // `.Files.Get("path")`
            val files = nodes.filter {
                it.type() == "method_call"
            }.mapNotNull { node ->
                val method = node.field("method")?.let(resolver::toRef) ?: return@mapNotNull null
                if (method.path() != listOf("Files", "Get")) return@mapNotNull null
                node.field("arguments")?.elements()?.firstOrNull()?.let { resolver.toName(it, resolver.defineText(node)) }
            }
            return TemplateIndex(path, hclSource, refs, defines, templates, files)
        }

        private fun isReferenceNode(node: ParseNode): Boolean {
            // A selector nested as another selector's operand is part of a longer chain; only the outer one counts.
            return (node.type() == "selector_expression" || node.type() == "field") &&
                (node.parent()?.type() != "selector_expression" || node.fieldName() != "operand")
        }
    }

    private class RefResolver(private val tree: HclParser) {
        private enum class Root { ROOT, DOT, VARIABLE }

        private class Step(val parts: List<TemplatePart>, val root: Root)

        /** The full reference ending at the chain's top selector, if it carries a part. */
        fun toRef(node: ParseNode): TemplateRef? {
            val step = stepOf(node) ?: return null
            if (step.parts.isEmpty()) return null
            val path = resolvePath(step, node)
            val define = defineText(node)
            return TemplateRef(step.parts, path, define)
        }

        fun toName(node: ParseNode, define: String?): TemplateName? {
            if (node.type() !in setOf("interpreted_string_literal", "raw_string_literal")) return null
            return TemplateName(
                unquote(tree.text(node)),
                Span(node.start() + 1, node.end() - 1),
                define,
            )
        }

        /** Label of the `define` action enclosing the node, null when there is none. */
        fun defineText(node: ParseNode): String? {
            val define = node.ancestors().firstOrNull { it.type() == "define_action" } ?: return null
            val defineName = define.field("name")?.let { unquote(tree.text(it)) } ?: return null
            return "define \"$defineName\""
        }

        /** Document path in front of the chain's parts, by its root; null when unresolvable. */
        private fun resolvePath(step: Step, node: ParseNode): List<String>? {
            return when (step.root) {
                Root.ROOT -> emptyList()
                Root.DOT -> dotPath(node)
                Root.VARIABLE -> null
            }
        }

        private fun stepOf(node: ParseNode): Step? {
            return when (node.type()) {
                "variable" -> Step(
                    emptyList(),
                    if (tree.text(node) == "$") Root.ROOT else Root.VARIABLE
                )
                "selector_expression" -> {
                    val left = node.field("operand")?.let(::stepOf)
                    val right = node.field("field")
                    if (left == null || right == null) null
                    else Step(left.parts + partOf(right), left.root)
                }
                "dot" -> Step(emptyList(), Root.DOT)
                "field" -> node.field("name")?.let { Step(listOf(partOf(it)), Root.DOT) }
                else -> null
            }
        }

        private fun partOf(node: ParseNode): TemplatePart {
            return TemplatePart(tree.text(node), Span.of(node))
        }

        /** Document path of `.` at this position, by the enclosing scopes. */
        private fun dotPath(node: ParseNode): List<String>? {
            var current = node
            var parent = node.parent()
            while (parent != null) {
                when (parent.type()) {
                    "define_action" -> return emptyList() // `{{define}}` rebinds . to root
                    "range_action" if (current.fieldName() == "body") ->
                        return parent.field("range")?.let(::pathParts)?.plus("[]")
                    "with_action" if (current.fieldName() == "consequence") ->
                        return parent.field("condition")?.let(::pathParts)
                }
                current = parent
                parent = parent.parent()
            }
            return emptyList() // Implicit root .
        }

        private fun pathParts(node: ParseNode): List<String>? {
            stepOf(node)?.let { step ->
                return (resolvePath(step, node) ?: return null) + step.parts.map { it.text }
            }
            var children = node.elements().filter { it.isNamed() && it.type() != "variable" }
            if ("variable_definition" in node.type()) children = children.reversed()
            for (child in children) {
                val step = stepOf(child) ?: continue
                return (resolvePath(step, child) ?: continue) + step.parts.map { it.text }
            }
            return null
        }
    }
}
