/*
 * Turns kotlinx.serialization descriptors into schema properties. Primitives become types, enums
 * become value lists, lists become items and maps become additionalProperties. Classes become
 * "$ref"s into "$defs". Class references are recorded per SchemaContext in requested.
 * provideRequestedDefinitions must be registered on that same context so that, at build time, each
 * requested class gets a definition, and defining one class may request more. Nullable descriptors
 * are resolved through their non-null original and then wrapped in NullableProperty.
 */
package com.selsanix.jsonschema.generator

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import com.selsanix.jsonschema.dsl.NullableProperty
import com.selsanix.jsonschema.dsl.SchemaContext
import com.selsanix.jsonschema.dsl.SchemaProperty
import com.selsanix.jsonschema.dsl.SchemaType
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.descriptors.nonNullOriginal

/**
 * Writes JSON Schemas for kotlinx.serialization descriptors. Nested classes are written once under
 * "$defs" and referenced; [definitions] may supply the schema of a descriptor instead.
 */
@OptIn(ExperimentalSerializationApi::class)
class KotlinxSerializationJsonSchemaGenerator(
    private val definitions: (SerialDescriptor) -> JsonSchemaDefinedDescriptor?,
) {
    /** Classes referenced from each document, by serial name, that still need a definition. */
    private val requested = mutableMapOf<SchemaContext, MutableMap<String, SerialDescriptor>>()

    /** Writes the class [descriptor] as an object schema into [property]. */
    fun applyClassDescriptor(context: SchemaContext, property: SchemaProperty, descriptor: SerialDescriptor) {
        property.type = SchemaType.OBJECT
        // Each element's schema may record class references in requested under this context, for
        // later definition.
        for (i in 0 until descriptor.elementsCount) {
            val name = descriptor.getElementName(i)
            property.properties[name] = schemaOf(context, descriptor.getElementDescriptor(i))
            // Elements with defaults count as optional. In the tests, Everything's node
            // (defaulting to null) is left out of required, while tag (nullable with no default)
            // stays in.
            if (!descriptor.isElementOptional(i)) property.required += name
        }
    }

    /** When [context] is built, defines every class requested in it, including those that definitions request. */
    fun provideRequestedDefinitions(context: SchemaContext) {
        context.beforeBuild {
            while (true) {
                // Finds any requested name that is not yet defined. Defining it calls
                // applyClassDescriptor, which can add entries to this same map, so the loop scans
                // again until none remain. A name already in definitions is never redefined.
                // Example: Tree and Node are requested; Tree is defined, its root asks for Node
                // again; Node is defined, its children ask for Node again, which is now present,
                // so the loop ends.
                val (name, descriptor) = requested[context]?.entries?.firstOrNull { it.key !in context.definitions } ?: break
                context.definition(name) { applyClassDescriptor(context, this, descriptor) }
            }
            // With the entry removed, a later build of the same context defines nothing new, and
            // the definitions already made remain.
            requested.remove(context)
        }
    }

    private fun schemaOf(context: SchemaContext, descriptor: SerialDescriptor): SchemaProperty {
        // Lookups and descriptions use the non-null descriptor; nullability is applied once at the
        // end as an anyOf with null.
        val original = descriptor.nonNullOriginal
        val property = SchemaProperty()
        // The definitions callback wins over a descriptor that itself implements
        // JsonSchemaDefinedDescriptor. In the tests, Tag is a class, but the callback turns it
        // into a string instead of a reference.
        val defined = definitions(original) ?: original as? JsonSchemaDefinedDescriptor
        if (defined != null) defined.define(context, property) else describe(context, property, original)
        // Example: the element of Set<String?> describes as {"type":"string"} and is then wrapped
        // into anyOf [string, null].
        return if (descriptor.isNullable) NullableProperty(property) else property
    }

    private fun describe(context: SchemaContext, property: SchemaProperty, descriptor: SerialDescriptor) {
        when (descriptor.kind) {
            PrimitiveKind.STRING, PrimitiveKind.CHAR -> property.type = SchemaType.STRING
            PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG -> property.type = SchemaType.INTEGER
            PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> property.type = SchemaType.NUMBER
            PrimitiveKind.BOOLEAN -> property.type = SchemaType.BOOLEAN
            // Element names include @SerialName renames, so Level gives ["LOW","high"]. No type is
            // set.
            SerialKind.ENUM -> property.enum = descriptor.elementNames.toMutableList()
            StructureKind.LIST -> {
                property.type = SchemaType.ARRAY
                // Element 0 of a list descriptor is its item type. Set and Array descriptors also
                // have LIST kind, so both become arrays in the tests.
                property.items = schemaOf(context, descriptor.getElementDescriptor(0))
            }
            // Element 1 of a map descriptor is its value type, and the key type is not written.
            // The built output still shows "type":"object", as the tests expect.
            StructureKind.MAP -> property.additionalProperties = schemaOf(context, descriptor.getElementDescriptor(1))
            StructureKind.CLASS, StructureKind.OBJECT -> {
                // Entries are keyed by serial name, so two descriptors with the same serial name
                // share one entry, and the last one recorded wins.
                requested.getOrPut(context) { mutableMapOf() }[descriptor.serialName] = descriptor
                // The path matches the reference that SchemaContext.definition returns for the
                // same name.
                property.ref = "#/\$defs/${descriptor.serialName}"
            }
            is PolymorphicKind, SerialKind.CONTEXTUAL -> property.type = null
        }
    }
}
