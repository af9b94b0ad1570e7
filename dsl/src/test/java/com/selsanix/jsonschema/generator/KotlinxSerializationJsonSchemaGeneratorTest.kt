/*
 * Runs the generator over one class that holds every serial kind and compares the full document,
 * "$defs" included, with literal JSON. The fixtures include an enum with a renamed entry, a
 * self-referencing Node nested in Tree, and a class that the definitions callback replaces. There
 * is also a custom serializer whose descriptor carries its own schema, and a contextual UUID.
 */
package com.selsanix.jsonschema.generator

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import com.selsanix.jsonschema.dsl.SchemaContext
import com.selsanix.jsonschema.dsl.SchemaProperty
import com.selsanix.jsonschema.dsl.SchemaType
import com.selsanix.jsonschema.dsl.jsonSchema
import com.selsanix.jsonschema.dsl.withJsonSchema
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.Contextual
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

@Serializable
enum class Level { LOW, @SerialName("high") HIGH }

@Serializable
@SerialName("Node")
data class Node(val name: String, val children: List<Node> = emptyList())

@Serializable
@SerialName("Tree")
data class Tree(val root: Node)

@Serializable
@SerialName("Tag")
data class Tag(val label: String)

object HexSerializer : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("Hex", PrimitiveKind.STRING)
        .withJsonSchema { type = SchemaType.STRING; pattern = "^#" }
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeString("#" + value.toString(16))
    override fun deserialize(decoder: Decoder) = decoder.decodeString().drop(1).toInt(16)
}

@Serializable
@SerialName("Everything")
data class Everything(
    val s: String, val c: Char, val b: Byte, val sh: Short, val i: Int, val l: Long,
    val f: Float, val d: Double, val bool: Boolean, val level: Level,
    val list: List<Int>, val set: Set<String?>, val array: Array<Long>, val map: Map<String, Double>,
    val tree: Tree, val node: Node? = null, val tag: Tag?,
    @Serializable(with = HexSerializer::class) val color: Int,
    @Serializable(with = HexSerializer::class) val accent: Int?,
    @Contextual val id: UUID,
)

class KotlinxSerializationJsonSchemaGeneratorTest {
    /**
     * Answers only for Tag. Every other descriptor falls back to its own schema or to the
     * generator's kind mapping.
     */
    private val tagSchema = object : JsonSchemaDefinedDescriptor {
        override fun define(context: SchemaContext, property: SchemaProperty) {
            property.type = SchemaType.STRING
        }
    }
    private val generator = KotlinxSerializationJsonSchemaGenerator { if (it.serialName == "Tag") tagSchema else null }

    @Test
    fun `generates the schema of a class with every element kind and its definitions`() {
        val schema = jsonSchema {
            // The deferred action runs only at build, so it does not matter that it is registered
            // before the root is filled.
            generator.provideRequestedDefinitions(this)
            // References made while filling the root are keyed by this@jsonSchema, the same
            // context given to provideRequestedDefinitions; otherwise Tree and Node would never be
            // defined.
            rootProperty { generator.applyClassDescriptor(this@jsonSchema, this, Everything.serializer().descriptor) }
        }
        val int = """{"type":"integer"}"""
        val nodeRef = """{"${'$'}ref":"#/${'$'}defs/Node"}"""
        // Set<String?> becomes an array of string-or-null and Array<Long> an array of integers.
        // "$defs" holds only Tree and Node.
        val expected = Json.parseToJsonElement(
            """{"${'$'}schema":"https://json-schema.org/draft/2020-12/schema","type":"object",
            "required":["s","c","b","sh","i","l","f","d","bool","level","list","set","array","map","tree","tag","color","accent","id"],
            "properties":{"s":{"type":"string"},"c":{"type":"string"},"b":$int,"sh":$int,"i":$int,"l":$int,
            "f":{"type":"number"},"d":{"type":"number"},"bool":{"type":"boolean"},"level":{"enum":["LOW","high"]},
            "list":{"type":"array","items":$int},
            "set":{"type":"array","items":{"anyOf":[{"type":"string"},{"type":"null"}]}},
            "array":{"type":"array","items":$int},
            "map":{"type":"object","additionalProperties":{"type":"number"}},
            "tree":{"${'$'}ref":"#/${'$'}defs/Tree"},
            "node":{"anyOf":[$nodeRef,{"type":"null"}]},
            "tag":{"anyOf":[{"type":"string"},{"type":"null"}]},
            "color":{"type":"string","pattern":"^#"},
            "accent":{"anyOf":[{"type":"string","pattern":"^#"},{"type":"null"}]},
            "id":{}},
            "${'$'}defs":{
            "Tree":{"type":"object","required":["root"],"properties":{"root":$nodeRef}},
            "Node":{"type":"object","required":["name"],"properties":{"name":{"type":"string"},"children":{"type":"array","items":$nodeRef}}}}}"""
        )
        assertEquals(expected, schema)
    }
}
