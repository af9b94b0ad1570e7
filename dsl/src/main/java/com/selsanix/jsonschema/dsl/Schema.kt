/*
 * Declares the one build contract that turns a schema description into JSON.
 */
package com.selsanix.jsonschema.dsl

import kotlinx.serialization.json.JsonObject

/**
 * Anything that builds into a JSON Schema object.
 */
interface Schema {
    fun build(): JsonObject
}
