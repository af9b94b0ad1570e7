/*
 * Lets a descriptor fill in a SchemaProperty itself, given a SchemaContext.
 */
package com.selsanix.jsonschema.dsl

interface JsonSchemaDefinedDescriptor {
    fun define(context: SchemaContext, property: SchemaProperty)
}
