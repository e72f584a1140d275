/*
 * Drives DockerfileNavigator through carets in a two-stage Dockerfile: from a --from name to its
 * FROM … AS line, from a stage alias to every COPY naming it by alias or index, and from $NAME to
 * its ARG and back, plus the no-stage message and file-name matching.
 */
package com.altatix.navigation.structure.dockerfile

import app.graphql.HclSource
import core.StructureQuery
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class DockerfileNavigatorTest {
    private val file = Path.of("Dockerfile")
    private val text = """
        # café: non-ASCII before the names
        ARG NAME=app
        FROM golang:1.22 AS builder
        RUN go build -o /out/${'$'}NAME ./...
        FROM alpine:3
        COPY --from=builder /out /app
        COPY --from=0 /etc/x /etc/x
    """.trimIndent()

    /**
     * The caret is the first occurrence of marker plus delta; for example, "--from=builder" plus 8
     * lands on the "u" of builder.
     */
    private fun query(marker: String, delta: Int = 0) = StructureQuery(file, HclSource(text), text.indexOf(marker) + delta)

    @Test
    fun `definition of a --from name is the FROM AS line`() {
        val hit = DockerfileNavigator().findDefinition(query("--from=builder", 8)).hits.single()
        // Lines are counted from 1 and include the comment line, so the FROM … AS builder line is
        // 3.
        assertEquals(3, hit.line)
        assertEquals(text.indexOf("builder"), hit.span.start)
        // The summary numbers stages from 0 and shows the image without its tag.
        assertEquals("stage #0: FROM golang AS builder", hit.text)
        assertEquals("builder", hit.searchedWithin)
    }

    @Test
    fun `references of a stage alias include numeric --from`() {
        val hits = DockerfileNavigator().findReferences(query("AS builder", 4)).hits
        assertEquals(listOf(6, 7), hits.map { it.line })
        // builder is stage 0, so --from=0 counts as a reference too; each note is the --from text
        // as written.
        assertEquals(listOf("--from=builder", "--from=0"), hits.map { it.note })
    }

    @Test
    fun `shell variable resolves to its ARG with String-index spans`() {
        val answer = DockerfileNavigator().findDefinition(query("${'$'}NAME", 1))
        val hit = answer.hits.single()
        assertEquals("arg", hit.kind)
        assertEquals("ARG NAME=app", hit.text)
        assertEquals("NAME", text.substring(hit.span.start, hit.span.end))
        assertEquals(2, hit.line)
        assertEquals(5, hit.column)
        val refs = DockerfileNavigator().findReferences(query("ARG NAME", 4)).hits
        assertEquals(listOf("NAME"), refs.map { text.substring(it.span.start, it.span.end) })
    }

    @Test
    fun `an undeclared stage and an empty caret answer with a message`() {
        // Offset 20 lands inside nope, which no FROM line declares.
        val answer = DockerfileNavigator().findDefinition(StructureQuery(file, HclSource("FROM a\nCOPY --from=nope /a /b"), 20))
        assertEquals("No build stage \"nope\" is declared in this Dockerfile.", answer.message)
        assertTrue(DockerfileNavigator().findDefinition(query("alpine")).hits.isEmpty())
    }

    @Test
    fun `Dockerfile names are recognised`() {
        val navigator = DockerfileNavigator()
        assertTrue(navigator.accepts(Path.of("."), Path.of("docker/Dockerfile")))
        assertTrue(DockerfileNavigator.isDockerfileName("Containerfile.dev"))
        assertTrue(DockerfileNavigator.isDockerfileName("api.dockerfile"))
        assertFalse(DockerfileNavigator.isDockerfileName("values.yaml"))
    }
}
