/*
 * Checks the DSL's output against literal JSON, compared as parsed elements, so key order and
 * whitespace do not matter. The first test drives jsonSchema through a definition, a reference and
 * every keyword the DSL exposes. The second pins down which of several conflicting settings
 * SchemaProperty.build keeps.
 */
package com.selsanix.jsonschema.dsl

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class SchemaDslTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun `jsonSchema builds the whole document`() {
        val schema = jsonSchema {
            // definition returns "#/$defs/Address", which home uses below as its ref.
            val address = definition("Address") {
                property("street", required = true) { type = SchemaType.STRING; pattern = "^\\w" }
            }
            rootProperty {
                title = "Person"
                description = "A person"
                property("name", required = true) { type = SchemaType.STRING }
                // The expected output shows nick as an anyOf of the string schema and a null
                // branch, and nick is not required.
                property("nick", nullable = true) { type = SchemaType.STRING }
                property("tags") { type = SchemaType.ARRAY; items { type = SchemaType.STRING } }
                // scores sets no type, yet the expected output has "type":"object" next to its
                // additionalProperties and propertyNames.
                property("scores") {
                    additionalProperties { type = SchemaType.INTEGER }
                    propertyNames { type = SchemaType.STRING; pattern = "^[a-z]+$" }
                }
                property("home") { ref = address }
                property("kind") { enum = mutableListOf("a", "b") }
                // With type set to null, only "const" is written for version.
                property("version") { type = null; const = "1" }
                property("id") { anyOf({ type = SchemaType.STRING }, { type = SchemaType.INTEGER }) }
                property("both") { allOf({ type = SchemaType.NUMBER }, { type = SchemaType.INTEGER }) }
                property("one") { oneOf.add(SchemaProperty().apply { type = SchemaType.BOOLEAN }) }
                // The three blocks become "if", "then" and "else". The expected if and then
                // branches carry "type":"object", as does kind inside if. The else block, with
                // type set to null, builds as {}.
                ifThen({ property("kind") { const = "a" } }, { required += "tags" }, { type = null })
                additionalPropertiesAllowed = false
            }
        }
        val expected = json(
            """{"${'$'}schema":"https://json-schema.org/draft/2020-12/schema","type":"object","required":["name"],"properties":{
            "name":{"type":"string"},
            "nick":{"anyOf":[{"type":"string"},{"type":"null"}]},
            "tags":{"type":"array","items":{"type":"string"}},
            "scores":{"type":"object","propertyNames":{"type":"string","pattern":"^[a-z]+$"},"additionalProperties":{"type":"integer"}},
            "home":{"${'$'}ref":"#/${'$'}defs/Address"},
            "kind":{"enum":["a","b"]},
            "version":{"const":"1"},
            "id":{"anyOf":[{"type":"string"},{"type":"integer"}]},
            "both":{"allOf":[{"type":"number"},{"type":"integer"}]},
            "one":{"oneOf":[{"type":"boolean"}]}},
            "if":{"type":"object","properties":{"kind":{"type":"object","const":"a"}}},"then":{"type":"object","required":["tags"]},"else":{},
            "additionalProperties":false,"description":"A person","title":"Person",
            "${'$'}defs":{"Address":{"type":"object","required":["street"],"properties":{"street":{"type":"string","pattern":"^\\w"}}}}}"""
        )
        assertEquals(expected, schema)
    }

    @Test
    fun `only the first branch is written and false additional properties win`() {
        // Sets properties, anyOf, enum and both forms of additionalProperties at once. The
        // expected output keeps only anyOf and "additionalProperties":false, so properties and
        // enum are dropped next to anyOf, and false beats a schema.
        val combined = SchemaProperty().apply {
            property("a") {}
            anyOf({ type = SchemaType.NULL })
            enum = mutableListOf("x")
            additionalProperties { type = SchemaType.STRING }
            additionalPropertiesAllowed = false
        }
        assertEquals(json("""{"anyOf":[{"type":"null"}],"additionalProperties":false}"""), combined.build())
        // With an integer type, the string keyword pattern and the object keyword required are not
        // written.
        val integer = SchemaProperty().apply { type = SchemaType.INTEGER; pattern = "x"; required += "a" }
        assertEquals(json("""{"type":"integer"}"""), integer.build())
    }
}
