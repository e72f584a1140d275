/*
 * Carries the output of analysing one SQL file: declarations, columns, CTEs, per-statement scopes
 * and references, plus the path and source needed to make hits. SqlTypeNormalizer gives type text
 * one canonical form for display.
 */
package app.graphql

import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlCte
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlRef
import com.altatix.navigation.structure.sql.SqlStatementScope
import java.nio.file.Path

/** What [SqlStatementAnalyzer] found in one SQL file. */
data class SqlAnalysisResult(
    val sourcePath: Path,
    val context: HclSource,
    val declarations: List<SqlDecl>,
    val columns: List<SqlColumn>,
    val ctes: List<SqlCte>,
    val statementScopes: List<SqlStatementScope>,
    val references: List<SqlRef>,
)

/**
 * Traced: "VARCHAR( 255 )" lowercases to "varchar( 255 )", then loses the space after "(" and the
 * one before ")", giving "varchar(255)"; "numeric(10 , 2)" becomes "numeric(10, 2)".
 */
object SqlTypeNormalizer {
    /** Lowercased, whitespace collapsed, no space inside parentheses or before a comma: `VARCHAR( 255 )` → `varchar(255)`. */
    fun normalizeSqlType(text: String): String = text.trim().lowercase()
        .replace(Regex("\\s+"), " ")
        .replace(Regex("\\( "), "(")
        .replace(Regex(" (?=[),])"), "")
}
