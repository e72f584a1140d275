/*
 * Models HCL blocks with their labels and attributes, and dotted traversals such as var.region
 * together with the address of the block they appear in. TfBlock.address derives the name by which
 * other Terraform code refers to a block.
 */
package com.altatix.navigation.structure.terraform

import com.altatix.navigation.structure.Span

data class TfAttribute(
    val name: String,
    val nameSpan: Span,
    val valueText: String,
    val valueSpan: Span,
    /** The value of a plain string literal; null for anything that needs evaluation. */
    val stringValue: String?,
    /** The file a `find_in_parent_folders(…)` value names. */
    val parentConfigName: String?,
)

data class TfLabel(val text: String, val span: Span)

data class TfBlock(val type: String, val labels: List<TfLabel>, val span: Span, val attributes: List<TfAttribute>) {
    /** Terraform's reference address: `T.N` for a resource, `var.N` for a variable, else the type and labels. */
    val address: String
        get() {
            // Traced: resource "aws_s3_bucket" "logs" gives aws_s3_bucket.logs, variable "region"
            // gives var.region, data "aws_ami" "ubuntu" gives data.aws_ami.ubuntu, and an
            // unlabelled include gives include.
            val prefix = when (type) {
                "resource" -> null
                "variable" -> "var"
                else -> type
            }
            return (listOfNotNull(prefix) + labels.map { it.text }).joinToString(".")
        }
}

/** `root.key.key…`, with the address of the block it stands in. */
data class TfTraversal(val root: TfLabel, val keys: List<TfLabel>, val address: String?) {
    /**
     * Runs from the root's start to the last key's end, or covers the root alone when there are no
     * keys.
     */
    val span: Span get() = Span(root.span.start, (keys.lastOrNull() ?: root).span.end)
}
