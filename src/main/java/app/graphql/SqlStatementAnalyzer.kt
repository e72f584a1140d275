/*
 * Builds a navigation index for one parsed SQL source. analyze hands each top-level statement to
 * analyzeStatement, which first registers the statement's CTEs. It then either sends a DDL form
 * (table, alter, view, index, function or procedure, type or domain) to its own handler, or, for
 * queries and DML, collects the relations in scope and then the references that resolve against
 * them. Every handler appends to five shared lists, which analyze returns as a SqlAnalysisResult.
 * Subqueries, CTE bodies, view queries and function bodies re-enter analyzeStatement with the CTEs
 * and params visible to them, so scopes nest through recursion.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.sql.SqlAlias
import com.altatix.navigation.structure.sql.SqlColumn
import com.altatix.navigation.structure.sql.SqlCte
import com.altatix.navigation.structure.sql.SqlDecl
import com.altatix.navigation.structure.sql.SqlKey
import com.altatix.navigation.structure.sql.SqlParam
import com.altatix.navigation.structure.sql.SqlProjectedColumn
import com.altatix.navigation.structure.sql.SqlRef
import com.altatix.navigation.structure.sql.SqlRelation
import com.altatix.navigation.structure.sql.SqlStatementScope
import java.nio.file.Path

/**
 * Walks a parsed SQL tree, recording declarations, CTEs, relations,
 * column references, type and function references, and params.
 */
