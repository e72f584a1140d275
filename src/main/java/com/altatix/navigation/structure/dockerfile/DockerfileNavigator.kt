package com.altatix.navigation.structure.dockerfile

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.sourceparser.Language
import app.graphql.HclParser
import app.graphql.HclParserFactory
import app.graphql.HclSource
import app.graphql.ParseNode
import core.StructureNavigator
import core.StructureQuery
import java.nio.file.Path

/**
 * Go-to-definition and find-references for Dockerfiles. A multi-stage build has two
 * kinds of names worth following:
 *
 * - a **build stage** (`FROM image AS name`) — targeted by `COPY --from=name`, `ADD --from=name` and `FROM name`;
 * - an **ARG/ENV variable** — expanded as `$NAME` / `${NAME}` in instruction arguments.
 *
 * A caret offset is classified into a stage or variable binder / use-site and the answer is every
 * matching occurrence in the file. Instructions with shell bodies carry `shell_fragment` nodes whose
 * text is re-parsed as bash to reach `$VAR` expansions.
 */
class DockerfileNavigator : StructureNavigator {

    override val title: String = "Dockerfile"

    private data class VarDecl(
        val name: String,
        val kind: String, // "arg" | "env"
        val span: Span,
        /** The assigned value, unquoted; null when none is given. */
        val value: String?,
        /** -1 for a declaration before the first `FROM` (global scope), otherwise the owning stage index. */
        val stageIndex: Int,
    )

    private data class Stage(
        val index: Int,
        val alias: String?,
        val aliasSpan: Span?,
        val baseImage: String,
        val imageSpan: Span,
    ) {
        val label: String get() = alias ?: "stage #$index"
    }

    /** A `COPY --from=…` / `ADD --from=…` / `FROM <stage>` reference to a build stage by name or index. */
    private data class StageRef(
        /** The stage name or 0-based numeric index as written in source. */
        val target: String,
        val span: Span,
        /** The stage that contains this reference (for display). */
        val stageIndex: Int,
        val note: String,
    )

    private data class VarRef(
        val name: String,
        val span: Span,
        val stageIndex: Int,
        /** True when the name was seen inside a re-parsed shell fragment rather than via an `expansion` node. */
        val fromShell: Boolean,
    )

    private class ParsedFile(
        val file: Path,
        val context: HclSource,
        val stages: List<Stage>,
        val stageRefs: List<StageRef>,
        val varDecls: List<VarDecl>,
        val varRefs: List<VarRef>,
    )

    override fun accepts(root: Path, file: Path): Boolean = isDockerfileName(file.fileName.toString())

    override fun findDefinition(query: StructureQuery): StructureAnswer {
        val parsed = parseDockerfile(query.file, query.source)
        val offset = query.offset

        // 1. Caret on a stage reference (`COPY --from=builder`) → jump to the FROM … AS builder line.
        parsed.stageRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val stage = findStageByName(parsed, ref.target)
                ?: return StructureAnswer.empty("No build stage \"${ref.target}\" is declared in this Dockerfile.")
            return StructureAnswer(listOf(toStageHit(parsed, stage)))
        }

        // 2. Caret on a stage declaration (`AS builder` alias) → list where that stage is used.
        parsed.stages.firstOrNull { it.aliasSpan?.contains(offset) == true }?.let { stage ->
            val refs = findStageReferences(parsed, stage)
            // alias is non-null here, since the caret matched aliasSpan.
            return if (refs.isEmpty()) StructureAnswer.empty("No instruction references build stage \"${stage.alias}\".")
            else StructureAnswer(refs)
        }

