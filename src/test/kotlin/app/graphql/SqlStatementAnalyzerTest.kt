/*
 * Checks SqlStatementAnalyzer on a CREATE TABLE, a WITH query and an UPDATE. It asserts the
 * lowercased table key with its column count, quoted column names kept as written, normalized
 * column types and CTE projected columns. For references it checks the REFERENCES target, alias
 * resolution to a CTE, and which references count as writes. A second case shows that a subquery's
 * columns resolve only against the subquery's own tables.
 */
package app.graphql

import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlKey
import com.altatix.navigation.structure.sql.SqlRef
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class SqlStatementAnalyzerTest {
    /**
     * Parses as "sql"; the !! relies on that id being registered.
     */
    private fun analyze(text: String) =
        SqlStatementAnalyzer(Path.of("schema.sql"), HclSource(text), HclParserFactory.parse("sql", text)!!).analyze()

    @Test
    fun `analyze records tables, columns, CTEs and references`() {
        val result = analyze(
            """
            CREATE TABLE Users (id int PRIMARY KEY, "Name" VARCHAR( 255 ), org_id int REFERENCES orgs(id));
            WITH active AS (SELECT id, "Name" AS n FROM users) SELECT u.id FROM active a JOIN users u ON u.id = a.id;
            UPDATE users SET org_id = 1 WHERE id = 2;
            """.trimIndent(),
        )
        // Only the table is declared; orgs is only referenced, and the CTE is kept apart from
        // declarations.
        val table = result.declarations.single()
        assertEquals(SqlDecl.Kind.TABLE to SqlKey(null, "users"), table.kind to table.key)
        // The display type is the column count of the table.
        assertEquals("3 columns", table.displayType)
        assertEquals(listOf("id" to "int", "Name" to "varchar(255)", "org_id" to "int"), result.columns.map { it.key to it.displayType })
        // The aliased "Name" is projected under its alias n.
        assertEquals(listOf("id", "n"), result.ctes.single().columns.map { it.name })

        val refs = result.references
        // The first table reference in document order is orgs in the REFERENCES clause.
        assertEquals(SqlKey(null, "orgs"), refs.first { it.kind == SqlRef.Kind.TABLE_OR_CTE }.key)
        val aliased = refs.first { it.kind == SqlRef.Kind.COLUMN && it.qualifierText == "a" }
        // The qualifier a is the alias of the CTE active, so the column may belong only to active.
        assertEquals(listOf(SqlKey(null, "active")), aliased.tables)
        val written = refs.filter { it.write }.map { it.kind to it.key.name }
        // The UPDATE target and its SET column are writes; the WHERE column is not.
        assertEquals(listOf(SqlRef.Kind.TABLE_OR_CTE to "users", SqlRef.Kind.COLUMN to "org_id"), written)
    }

    @Test
    fun `a subquery is analyzed in its own scope`() {
        val text = "SELECT id FROM users WHERE org_id IN (SELECT id FROM orgs);"
        // lastIndexOf("id") finds the id inside the subquery.
        val inner = analyze(text).references.single { it.kind == SqlRef.Kind.COLUMN && it.span.start == text.lastIndexOf("id") }
        // Only orgs is listed; users from the outer statement is not.
        assertEquals(listOf(SqlKey(null, "orgs")), inner.tables)
    }
}
