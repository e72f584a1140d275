/*
 * Runs Dockerfile navigation once from the command line. It reads the file and asks the navigator
 * whether it accepts it, using the file's directory as the root. It then wraps the text and caret
 * offset in one query and prints the definition answer and the reference answer. Each hit prints
 * as file:line:column, or the answer's message prints when there are no hits.
 */
import app.graphql.HclSource
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.dockerfile.DockerfileNavigator
import core.StructureQuery
import java.nio.file.Files
import java.nio.file.Path

/** Dockerfile navigation from the command line: `Example <file> <offset>`. */
fun main(args: Array<String>) {
    val file = Path.of(args[0])
    // The offset is a String index into the file's text, not a line or column number.
    val offset = args[1].toInt()
    val navigator = DockerfileNavigator()
    if (!navigator.accepts(file.toAbsolutePath().parent, file)) {
        println("$file is not a Dockerfile")
        return
    }
    val query = StructureQuery(file, HclSource(Files.readString(file)), offset)
    print("definition", navigator.findDefinition(query))
    print("references", navigator.findReferences(query))
}

private fun print(title: String, answer: StructureAnswer) {
    println("$title:")
    if (answer.hits.isEmpty()) println("  ${answer.message}")
    for (hit in answer.hits) {
        // Joins the searched scope and the note, skipping nulls; when both are null the text is
        // empty and no parenthesis is printed.
        val extras = listOfNotNull(hit.searchedWithin?.let { "in $it" }, hit.note).joinToString(", ")
        println("  ${hit.file}:${hit.line}:${hit.column} ${hit.kind} ${hit.text}" + if (extras.isEmpty()) "" else " ($extras)")
    }
}