        // 3. Caret on `$NAME` / `${NAME}` → jump to the ARG / ENV declaration.
        parsed.varRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val decls = findVarDecls(parsed, ref.name, ref.stageIndex)
            return if (decls.isEmpty()) StructureAnswer.empty("Variable \"${ref.name}\" is not declared by ARG or ENV in this Dockerfile.")
            else StructureAnswer(decls.map { toVarDeclHit(parsed, it) })
        }

        // 4. Caret on an ARG / ENV declaration (name token) → list its uses.
        parsed.varDecls.firstOrNull { it.span.contains(offset) }?.let { decl ->
            val hits = findVarReferences(parsed, decl.name)
            return if (hits.isEmpty()) StructureAnswer.empty("Nothing in this Dockerfile references ${decl.name}.")
            else StructureAnswer(hits)
        }

        return StructureAnswer.empty(
            "Nothing to follow here. Put the caret on a build stage name (FROM … AS, COPY --from=…), " +
                "or an ARG/ENV variable.",
        )
    }

    override fun findReferences(query: StructureQuery): StructureAnswer {
        val parsed = parseDockerfile(query.file, query.source)
        val offset = query.offset

        parsed.stages.firstOrNull { it.aliasSpan?.contains(offset) == true }?.let { stage ->
            val refs = findStageReferences(parsed, stage)
            return if (refs.isEmpty()) StructureAnswer.empty("No instruction references build stage \"${stage.alias}\".")
            else StructureAnswer(refs)
        }

        parsed.stageRefs.firstOrNull { it.span.contains(offset) }?.let { ref ->
            val stage = findStageByName(parsed, ref.target)
                ?: return StructureAnswer.empty("No build stage \"${ref.target}\" is declared in this Dockerfile.")
            // Resolving first means a caret on `--from=0` lists alias-based uses of the same stage
            // too.
            val refs = findStageReferences(parsed, stage)
            return if (refs.isEmpty()) StructureAnswer.empty("No instruction references build stage \"${ref.target}\".")
            else StructureAnswer(refs)
        }

        // Declarations and uses resolve to the same name, so either caret position returns the
        // full use list.
        val name = parsed.varDecls.firstOrNull { it.span.contains(offset) }?.name
            ?: parsed.varRefs.firstOrNull { it.span.contains(offset) }?.name
        if (name != null) {
            val allRefs = findVarReferences(parsed, name)
            return if (allRefs.isEmpty()) StructureAnswer.empty("Nothing in this Dockerfile references $name.")
            else StructureAnswer(allRefs)
        }

        return StructureAnswer.empty(
            "Nothing to follow here. Put the caret on a build stage name (FROM … AS, COPY --from=…), " +
                "or an ARG/ENV variable.",
        )
    }

    // ---- Result construction ----

    private fun toStageHit(parsed: ParsedFile, stage: Stage): StructureHit {
        // An unaliased stage is shown at its image name.
        val span = stage.aliasSpan ?: stage.imageSpan
        val type = "stage"
        val text = "stage #${stage.index}: FROM ${stage.baseImage}" +
            (stage.alias?.let { " AS $it" } ?: "")
        return parsed.context.hit(parsed.file, span, type, text, stage.label)
    }

    private fun toVarDeclHit(parsed: ParsedFile, decl: VarDecl): StructureHit {
        val kind = decl.kind
        val text = decl.value?.let { "${kind.uppercase()} ${decl.name}=$it" } ?: "${kind.uppercase()} ${decl.name}"
        // getOrNull(-1) returns null, which labels global declarations "global".
        val stageLabel = parsed.stages.getOrNull(decl.stageIndex)?.label ?: "global"
        return parsed.context.hit(parsed.file, decl.span, kind, text, stageLabel)
    }

    private fun findStageReferences(parsed: ParsedFile, stage: Stage): List<StructureHit> =
        parsed.stageRefs
            .filter { ref ->
                val resolved = findStageByName(parsed, ref.target) ?: return@filter false
                // Comparing resolved indices means `--from=0` and `--from=builder` both count as
                // uses of stage 0 when it is aliased `builder`.
                resolved.index == stage.index
            }
            .map { ref ->
                val stageLabel = parsed.stages.getOrNull(ref.stageIndex)?.label
                parsed.context.hit(parsed.file, ref.span, "reference", note = ref.note, searchedWithin = stageLabel)
            }

    private fun findVarReferences(parsed: ParsedFile, name: String): List<StructureHit> =
        parsed.varRefs
            .filter { it.name == name }
            .map { ref ->
                val stageLabel = parsed.stages.getOrNull(ref.stageIndex)?.label ?: "global"
                parsed.context.hit(parsed.file, ref.span, "reference", searchedWithin = stageLabel)
            }

    // ---- Name resolution ----

    private fun findStageByName(parsed: ParsedFile, name: String): Stage? {
        // A numeric target is a 0-based stage index and never falls back to an alias.
        name.toIntOrNull()?.let { return parsed.stages.getOrNull(it) }
        // A stage without an alias never matches, because the searched name is non-null.
        return parsed.stages.firstOrNull { it.alias.equals(name, ignoreCase = true) }
    }

    /**
     * Resolve the ARG/ENV declarations for Dockerfile variable [name] used from inside
     * [stageIndex]:
     *
     * - Outside any stage, global declarations are preferred, otherwise every declaration of the name.
     * - A declaration in the *same* stage out-shadows everything.
     * - Otherwise `ENV` declarations in stages reached via `FROM <ancestor-alias>` links.
     * - Otherwise global declarations made before the first `FROM`.
     * - As a last resort, every declaration of that name anywhere in the file.
     */
    private fun findVarDecls(parsed: ParsedFile, name: String, stageIndex: Int): List<VarDecl> {
        val byName = parsed.varDecls.filter { it.name == name }
        if (byName.isEmpty()) return emptyList()

        if (stageIndex < 0) {
            // Reference outside any stage (e.g. an expansion in a FROM image): prefer global declarations.
            return byName.filter { it.stageIndex < 0 }.ifEmpty { byName }
        }

        val ownStage = byName.filter { it.stageIndex == stageIndex }
        if (ownStage.isNotEmpty()) return ownStage

        val ancestors = collectStageAncestors(parsed, stageIndex)
        // ENV declared in an ancestor stage is visible to child stages.
        val fromAncestors = byName.filter { it.stageIndex in ancestors && it.kind == "env" }
        if (fromAncestors.isNotEmpty()) return fromAncestors
        // Declarations made before the first FROM.
        val globalArgs = byName.filter { it.stageIndex < 0 }
        if (globalArgs.isNotEmpty()) return globalArgs
        // Reached when the name is declared only in unrelated stages, or as ARG in an ancestor.
        return byName
    }

    /** Stage indices of the local ancestors this stage descends from via FROM <alias>, nearest first. */
    private fun collectStageAncestors(parsed: ParsedFile, index: Int): Set<Int> {
        val result = mutableSetOf<Int>()
        var stage = parsed.stages.getOrNull(index)
        while (stage != null) {
            // Only the image name, without any tag, is compared to aliases. An image like `ubuntu`
            // that names no stage ends the chain.
            val parent = findStageByName(parsed, stage.baseImage) ?: break
            // add() returns false for an index already seen, which ends the walk on a cycle such
            // as a stage whose base image is its own alias.
            if (!result.add(parent.index)) break
            stage = parent
        }
        return result
    }

    // ---- Parsing ----

    private fun parseDockerfile(file: Path, source: HclSource): ParsedFile {
        // If the parse fails, every list is empty, so both queries fall through to the "Nothing to
        // follow here" answer.
        val parser = HclParserFactory.parse(Language.DOCKERFILE.id, source.text())
            ?: return ParsedFile(file, source, emptyList(), emptyList(), emptyList(), emptyList())

        val stages = mutableListOf<Stage>()
        val stageRefs = mutableListOf<StageRef>()
        val varDecls = mutableListOf<VarDecl>()
        val varRefs = mutableListOf<VarRef>()

        // current stage index for scoping; -1 = before first FROM.
        var currentStage = -1

        for (instruction in parser.root().children()) {
            when (instruction.type()) {
                "from_instruction" -> {
                    val spec = instruction.child("image_spec")
                    val nameNode = spec?.child("image_name")
                    val aliasNode = instruction.child("image_alias")
                    val baseImage = nameNode?.let(parser::textOf)?.trim().orEmpty()
                    // Indices are 0-based and follow FROM order, matching how `--from=<n>` is
                    // resolved.
                    val index = stages.size
                    stages += Stage(
                        index = index,
                        alias = aliasNode?.let(parser::textOf)?.trim(),
                        aliasSpan = aliasNode?.let { Span.of(it) },
                        baseImage = baseImage,
                        imageSpan = nameNode?.let { Span.of(it) } ?: Span.of(instruction),
                    )
                    // Expansions in the FROM line are scoped as global (-1), because currentStage
                    // only moves to this stage below. findVarDecls then prefers declarations made
                    // before the first FROM.
                    if (spec != null) collectExpansions(parser, spec, stageIndex = -1, out = varRefs)

                    // `FROM base` naming an earlier stage's alias is recorded as a stage reference;
                    // image names with expansions or tags are not.
                    if (nameNode != null && spec != null &&
                        !nameNode.children().any { it.type() == "expansion" } &&
                        spec.child("image_tag") == null && baseImage.isNotEmpty()
                    ) {
                        // dropLast(1) excludes the stage just appended, so `FROM app AS app` does
                        // not count as a reference to itself. Matching is case-insensitive, as in
                        // findStageByName; the two must agree.
                        val priorMatch = stages.dropLast(1).firstOrNull { it.alias.equals(baseImage, ignoreCase = true) }
                        if (priorMatch != null) {
                            stageRefs += StageRef(baseImage, Span.of(nameNode), index, "FROM $baseImage")
                        }
                    }

                    // Updated last so the FROM line's own expansions keep the global scope.
                    currentStage = index
                }

                "arg_instruction" -> {
                    // The first unquoted string is the name and the second, when present, the
                    // default: `ARG A=1` gives name A and value 1.
                    val nameNodes = instruction.children().filter { it.type() == "unquoted_string" }
                    val nameNode = nameNodes.firstOrNull()
                    if (nameNode != null) {
                        val defaultNode = nameNodes.getOrNull(1)
                        varDecls += VarDecl(
                            name = parser.textOf(nameNode).trim(),
                            kind = "arg",
                            span = Span.of(nameNode),
                            value = defaultNode?.let { HclParserFactory.unquote(parser.textOf(it)) },
                            stageIndex = currentStage,
                        )
                    }
                    // The whole instruction is scanned, so `ARG B=$A` records a use of A.
                    collectExpansions(parser, instruction, currentStage, varRefs)
                }

                "env_instruction" -> {
                    // Each env_pair holds the key and, after it, an optional value node.
                    val pairs = instruction.children().filter { it.type() == "env_pair" }
                    for (pair in pairs) {
                        val keyNode = pair.children().firstOrNull { it.type() == "unquoted_string" } ?: continue
                        // drop(1) skips the key. The named-and-not-missing check skips punctuation
                        // and placeholder nodes, so `ENV K` yields a null value.
                        val valueNode = pair.children()
                            .drop(1)
                            .firstOrNull { it.isNamed() && !it.isMissing() }
                        varDecls += VarDecl(
                            name = parser.textOf(keyNode).trim(),
                            kind = "env",
                            span = Span.of(keyNode),
                            value = valueNode?.let { HclParserFactory.unquote(parser.textOf(it)) },
                            stageIndex = currentStage,
                        )
                        // Only the value is scanned; the key is a declaration, not a use.
                        if (valueNode != null) collectExpansions(parser, valueNode, currentStage, varRefs)
                    }
                }

                "copy_instruction", "add_instruction" -> {
                    instruction.children()
                        .filter { it.type() == "param" }
                        .forEach { param ->
                            val text = parser.textOf(param)
                            if (text.startsWith("--from=")) {
                                val raw = text.removePrefix("--from=")
                                // A bare `--from=` has no target and is not recorded.
                                if (raw.isNotEmpty()) {
                                    stageRefs += StageRef(
                                        target = raw,
                                        span = Span(param.start() + "--from=".length, param.end()),
                                        stageIndex = currentStage,
                                        note = text,
                                    )
                                }
                            }
                        }
                    collectExpansions(parser, instruction, currentStage, varRefs)
                }

                else -> {
                    // Other instructions can carry both `expansion` nodes and shell bodies, so
                    // both passes run.
                    collectExpansions(parser, instruction, currentStage, varRefs)
                    // Shell-bodied arguments are shell_fragment nodes — re-parse each as bash to
                    // catch `$VAR` references.
                    instruction.descendants()
                        .filter { it.isShellFragment() }
                        .forEach { collectShellVarRefs(parser, it, currentStage, varRefs) }
                }
            }
        }

        // Drop shell refs whose names are not declared anywhere in this Dockerfile.
        val declaredNames = varDecls.map { it.name }.toHashSet()
        // Only shell-derived refs are filtered. Bash bodies routinely mention names this file
        // never declares, and those must not surface as hits. Refs from `expansion` nodes are kept
        // even when undeclared, so findDefinition can still answer "not declared by ARG or ENV".
        val filteredRefs = varRefs.filter { ref -> !(ref.fromShell && ref.name !in declaredNames) }

        return ParsedFile(file, source, stages, stageRefs, varDecls, filteredRefs)
    }

    /** Walk [node] and record every `expansion` → `variable` (`$NAME` / `${NAME}`) as a reference. */
    private fun collectExpansions(
        parser: HclParser,
        node: ParseNode,
        stageIndex: Int,
        out: MutableList<VarRef>,
    ) {
        for (child in node.descendants()) {
            if (child.type() != "expansion") continue
            val varNode = child.child("variable") ?: continue
            out += VarRef(
                name = parser.textOf(varNode).trim(),
                span = Span.of(varNode),
                stageIndex = stageIndex,
                fromShell = false,
            )
        }
    }

    /**
     * Re-parse a shell fragment's text as bash and record `$VAR` / `${VAR}` references.
     * The bash `variable_name` span is shifted by the fragment's start offset so the recorded
     * span indexes into the *Dockerfile* source.
     */
    private fun collectShellVarRefs(
        parser: HclParser,
        fragmentNode: ParseNode,
        stageIndex: Int,
        out: MutableList<VarRef>,
    ) {
        val fragment = parser.textOf(fragmentNode)
        // Without a '$' the fragment cannot hold an expansion, so the bash parse is skipped.
        if ('$' !in fragment) return

        val bash = HclParserFactory.parse(Language.BASH.id, fragment) ?: return
        val fragmentStart = fragmentNode.start()
        for (node in bash.root().descendants()) {
            if (node.type() != "simple_expansion" && node.type() != "expansion") continue
            val varName = node.child("variable_name") ?: continue
            val name = bash.textOf(varName).trim()
            if (name.isEmpty()) continue
            out += VarRef(
                name = name,
                span = Span(fragmentStart + varName.start(), fragmentStart + varName.end()),
                stageIndex = stageIndex,
                fromShell = true,
            )
        }
    }

    private fun ParseNode.isShellFragment(): Boolean = type() == "shell_fragment"

    companion object {
        /** Whether [fileName] is a Dockerfile (`Dockerfile`, `Dockerfile.prod`, `*.dockerfile`, …). */
        fun isDockerfileName(fileName: String): Boolean {
            // If detection does not report DOCKERFILE, the name patterns below decide, compared in
            // lowercase.
            if (Language.detect(fileName) { "" } == Language.DOCKERFILE) return true
            val name = fileName.lowercase()
            return name == "dockerfile" || name == "containerfile" ||
                name.startsWith("dockerfile.") || name.startsWith("containerfile.") ||
                name.endsWith(".dockerfile")
        }
    }
}