internal class SqlStatementAnalyzer(
    private val sourcePath: Path,
    private val context: HclSource,
    private val source: HclParser,
) {
    /**
     * Accumulators shared by every recursive walk; analyze passes these same list objects into the
     * result.
     */
    private val declarations = mutableListOf<SqlDecl>()
    private val columns = mutableListOf<SqlColumn>()
    private val ctes = mutableListOf<SqlCte>()
    /**
     * One scope per analyzed query or DML statement and one per function or procedure, each
     * carrying the CTEs, relations and params that names inside its span resolve against.
     */
    private val statementScopes = mutableListOf<SqlStatementScope>()
    private val references = mutableListOf<SqlRef>()

    fun analyze(): SqlAnalysisResult {
        // Top-level statements start with no visible CTEs, no params and no label.
        for (statement in source.root().children) {
            analyzeStatement(statement, emptyList(), emptyList(), null)
        }
        return SqlAnalysisResult(
            sourcePath = sourcePath,
            context = context,
            declarations = declarations,
            columns = columns,
            ctes = ctes,
            statementScopes = statementScopes,
            references = references,
        )
    }

    /**
     * Analyzes one statement under the CTEs and params inherited from enclosing statements. label,
     * when set, names the enclosing object, for example "CTE recent" or "function f", and becomes
     * the label prefix of every reference recorded inside.
     */
    private fun analyzeStatement(
        node: ParseNode,
        outerCtes: List<SqlCte>,
        params: List<SqlParam>,
        label: String?,
    ) {
        val span = spanOf(node)
        val scopeCtes = mutableListOf<SqlCte>()

        // CTEs are registered in order, and each body is analyzed with itself and the earlier
        // siblings already visible, so a body sees its own name and preceding CTEs but not later
        // ones. In WITH a AS (...), b AS (...), a's body sees [a] and b's sees [a, b].
        for (child in node.children) {
            if (child.type != "cte") continue
            val nameNode = child.findChild("identifier") ?: continue
            val name = source.text(nameNode)
            val body = child.findChild("statement")
            // A body without a select yields no projected columns; a missing body still registers
            // the CTE name.
            val columns = body?.projectedColumns().orEmpty()
            val cte = SqlCte(
                key = SqlKey.of(name),
                text = name,
                path = sourcePath,
                span = spanOf(nameNode),
                scopeSpan = span,
                columns = columns,
            )
            ctes += cte
            scopeCtes += cte

            if (body != null) {
                analyzeStatement(body, outerCtes + scopeCtes, params, "CTE $name")
            }
        }
        // CTEs are registered before the DDL checks below, so a DDL statement still adds its CTEs
        // to ctes, but only the query or DML path puts them in a statement scope.
        val visibleCtes = outerCtes + scopeCtes

        // The first matching DDL child wins and returns, so DDL statements get no statement scope
        // or relation walk here; the view and function handlers recurse into their bodies
        // themselves.
        node.findChild("create_table")?.let { analyzeCreateTable(it, span); return }
        node.findChild("alter_table")?.let { analyzeAlterTable(it, span); return }
        node.findChild("create_view", "create_materialized_view")?.let {
            analyzeCreateView(it, span, visibleCtes, params); return
        }
        node.findChild("create_index")?.let { analyzeCreateIndex(it, span); return }
        node.findChild("create_function", "create_procedure")?.let {
            analyzeCreateFunction(it, span, visibleCtes); return
        }
        node.findChild("create_type", "create_domain")?.let { analyzeCreateType(it); return }

        val relations = mutableListOf<SqlRelation>()
        // Any INSERT, UPDATE or DELETE child marks the statement as writing, which flags tables
        // named directly under FROM as written.
        val writes = node.findChild("insert", "update", "delete") != null
        collectRelations(node, span, relations, writes, label)
        statementScopes += SqlStatementScope(
            span = span,
            ctes = scopeCtes,
            relations = relations,
            params = params,
        )

        // keys are the distinct relation targets, used as candidate tables for unqualified
        // columns; aliases are keyed by normalized alias name. With FROM users u JOIN orders o,
        // keys is [users, orders] and aliases maps u and o.
        val keys = relations.map { it.target }.distinct()
        val aliases = relations.mapNotNull { it.alias }.associateBy { it.alias }
        // The param name set lets a bare identifier that matches a parameter become a PARAM
        // reference instead of a column.
        collectReferences(
            node = node,
            span = span,
            keys = keys,
            aliases = aliases,
            names = params.map { it.name }.toSet(),
            outerCtes = visibleCtes,
            params = params,
            label = label,
        )
    }

    /**
     * Declares the table, then treats each column definition as a column and every other child of
     * the definition list as a table constraint.
     */
    private fun analyzeCreateTable(node: ParseNode, span: Span) {
        val name = node.findChild("object_reference")?.qualifiedName() ?: return
        val body = node.findChild("column_definitions")
        val columnCount = body?.children.orEmpty().count { it.type == "column_definition" }
        // The display type reads "1 column" or "3 columns"; a table with no column definitions
        // gets none.
        declarations += SqlDecl(
            kind = SqlDecl.Kind.TABLE,
            key = name.key,
            text = name.text,
            path = sourcePath,
            span = name.span,
            displayType = columnCount.takeIf { it > 0 }?.let { "$it ${if (it == 1) "column" else "columns"}" },
        )

        val label = "table ${name.text}"
        for (entry in body?.children.orEmpty()) {
            if (entry.type == "column_definition") {
                analyzeColumnDefinition(entry, name.key, span, label)
            } else {
                analyzeTableConstraint(entry, name.key, span, label)
            }
        }
    }

    /**
     * Records one column of table with its normalized type, emits a TYPE reference when the type
     * contains an identifier or object reference, and finishes with any inline REFERENCES clause.
     */
    private fun analyzeColumnDefinition(node: ParseNode, table: SqlKey, span: Span, label: String) {
        val nameNode = node.field("name") ?: node.findChild("identifier") ?: return
        val name = source.text(nameNode)
        // Only children before REFERENCES are searched for the type, so the referenced table is
        // not taken as the column type. In id uuid REFERENCES users(id), the type is uuid.
        val constraintChildren = node.children.takeWhile { it.type != "keyword_references" }
        val typeNode = node.field("type")
            ?: constraintChildren.firstOrNull { it !== nameNode && !it.type.startsWith("keyword_") }
        columns += SqlColumn(
            table = table,
            tableKind = SqlDecl.Kind.TABLE,
            key = SqlKey.of(name),
            text = name,
            displayType = typeNode?.let { SqlTypeNormalizer.normalizeSqlType(source.text(it)) },
            path = sourcePath,
            span = spanOf(nameNode),
        )
        if (typeNode != null) {
            val typeRef = typeNode.typeReference()
            if (typeRef != null) {
                val ref = if (typeRef.type == "object_reference") {
                    // Without a resolvable name the fallback carries a null key, and the check
                    // below then records no reference.
                    typeRef.qualifiedName() ?: QualifiedRef(null, "", Span(0, 0))
                } else {
                    // A bare identifier type has no schema.
                    QualifiedRef(SqlKey(null, SqlKey.of(source.text(typeRef))), source.text(typeRef), spanOf(typeRef))
                }
                if (ref.key != null) {
                    references += SqlRef(SqlRef.Kind.TYPE, sourcePath, ref.span, ref.key, scopeSpan = span, labelPrefix = label)
                }
            }
        }
        analyzeReferences(node, span, label)
    }

    private fun analyzeTableConstraint(node: ParseNode, table: SqlKey, span: Span, label: String) {
        // Nested constraint nodes are analyzed one by one.
        val inner = node.children.filter { it.type == "constraint" }
        if (inner.isNotEmpty()) {
            for (constraint in inner) analyzeTableConstraint(constraint, table, span, label)
            return
        }
        // Every non-keyword child after FOREIGN and before REFERENCES has its identifiers recorded
        // as columns of the owning table. For FOREIGN KEY (a, b) REFERENCES t (x, y), a and b
        // become COLUMN references on this table, and the loop stops at REFERENCES.
        var previousWasForeign = false
        var hasReferences = false
        for (child in node.children) {
            when {
                child.type == "keyword_references" -> {
                    hasReferences = true
                    break
                }
                child.type == "keyword_foreign" -> previousWasForeign = true
                previousWasForeign && !child.type.startsWith("keyword_") -> {
                    for (identifier in child.descendants().filter(::isIdentifier)) {
                        references += SqlRef(
                            kind = SqlRef.Kind.COLUMN,
                            path = sourcePath,
                            span = spanOf(identifier),
                            key = SqlKey(null, SqlKey.of(source.text(identifier))),
                            scopeSpan = span,
                            tables = listOf(table),
                            labelPrefix = label,
                        )
                    }
                }
            }
        }
        // The referenced side, t and its column list, is handled only when REFERENCES appeared.
        if (hasReferences) analyzeReferences(node, span, label)
    }

    /**
     * Finds the first REFERENCES keyword among the direct children and records the first object
     * reference after it as the target table. Each later identifier, and each column or identifier
     * inside a list, becomes a COLUMN reference bound to that target. Nothing is recorded when the
     * keyword or the target is missing.
     */
    private fun analyzeReferences(node: ParseNode, span: Span, label: String?) {
        val children = node.children
        val marker = children.indexOfFirst { it.type == "keyword_references" }
        if (marker < 0) return
        val targetNode = children.drop(marker + 1).firstOrNull { it.type == "object_reference" } ?: return
        val target = targetNode.qualifiedName() ?: return
        references += SqlRef(
            kind = SqlRef.Kind.TABLE_OR_CTE,
            path = sourcePath,
            span = target.span,
            key = target.key,
            scopeSpan = span,
            labelPrefix = label,
        )
        // Only children after the target are scanned, so identifiers before REFERENCES, such as
        // the local column name, are not bound to the referenced table.
        for (child in children.drop(children.indexOf(targetNode) + 1)) {
            when {
                child.type == "identifier" -> references += SqlRef(
                    kind = SqlRef.Kind.COLUMN,
                    path = sourcePath,
                    span = spanOf(child),
                    key = SqlKey(null, SqlKey.of(source.text(child))),
                    scopeSpan = span,
                    tables = listOf(target.key),
                    labelPrefix = label,
                )
                child.type == "list" -> for (item in child.children) {
                    val id = when {
                        item.type == "column" -> item.findChild("identifier")
                        item.type == "identifier" -> item
                        else -> null
                    } ?: continue
                    references += SqlRef(
                        kind = SqlRef.Kind.COLUMN,
                        path = sourcePath,
                        span = spanOf(id),
                        key = SqlKey(null, SqlKey.of(source.text(id))),
                        scopeSpan = span,
                        tables = listOf(target.key),
                        labelPrefix = label,
                    )
                }
            }
        }
    }

    /**
     * The altered table is a write target, and every reference recorded here carries an "ALTER
     * TABLE name" label.
     */
    private fun analyzeAlterTable(node: ParseNode, span: Span) {
        val table = node.findChild("object_reference")?.qualifiedName() ?: return
        val label = "ALTER TABLE ${table.text}"
        references += SqlRef(
            kind = SqlRef.Kind.TABLE_OR_CTE,
            path = sourcePath,
            span = table.span,
            key = table.key,
            scopeSpan = span,
            write = true,
            labelPrefix = label,
        )
        // Added constraints and columns reuse the CREATE TABLE paths; dropped or altered columns
        // become write COLUMN references on the table; other actions are ignored.
        for (action in node.children) {
            when (action.type) {
                "add_constraint" -> action.findChild("constraint")?.let {
                    analyzeTableConstraint(it, table.key, span, label)
                }
                "add_column" -> action.findChild("column_definition")?.let {
                    analyzeColumnDefinition(it, table.key, span, label)
                }
                "drop_column", "alter_column" -> {
                    // An action without a column name is skipped.
                    val id = action.findChild("identifier") ?: action.field("name") ?: continue
                    references += SqlRef(
                        kind = SqlRef.Kind.COLUMN,
                        path = sourcePath,
                        span = spanOf(id),
                        key = SqlKey(null, SqlKey.of(source.text(id))),
                        scopeSpan = span,
                        tables = listOf(table.key),
                        write = true,
                        labelPrefix = label,
                    )
                }
            }
        }
    }

    /**
     * Declares the view, exposes each projected output column as a column of the view, and then
     * analyzes the defining query as a nested statement labelled with the view name.
     */
    private fun analyzeCreateView(
        node: ParseNode,
        span: Span,
        outerCtes: List<SqlCte>,
        params: List<SqlParam>,
    ) {
        val view = node.findChild("object_reference")?.qualifiedName() ?: return
        // Either the node type or a MATERIALIZED keyword child marks it materialized, which only
        // changes the display text.
        val kind = if (node.type == "create_materialized_view" ||
            node.children.any { it.type == "keyword_materialized" }
        ) "materialized view" else "view"
        declarations += SqlDecl(
            kind = SqlDecl.Kind.VIEW,
            key = view.key,
            text = view.text,
            path = sourcePath,
            span = view.span,
            displayType = kind,
        )
        // Without a query, only the declaration is recorded.
        val query = node.findChild("create_query") ?: return
        // Surface the view's output columns as columns tagged with the view.
        for (column in query.projectedColumns()) {
            columns += SqlColumn(
                table = view.key,
                tableKind = SqlDecl.Kind.VIEW,
                key = column.name,
                text = column.displayName,
                displayType = null,
                path = sourcePath,
                span = column.span,
            )
        }
        // The query is analyzed with the CTEs and params visible to the CREATE statement, so its
        // relations and columns get their own statement scope.
        analyzeStatement(query, outerCtes, params, "view ${view.text}")
    }

    /**
     * Declares the index when a name is found. When the target table has a name, it also records
     * the table reference and each indexed column as a COLUMN reference on that table.
     */
    private fun analyzeCreateIndex(node: ParseNode, span: Span) {
        val index = node.field("column") ?: node.findChild("identifier")
        // The fallback has a null key and empty text: the empty text suppresses the "on table"
        // display type and the null key ends the method after the declaration.
        val table = node.findChild("object_reference")?.qualifiedName()
            ?: QualifiedRef(null, "", Span(0, 0))
        if (index != null) {
            declarations += SqlDecl(
                kind = SqlDecl.Kind.INDEX,
                key = SqlKey(null, SqlKey.of(source.text(index))),
                text = source.text(index),
                path = sourcePath,
                span = spanOf(index),
                displayType = table.text.takeIf { it.isNotEmpty() }?.let { "on $it" },
            )
        }
        val label = if (index != null) "index ${source.text(index)}" else "index"
        val tableKey = table.key ?: return
        references += SqlRef(
            kind = SqlRef.Kind.TABLE_OR_CTE,
            path = sourcePath,
            span = table.span,
            key = tableKey,
            scopeSpan = span,
            labelPrefix = label,
        )
        for (field in node.findChild("index_fields")?.children.orEmpty()) {
            val column = field.field("column") ?: field.field("name") ?: field.findChild("identifier") ?: continue
            references += SqlRef(
                kind = SqlRef.Kind.COLUMN,
                path = sourcePath,
                span = spanOf(column),
                key = SqlKey(null, SqlKey.of(source.text(column))),
                scopeSpan = span,
                tables = listOf(tableKey),
                labelPrefix = label,
            )
        }
    }

    /**
     * Collects named arguments as params and declares the function with its normalized argument
     * list as display type. It then records a param-only scope spanning the whole statement and
     * analyzes each body statement with those params.
     */
    private fun analyzeCreateFunction(
        node: ParseNode,
        span: Span,
        outerCtes: List<SqlCte>,
    ) {
        val function = node.findChild("object_reference")?.qualifiedName() ?: return
        val arguments = node.findChild("function_arguments")
        val params = mutableListOf<SqlParam>()
        for (argument in arguments?.children.orEmpty()) {
            if (argument.type != "function_argument") continue
            // Unnamed arguments do not become params.
            val name = argument.findChild("identifier") ?: continue
            // The type is the first child other than the name whose node type does not start with
            // keyword_in or keyword_out, so mode keywords are passed over.
            val type = argument.children.firstOrNull {
                it !== name && !it.type.startsWith("keyword_in") && !it.type.startsWith("keyword_out")
            }?.let { SqlTypeNormalizer.normalizeSqlType(source.text(it)) }
            params += SqlParam(SqlKey.of(source.text(name)), source.text(name), type, spanOf(name))
        }
        declarations += SqlDecl(
            kind = SqlDecl.Kind.FUNCTION,
            key = function.key,
            text = function.text,
            path = sourcePath,
            span = function.span,
            displayType = arguments?.let { SqlTypeNormalizer.normalizeSqlType(source.text(it)) },
        )
        // This scope has no CTEs or relations; body statements add their own scopes inside its
        // span.
        statementScopes += SqlStatementScope(span = span, ctes = emptyList(), relations = emptyList(), params = params)
        val body = node.findChild("function_body") ?: return
        for (statement in body.children) {
            if (statement.type == "statement") {
                // Each body statement gets the function label and the params, so a bare identifier
                // equal to a param name resolves as PARAM.
                analyzeStatement(statement, outerCtes, params, "function ${function.text}")
            }
        }
    }

    /**
     * Records a TYPE declaration whose display text is "enum" when an ENUM keyword child is
     * present, else "domain" for a domain node, else "type"; the enum check comes first.
     */
    private fun analyzeCreateType(node: ParseNode) {
        val type = node.findChild("object_reference")?.qualifiedName() ?: return
        val enum = node.children.any { it.type == "keyword_enum" }
        val kind = when {
            enum -> "enum"
            node.type == "create_domain" -> "domain"
            else -> "type"
        }
        declarations += SqlDecl(
            kind = SqlDecl.Kind.TYPE,
            key = type.key,
            text = type.text,
            path = sourcePath,
            span = type.span,
            displayType = kind,
        )
    }

    // -- Expression walks --------------------------------------------------

    private fun collectRelations(
        node: ParseNode,
        span: Span,
        out: MutableList<SqlRelation>,
        write: Boolean,
        label: String?,
    ) {
        // target says whether a relation reached here is written; only an UPDATE's own relation
        // child passes true.
        fun visit(n: ParseNode, target: Boolean) {
            when (n.type) {
                "subquery", "cte" -> return // scanned separately with their own scope
                "from" -> {
                    // A table named directly under FROM gets no alias, and its write flag comes
                    // from the statement-level flag rather than from target.
                    val child = n.findChild("object_reference")
                    if (child != null) {
                        val relation = child.qualifiedName() ?: return
                        out += SqlRelation(relation.key, null)
                        references += SqlRef(
                            kind = SqlRef.Kind.TABLE_OR_CTE,
                            path = sourcePath,
                            span = relation.span,
                            key = relation.key,
                            scopeSpan = span,
                            write = write,
                            labelPrefix = label,
                        )
                    }
                    // The remaining FROM children, such as joins, are walked as reads.
                    for (grand in n.children) if (grand !== child) visit(grand, target = false)
                    return
                }
                "relation" -> {
                    val relation = n.findChild("object_reference")?.qualifiedName() ?: return
                    // The alias points at the relation key and is scoped to the relation's name
                    // span, so u in users u resolves to users.
                    val alias = n.field("alias")?.let {
                        SqlAlias(
                            alias = SqlKey.of(source.text(it)),
                            text = source.text(it),
                            target = relation.key,
                            span = spanOf(it),
                            scopeSpan = relation.span,
                        )
                    }
                    out += SqlRelation(relation.key, alias)
                    references += SqlRef(
                        kind = SqlRef.Kind.TABLE_OR_CTE,
                        path = sourcePath,
                        span = relation.span,
                        key = relation.key,
                        scopeSpan = span,
                        write = target,
                        labelPrefix = label,
                    )
                    return
                }
                "update" -> {
                    // In UPDATE a SET ... FROM b, a is visited as a write and b as a read; SET and
                    // WHERE parts are left to the reference walk.
                    for (c in n.children) {
                        when (c.type) {
                            "relation" -> visit(c, target = true)
                            "from", "join" -> visit(c, target = false)
                            else -> {}
                        }
                    }
                    return
                }
                "insert" -> {
                    // The inserted table is a write, and each column in the optional column list
                    // becomes a write COLUMN reference bound to it; an INSERT without a named
                    // table records nothing here.
                    val relation = n.findChild("object_reference")?.qualifiedName()
                    if (relation != null) {
                        out += SqlRelation(relation.key, null)
                        references += SqlRef(
                            kind = SqlRef.Kind.TABLE_OR_CTE,
                            path = sourcePath,
                            span = relation.span,
                            key = relation.key,
                            scopeSpan = span,
                            write = true,
                            labelPrefix = label,
                        )
                        val list = n.findChild("list")
                        for (item in list?.children.orEmpty()) {
                            val column = if (item.type == "column") item.findChild("identifier") else null
                            if (column != null) {
                                references += SqlRef(
                                    kind = SqlRef.Kind.COLUMN,
                                    path = sourcePath,
                                    span = spanOf(column),
                                    key = SqlKey(null, SqlKey.of(source.text(column))),
                                    scopeSpan = span,
                                    tables = listOf(relation.key),
                                    write = true,
                                    labelPrefix = label,
                                )
                            }
                        }
                    }
                    return
                }
            }
            // Other node types are searched through, with target passed on unchanged.
            for (child in n.children) visit(child, target)
        }
        // The node's children are walked, so a subquery analyzed as a statement is not skipped as one.
        for (child in node.children) visit(child, target = false)
    }

    /**
     * Walks the expressions of one statement. Fields become alias, table, param or column
     * references resolved against the keys, aliases and names from analyzeStatement, and calls
     * become FUNCTION references.
     */
    private fun collectReferences(
        node: ParseNode,
        span: Span,
        keys: List<SqlKey>,
        aliases: Map<String, SqlAlias>,
        names: Set<String>,
        outerCtes: List<SqlCte>,
        params: List<SqlParam>,
        label: String?,
    ) {
        fun visit(n: ParseNode, write: Boolean) {
            when (n.type) {
                "subquery" -> {
                    // A subquery re-enters analyzeStatement, which gives it its own scope and
                    // relations; it inherits the visible CTEs, params and label but not this
                    // statement's aliases.
                    val sub = n.findChild("statement") ?: n
                    analyzeStatement(sub, outerCtes, params, label)
                    return
                }
                "cte" -> return
                "field" -> {
                    // A qualified field such as u.id resolves its qualifier first: u becomes an
                    // ALIAS reference when it matches an alias and has no schema, otherwise a
                    // TABLE_OR_CTE reference. id then becomes a COLUMN bound to the alias target
                    // or the qualifier key, with the qualifier text kept.
                    val qualifier = n.findChild("object_reference")
                    val column = n.field("name") ?: n.findChild("identifier")
                    if (qualifier != null && column != null) {
                        // An unresolvable qualifier drops the whole field, column included.
                        val qualifierRef = qualifier.qualifiedName() ?: return
                        val name = qualifierRef.key.name
                        // A schema-qualified name such as s.u is never treated as an alias.
                        val alias = aliases[name].takeIf { qualifierRef.key.schema == null }
                        if (alias != null) {
                            references += SqlRef(
                                kind = SqlRef.Kind.ALIAS,
                                path = sourcePath,
                                span = qualifierRef.span,
                                key = SqlKey(null, name),
                                scopeSpan = span,
                                labelPrefix = label,
                            )
                        } else {
                            references += SqlRef(
                                kind = SqlRef.Kind.TABLE_OR_CTE,
                                path = sourcePath,
                                span = qualifierRef.span,
                                key = qualifierRef.key,
                                scopeSpan = span,
                                labelPrefix = label,
                            )
                        }
                        val table = alias?.target ?: qualifierRef.key
                        references += SqlRef(
                            kind = SqlRef.Kind.COLUMN,
                            path = sourcePath,
                            span = spanOf(column),
                            key = SqlKey(null, SqlKey.of(source.text(column))),
                            scopeSpan = span,
                            tables = listOf(table),
                            write = write,
                            labelPrefix = label,
                            qualifierText = name,
                        )
                    } else if (column != null) {
                        // An unqualified name matching a param becomes PARAM; otherwise it is a
                        // COLUMN whose candidate tables are all relation keys of the statement.
                        val name = SqlKey.of(source.text(column))
                        if (names.contains(name)) {
                            references += SqlRef(
                                kind = SqlRef.Kind.PARAM,
                                path = sourcePath,
                                span = spanOf(column),
                                key = SqlKey(null, name),
                                scopeSpan = span,
                                labelPrefix = label,
                            )
                        } else {
                            references += SqlRef(
                                kind = SqlRef.Kind.COLUMN,
                                path = sourcePath,
                                span = spanOf(column),
                                key = SqlKey(null, name),
                                scopeSpan = span,
                                tables = keys,
                                write = write,
                                labelPrefix = label,
                            )
                        }
                    }
                    return
                }
                "assignment" -> {
                    // The left side of an assignment, as in SET total = total + 1, is walked as a
                    // write, while every other child, including the right-hand total, is walked as
                    // a read.
                    val left = n.field("left")
                    if (left != null) visit(left, write = true)
                    for (c in n.children) if (c !== left) visit(c, write = false)
                    return
                }
                "invocation" -> {
                    val target = n.findChild("object_reference")
                    if (target != null) {
                        // A target with no name yields a null-key fallback and no FUNCTION
                        // reference, but the arguments are still walked.
                        val name = target.qualifiedName()
                            ?: QualifiedRef(null, "", Span(0, 0))
                        if (name.key != null) {
                            references += SqlRef(
                                kind = SqlRef.Kind.FUNCTION,
                                path = sourcePath,
                                span = name.span,
                                key = name.key,
                                scopeSpan = span,
                                labelPrefix = label,
                            )
                        }
                    }
                    // Arguments are walked as reads, and the target node itself is not walked
                    // again.
                    for (child in n.children) if (child !== target) {
                        visit(child, write = false)
                    }
                    return
                }
            }
            // Other nodes pass the current write flag down, so a field nested under an
            // assignment's left side stays a write.
            for (child in n.children) visit(child, write)
        }
        for (child in node.children) visit(child, write = false)
    }

    // -- Node helpers ------------------------------------------------------

    private data class QualifiedRef<out K : SqlKey?>(val key: K, val text: String, val span: Span)

    /**
     * Takes the name from the name field, else the last identifier child, and the schema from the
     * schema field. For public.users this yields key (public, users), text "public.users" and the
     * span of users only; without a name it returns null.
     */
    private fun ParseNode.qualifiedName(): QualifiedRef<SqlKey>? {
        val name = field("name") ?: children.lastOrNull { it.type == "identifier" } ?: return null
        val schema = field("schema")
        val schemaText = schema?.let { source.text(it) }
        val key = SqlKey(schemaText?.let { SqlKey.of(it) }, SqlKey.of(source.text(name)))
        val text = if (schemaText != null) "$schemaText.${source.text(name)}" else source.text(name)
        return QualifiedRef(key, text, spanOf(name))
    }

    /**
     * Collects the output columns of a select: an aliased term gives its alias, an unaliased plain
     * field gives its column name, and any other expression gives nothing. SELECT u.id, count(*)
     * AS n, now() yields id and n.
     */
    private fun ParseNode.projectedColumns(): List<SqlProjectedColumn> {
        val select = findChild("select") ?: return emptyList()
        val list = select.findChild("select_expression") ?: return emptyList()
        val columns = mutableListOf<SqlProjectedColumn>()
        for (term in list.children) {
            if (term.type != "term") continue
            val alias = term.field("alias")
            if (alias != null) {
                columns += SqlProjectedColumn(SqlKey.of(source.text(alias)), source.text(alias), spanOf(alias))
                continue
            }
            val value = term.field("value") ?: continue
            if (value.type == "field") {
                val name = value.field("name") ?: value.findChild("identifier") ?: continue
                columns += SqlProjectedColumn(SqlKey.of(source.text(name)), source.text(name), spanOf(name))
            }
        }
        return columns
    }

    /**
     * Returns the node itself when it is an object reference or identifier, else the first such
     * descendant, or null.
     */
    private fun ParseNode.typeReference(): ParseNode? {
        if (type == "object_reference" || type == "identifier") return this
        return descendants().firstOrNull {
            it.type == "object_reference" || it.type == "identifier"
        }
    }

    /**
     * Spans hold the node's start and end offsets in the source text.
     */
    private fun spanOf(node: ParseNode): Span = Span(node.startOffset, node.endOffset)

    private fun isIdentifier(node: ParseNode): Boolean = node.type == "identifier"
}
