/*
 * Checks ProtoFileIndex.parse on a proto3 file with a package, an import, nested messages, an enum
 * and a service. The package line carries a trailing comment that looks like a message, and the
 * declaration list shows it is not indexed. The test asserts fully qualified names for messages,
 * enum values and rpcs. It also checks the text, scope and service context of type references, and
 * what findAt returns on an import, an enum value and a dotted type.
 */
package app.graphql

import com.altatix.navigation.structure.Span
import com.altatix.navigation.structure.proto.ProtoAt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class ProtoFileIndexTest {
    private val text = """
        syntax = "proto3";
        package acme.shop; // message Commented {}
        import "google/protobuf/timestamp.proto";
        message Outer {
          message Inner { string id = 1; }
          repeated Inner items = 1 [deprecated = true];
          map<string, Inner> by_id = 2;
        }
        enum Color { RED = 0; GREEN = 1; }
        service Svc {
          rpc Get (Outer.Inner) returns (stream Outer);
        }
    """.trimIndent()

    @Test
    fun `parse indexes package, imports, declarations and type references`() {
        val index = ProtoFileIndex.parse(Path.of("shop.proto"), text)!!
        assertEquals("acme.shop", index.packageName)
        val import = index.imports.single()
        assertEquals("google/protobuf/timestamp.proto", import.path)
        // The import span starts inside the quotes.
        assertEquals(text.indexOf("google"), import.span.start)
        // Enum values sit under their enum, the rpc sits under its service, and no Commented
        // message appears.
        assertEquals(
            listOf(
                "acme.shop.Outer", "acme.shop.Outer.Inner", "acme.shop.Color", "acme.shop.Color.RED",
                "acme.shop.Color.GREEN", "acme.shop.Svc", "acme.shop.Svc.Get",
            ),
            index.decls.map { it.fqn },
        )
        // The repeated field and the map value both name Inner within Outer; the rpc types have no
        // message scope, and neither the string map key nor the scalar field types appear.
        assertEquals(
            listOf("Inner" to listOf("Outer"), "Inner" to listOf("Outer"), "Outer.Inner" to emptyList(), "Outer" to emptyList()),
            index.typeRefs.map { it.text to it.scope },
        )
        // serviceName joins the service and the rpc.
        assertEquals("Svc.Get", index.typeRefs.last().serviceName)

        assertEquals(ProtoAt.Import(import), index.findAt(text.indexOf("timestamp")))
        assertEquals("enum_value", (index.findAt(text.indexOf("GREEN")) as ProtoAt.Decl).decl.kind)
        val ref = (index.findAt(text.indexOf("Outer.Inner")) as ProtoAt.TypeRef).ref
        // The span covers the whole dotted name, 11 characters.
        assertEquals(Span(text.indexOf("Outer.Inner"), text.indexOf("Outer.Inner") + 11), ref.span)
    }
}
