/*
 * Declares sample model classes and a main that writes three schemas mapped to YAML file patterns.
 * These are one derived from the Item class, one for a palette built by hand, and one for
 * multi-entry files of items. Color gets its schema from its serializer, which also implements
 * JsonSchemaDefinedDescriptor, so the writer can find it without any wiring here.
 */
package com.selsanix.jsonschema.example

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import com.selsanix.jsonschema.dsl.SchemaContext
import com.selsanix.jsonschema.dsl.SchemaProperty
import com.selsanix.jsonschema.dsl.SchemaType
import com.selsanix.jsonschema.writer.writeSchemas
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A colour written as "#rrggbb"; the default scan of "com.selsanix" finds its serializer's schema. */
@Serializable(with = ColorSerializer::class)
data class Color(val hex: String)

object ColorSerializer : KSerializer<Color>, JsonSchemaDefinedDescriptor {
    override val descriptor = PrimitiveSerialDescriptor("com.selsanix.jsonschema.example.Color", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Color) = encoder.encodeString(value.hex)
    override fun deserialize(decoder: Decoder) = Color(decoder.decodeString())
    /**
     * Gives every Color field a string schema with a six-hex-digit pattern, instead of an object
     * with a hex property.
     */
    override fun define(context: SchemaContext, property: SchemaProperty) {
        property.type = SchemaType.STRING
        property.pattern = "^#[0-9a-fA-F]{6}$"
    }
}

@Serializable
enum class Rarity { COMMON, RARE }

/**
 * height has a default, so only width is required in Size's definition. Size is nullable with a
 * default in Item, so it is optional there.
 */
@Serializable
data class Size(val width: Int, val height: Int = 1)

@Serializable
data class Item(
    val name: String,
    val color: Color,
    val rarity: Rarity = Rarity.COMMON,
    val size: Size? = null,
    val tags: List<String> = emptyList(),
    val prices: Map<String, Double> = emptyMap(),
)

/** Writes the example schemas into the directory given as the first argument. */
fun main(args: Array<String>) = writeSchemas(args) {
    /**
     * The list holds the file patterns that the written schema is mapped to in the editor
     * settings.
     */
    schema("item", listOf("*.item.yml"), Item.serializer())
    /**
     * A block instead of a serializer builds the schema by hand. Here it accepts an object whose
     * every value is a colour string.
     */
    schema("palette", listOf("palette.yml")) {
        rootProperty {
            description = "Colour names mapped to \"#rrggbb\" values"
            additionalProperties {
                type = SchemaType.STRING
                pattern = "^#[0-9a-fA-F]{6}$"
            }
        }
    }
    /**
     * As the writer tests show, this form requires nothing and also accepts namespaces, inherit
     * and directive values.
     */
    multiEntrySchema("items", listOf("items/*.yml"), Item.serializer())
}
