/*
 * Pairs each JSON Schema type with the lowercase name written under the "type" keyword.
 */
package com.selsanix.jsonschema.dsl

/**
 * The JSON Schema "type" keyword values.
 */
enum class SchemaType(val typeName: String) {
    OBJECT("object"),
    ARRAY("array"),
    STRING("string"),
    INTEGER("integer"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    NULL("null"),
}
