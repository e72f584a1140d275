/*
 * Models the SQL analysis: tables, views, indexes, functions and types under a SqlKey, their
 * columns, CTEs with projected columns, aliases, parameters and per-statement scopes. References
 * come in several kinds and may carry the tables a column could belong to. Names pass through
 * SqlKey.of, so unquoted identifiers compare case-insensitively while quoted ones keep their case.
 */
package com.altatix.navigation.structure.sql

import com.altatix.navigation.structure.Span
import java.nio.file.Path

/**
 * schema is null for an unqualified name.
 */
data class SqlKey(val schema: String?, val name: String) {
    companion object {
        /** A quoted name keeps its inner text as written; an unquoted one is lowercased. */
        fun of(text: String): String {
            // Only double quotes and backticks count as quoting.
            val quoted = text.length >= 2 && text.first() == text.last() && text.first() in "\"`"
            // For example, "Name" in double quotes keeps "Name", while Users becomes "users".
            return if (quoted) text.substring(1, text.length - 1) else text.lowercase()
        }
    }
}

data class SqlDecl(
    val kind: Kind,
    val key: SqlKey,
    val text: String,
    val path: Path,
    val span: Span,
    val displayType: String?,
) {
    enum class Kind { TABLE, VIEW, INDEX, FUNCTION, TYPE }
}

/**
 * scopeSpan is the statement the reference sits in; write marks targets of writes, such as the
 * table and SET column of an UPDATE.
 */
data class SqlRef(
    val kind: Kind,
    val path: Path,
    val span: Span,
    val key: SqlKey,
    val scopeSpan: Span,
    /** The tables a column may belong to. */
    val tables: List<SqlKey> = emptyList(),
    val write: Boolean = false,
    val labelPrefix: String? = null,
    val qualifierText: String? = null,
) {
    enum class Kind { TABLE_OR_CTE, COLUMN, ALIAS, PARAM, TYPE, FUNCTION }
}

data class SqlColumn(
    val table: SqlKey,
    val tableKind: SqlDecl.Kind,
    val key: String,
    val text: String,
    val displayType: String?,
    val path: Path,
    val span: Span,
)

data class SqlProjectedColumn(val name: String, val displayName: String, val span: Span)

/**
 * scopeSpan is the statement in which the CTE can be referenced.
 */
data class SqlCte(
    val key: String,
    val text: String,
    val path: Path,
    val span: Span,
    val scopeSpan: Span,
    val columns: List<SqlProjectedColumn>,
)

data class SqlAlias(val alias: String, val text: String, val target: SqlKey, val span: Span, val scopeSpan: Span)

/**
 * alias is null when the relation has no alias.
 */
data class SqlRelation(val target: SqlKey, val alias: SqlAlias?)

data class SqlParam(val name: String, val text: String, val type: String?, val span: Span)

data class SqlStatementScope(
    val span: Span,
    val ctes: List<SqlCte>,
    val relations: List<SqlRelation>,
    val params: List<SqlParam>,
)
