/*
 * Models a Helm chart: the keys of a values file, the quoted template and file names, and the
 * `.a.b.c` value chains written in templates. A chain's full values path can then be compared with
 * the keys' paths.
 */
package com.altatix.navigation.structure.helm

import com.altatix.navigation.structure.Span

/** A key of a values file: its path of keys (`[n]` for a list item), key span, value span and a short summary. */
data class ValuesEntry(val path: List<String>, val key: Span, val valueSpan: Span?, val summary: String)

/**
 * One segment of a chain with its span.
 */
data class TemplatePart(val text: String, val span: Span)

/** A quoted template or file name, with the `define` it is written in. */
data class TemplateName(val name: String, val span: Span, val define: String?)

/** A `.a.b.c` chain in a template; [prefix] is the values path `.` stands for, null when unknown. */
data class TemplateRef(val parts: List<TemplatePart>, val prefix: List<String>?, val define: String?) {
    /**
     * Null when the prefix is unknown; prefix ["image"] with the part "tag" gives ["image",
     * "tag"].
     */
    fun path(): List<String>? = prefix?.plus(parts.map { it.text })
}
