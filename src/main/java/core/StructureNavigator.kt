/*
 * The contract for each file-kind navigator: accept a file under a root, then answer definition
 * and reference queries for a caret offset in that file's text.
 */
package core

import app.graphql.HclSource
import com.altatix.navigation.structure.StructureAnswer
import java.nio.file.Path

/** Go-to-definition and find-references for one kind of file. */
interface StructureNavigator {
    val title: String

    fun accepts(root: Path, file: Path): Boolean

    fun findDefinition(query: StructureQuery): StructureAnswer

    fun findReferences(query: StructureQuery): StructureAnswer
}

/** A caret [offset] (a String index into the source's text) in [file]. */
data class StructureQuery(val file: Path, val source: HclSource, val offset: Int)
