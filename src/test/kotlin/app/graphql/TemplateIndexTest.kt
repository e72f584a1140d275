/*
 * Checks that TemplateIndex.load, given a Go template, collects the field paths read from the
 * template data, the define names, the names called through include and template, and the paths
 * passed to .Files.Get, each with the exact span of its name in the text.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class TemplateIndexTest {
    private val text = """
        {{- define "app.labels" -}}
        app: {{ .Chart.Name }}
        {{- end }}
        image: {{ .Values.image.tag | quote }}
        name: {{ ${'$'}.Values.name }}
        {{- range .Values.items }}
        - {{ .name }}
        {{- end }}
        {{ with .Values.svc }}port: {{ .port }}{{ end }}
        {{ ${'$'}x := "a" }}{{ ${'$'}x.y }}
        {{ include "app.labels" . | nindent 4 }}
        {{ template "t" }}
        config: {{ .Files.Get "conf/app.ini" }}
    """.trimIndent()

    /**
     * Span of the first occurrence of literal, so each literal passed here must first appear at
     * the place under test; for example, "tag" first appears in .Values.image.tag.
     */
    private fun span(literal: String) = Span(text.indexOf(literal), text.indexOf(literal) + literal.length)

    @Test
    fun `load indexes value references, defines, templates and files`() {
        val index = TemplateIndex.load(Path.of("templates/deployment.yaml"), text)
        // Inside range and with the dot is rebound, so .name becomes Values.items.[].name and
        // .port becomes Values.svc.port. $.Values.name resolves from the root. $x.y, read through
        // a local variable, still gives a ref, but its path() is null.
        assertEquals(
            listOf(
                listOf("Chart", "Name"), listOf("Values", "image", "tag"), listOf("Values", "name"),
                listOf("Values", "items"), listOf("Values", "items", "[]", "name"), listOf("Values", "svc"),
                listOf("Values", "svc", "port"), null, listOf("Files", "Get"),
            ),
            index.refs.map { it.path() },
        )
        assertEquals("define \"app.labels\"", index.refs.first().define)
        assertEquals(span("tag"), index.refs[1].parts.last().span)

        assertEquals(listOf("app.labels" to span("app.labels")), index.defines.map { it.name to it.span })
        assertEquals(listOf("app.labels", "t"), index.templates.map { it.name })
        // Both include and template calls count as templates; the include's name is the second
        // "app.labels" in the text, after the define's.
        assertEquals(text.lastIndexOf("app.labels"), index.templates.first().span.start)
        assertEquals(listOf("conf/app.ini" to span("conf/app.ini")), index.files.map { it.name to it.span })
    }
}
