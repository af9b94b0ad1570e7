/*
 * Wraps a serial descriptor so it still acts as the original but also carries a schema block.
 */
@file:JvmName("JsonSchemaDefinedDescriptorKt")

package com.selsanix.jsonschema.dsl

import kotlinx.serialization.descriptors.SerialDescriptor

fun SerialDescriptor.withJsonSchema(schema: SchemaProperty.() -> Unit): SerialDescriptor {
    class WithJsonSchema(private val delegate: SerialDescriptor, private val schema: SchemaProperty.() -> Unit) : SerialDescriptor by delegate, JsonSchemaDefinedDescriptor {
        override fun define(context: SchemaContext, property: SchemaProperty) {
            // Ignores the context and runs the stored lambda with the given property as its
            // receiver.
            property.schema()
        }
    }

    return WithJsonSchema(this, schema)
}
