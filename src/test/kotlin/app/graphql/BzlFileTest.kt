/*
 * Checks BzlFile.parse on one BUILD file. The file holds a load with an alias, a builtin package
 * call, a top-level binding, a function def, and a rule call with glob and label arguments. The
 * test asserts what findAt returns at chosen offsets. It also checks the lists of symbol
 * declarations, rule declarations and identifier references, and their order.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.bazel.BzlAt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BzlFileTest {
    private val text = """
        load("//tools:defs.bzl", "my_rule", alias = "other")
        package(default_visibility = ["//visibility:public"])
        SRCS = ["a.kt"]
        def helper(name):
            native.genrule(name = name)
        my_rule(
            name = "lib",
            srcs = glob(["*.kt"], exclude = ["Test*.kt"]),
            deps = [":dep"],
        )
    """.trimIndent()

    @Test
    fun `parse finds loads, rules, symbols and references`() {
        // parse returns a nullable result.
        val file = BzlFile.parse(Path.of("BUILD.bazel"), text)!!
        assertEquals(BzlAt.LoadFile("//tools:defs.bzl", span("//tools:defs.bzl")), file.findAt(text.indexOf("//tools")))
        val alias = file.findAt(text.indexOf("other")) as BzlAt.LoadSymbol
        // The binding's alias is the keyword name, while the caret sat on the string "other".
        assertEquals("alias", alias.binding.alias)
        // `name` is a field of the Python grammar's function_definition and keyword_argument.
        assertEquals(listOf("binding" to "SRCS", "function" to "helper"), file.symbolDecls.map { it.kind to it.name })
        // package() is a builtin: it declares no target.
        assertEquals(listOf("my_rule" to "lib"), file.ruleDecls.map { it.rule to it.name })
        // A caret inside a glob pattern yields a path reference carrying the exclude list.
        val glob = file.findAt(text.indexOf("*.kt")) as BzlAt.PathRef
        assertEquals(listOf("Test*.kt"), glob.ref.excludes)
        // The label sits inside the my_rule call named "lib", so that target owns it.
        assertEquals("lib", (file.findAt(text.indexOf(":dep")) as BzlAt.TargetRef).ref.owner)
        // Identifier references come in document order; native.genrule inside the def is not among
        // them.
        assertEquals(
            listOf("package" to "package", "my_rule" to "lib", "glob" to "lib"),
            file.identRefs.map { it.name to it.owner },
        )
    }

    /**
     * The end is exclusive: "//tools:defs.bzl" is 16 characters at index 6, giving Span(6, 22).
     */
    private fun span(literal: String) = Span(text.indexOf(literal), text.indexOf(literal) + literal.length)
}
