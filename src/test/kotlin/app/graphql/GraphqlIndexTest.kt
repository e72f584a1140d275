/*
 * Checks GraphqlIndex.parse on a schema and an operation together. It covers the root types from
 * the schema block and the union members in order. It also covers field return types in bare and
 * full form, and the normalized argument types. For selections it checks the operation type, the
 * scope name and the field paths. It confirms that variable references share their declaring
 * operation's span, including variables inside directive arguments on fields, fragment spreads and
 * inline fragments. findAt is checked on a field selection and on a type name.
 */
package app.graphql

import com.altatix.navigation.structure.graphql.GqlAt
import com.altatix.navigation.structure.graphql.GqlRefKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class GraphqlIndexTest {
    private val text = """
        schema { query: Query }
        type Query { users(filter: [String !]): [ User ! ] ! }
        type User { id: ID! }
        union Search = User | Admin
        query GetUsers(${'$'}f: [String!], ${'$'}w: Boolean) { users(filter: ${'$'}f) { id @include(if: ${'$'}w) ... on User { id } } }
    """.trimIndent()

    @Test
    fun `parse indexes declarations, selections and references`() {
        val index = GraphqlIndex.parse(Path.of("schema.graphql"), text)!!
        assertEquals(mapOf("query" to "Query"), index.rootTypes)
        // Admin is kept even though it is never declared.
        assertEquals(listOf("User", "Admin"), index.unionMembers["Search"])
        val users = index.fieldDecls.first { it.name == "users" }
        assertEquals("User", users.returnType)
        assertEquals("[User!]!", users.fullReturnType)
        // The single argument declaration's "[String !]" loses its whitespace.
        assertEquals("[String!]", index.argDecls.single().fullType)

        // The caret is at the start of the users selection inside the operation, not its
        // declaration in type Query.
        val selection = index.findAt(text.indexOf("users(filter: $")) as GqlAt.FieldSelection
        assertEquals("query", selection.selection.enclosingType)
        assertEquals("query GetUsers", selection.selection.scope)
        val variable = index.refs.single { it.kind == GqlRefKind.VARIABLE && it.name == "f" }
        // The first variable declaration is $f; its reference in users(filter: $f) carries the
        // same operation span.
        assertEquals(index.varDecls.first().opSpan, variable.opSpan)
        // a field's directive, and the variable in its argument
        val directive = index.refs.single { it.kind == GqlRefKind.DIRECTIVE }
        assertEquals("include" to "query GetUsers", directive.name to directive.scope)
        val inDirective = index.refs.single { it.kind == GqlRefKind.VARIABLE && it.name == "w" }
        assertEquals(index.varDecls.single { it.name == "w" }.opSpan, inDirective.opSpan)
        // The first "User {" is in type User, and +1 puts the caret inside the name.
        val decl = index.findAt(text.indexOf("User {") + 1) as GqlAt.Decl
        assertEquals("type", decl.decl.kind)
        // The inline fragment's id has an empty path, while the id selected directly under users
        // has path ["users"].
        assertEquals(
            listOf("users" to emptyList(), "id" to listOf("users"), "id" to emptyList<String>()),
            index.fieldSelections.map { it.field to it.path },
        )
        // The last selection sits inside "... on User", so its parent type is User.
        assertEquals("User", index.fieldSelections.last().parentType)
    }

    @Test
    fun `directives on fragment spreads and inline fragments are referenced with their variables`() {
        val query = "query Q(${'$'}w: Boolean) { users { ...F @skip(if: ${'$'}w) ... on User @include(if: ${'$'}w) { id } } }"
        val index = GraphqlIndex.parse(Path.of("q.graphql"), query)!!
        val opSpan = index.varDecls.single().opSpan
        // Each directive reference is followed by the variable in its argument, for the spread and
        // for the inline fragment alike.
        assertEquals(
            listOf(GqlRefKind.DIRECTIVE to "skip", GqlRefKind.VARIABLE to "w", GqlRefKind.DIRECTIVE to "include", GqlRefKind.VARIABLE to "w"),
            index.refs.filter { it.kind == GqlRefKind.DIRECTIVE || it.kind == GqlRefKind.VARIABLE }.map { it.kind to it.name },
        )
        // Both $w references point at the one operation declaring $w.
        assertEquals(listOf(opSpan, opSpan), index.refs.filter { it.kind == GqlRefKind.VARIABLE }.map { it.opSpan })
    }
}
