/*
 * Makes a property nullable by wrapping it in an anyOf with a null-typed branch.
 */
package com.selsanix.jsonschema.dsl

/**
 * Accepts null as well as everything that [prop] accepts.
 */
class NullableProperty(prop: SchemaProperty) : SchemaProperty() {
    init {
        anyOf.add(prop)
        anyOf.add(SchemaProperty().apply { type = SchemaType.NULL })
    }
}
