/*
 * Checks HclFile.parse on Terraform and Terragrunt text covering a resource, a data source, a
 * variable, a locals block, an include and a top-level inputs map. It asserts block addresses,
 * label spans without quotes, and the enclosing block recorded on traversals. It also asserts
 * plain string values versus interpolated ones, the file a find_in_parent_folders call names, the
 * inputs read as attributes, and findBlock on an offset inside a local.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class HclFileTest {
    private val text = """
        resource "aws_s3_bucket" "logs" {
          bucket = "logs-${'$'}{var.env}"
          region = var.region
        }
        data "aws_ami" "ubuntu" { most_recent = true }
        variable "region" { default = "eu-west-1" }
        locals {
          name = "app"
          full = local.name
        }
        include { path = find_in_parent_folders() }
        inputs = {
          region = "us-east-1"
          "zone" = module.vpc.zone
        }
    """.trimIndent()

    @Test
    fun `parse indexes blocks, traversals and Terragrunt inputs`() {
        val file = HclFile.parse(Path.of("main.tf"), text)
        // Each attribute of locals becomes its own local.* block, and the unlabelled include is
        // addressed by its type alone.
        assertEquals(
            listOf("aws_s3_bucket.logs", "data.aws_ami.ubuntu", "var.region", "local.name", "local.full", "include"),
            file.blocks.map { it.address },
        )
        // labels[1] is "logs"; its span leaves out the quotes and covers 4 characters.
        val label = file.blocks.first().labels[1]
        assertEquals(Span(text.indexOf("logs\""), text.indexOf("logs\"") + 4), label.span)

        val region = file.traversals.first { it.keys.map { key -> key.text } == listOf("region") }
        // var.region's root is "var", and the block it stands in is the resource.
        assertEquals("var" to "aws_s3_bucket.logs", region.root.text to region.address)
        assertEquals(Span(text.indexOf("var.region"), text.indexOf("var.region") + 10), region.span)
        assertEquals("local.full", file.traversals.first { it.root.text == "local" }.address)

        val bucket = file.blocks.first().attributes.first()
        // An interpolated template has no plain string value.
        assertNull(bucket.stringValue)
        // blocks[2] is variable "region", whose default is a plain string.
        assertEquals("eu-west-1", file.blocks[2].attributes.single().stringValue)
        // A call without arguments still names terragrunt.hcl.
        assertEquals("terragrunt.hcl", file.blocks.last().attributes.single().parentConfigName)
        // The quoted key "zone" is unquoted, and its traversal value gives null.
        assertEquals(listOf("region" to "us-east-1", "zone" to null), file.inputs.map { it.name to it.stringValue })

        assertEquals("local.name", file.findBlock(text.indexOf("\"app\""))!!.address)
    }
}
