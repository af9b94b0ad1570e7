/*
 * Collects a root property, named definitions and deferred actions, and joins them into one JSON
 * Schema object on build. Callers set up the root and the definitions first. build then runs the
 * deferred actions and puts the root's keywords at the top level, beside "$schema" and "$defs".
 */
package com.selsanix.jsonschema.dsl

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A whole schema document: the root property's keywords, "$schema" and the named "$defs".
 */
class SchemaContext : Schema {
    private val root = SchemaProperty()
    val definitions = mutableMapOf<String, SchemaProperty>()
    /**
     * Actions run in the order they were added, at the start of every build, so they can still add
     * definitions that then appear under "$defs".
     */
    private val beforeBuild = mutableListOf<() -> Unit>()

    fun rootProperty(init: SchemaProperty.() -> Unit) {
        root.init()
    }

    /** Adds or replaces the definition [name] and returns the reference that points to it. */
    fun definition(name: String, init: SchemaProperty.() -> Unit): String {
        definitions[name] = SchemaProperty().apply(init)
        return "#/\$defs/$name"
    }

    /** Runs [action] when the document is built, after the root and the definitions are set. */
    fun beforeBuild(action: () -> Unit) {
        beforeBuild += action
    }

    override fun build(): JsonObject {
        beforeBuild.forEach { it() }
        return buildJsonObject {
            put("\$schema", "https://json-schema.org/draft/2020-12/schema")
            root.build().forEach { (key, value) -> put(key, value) }
            // An empty definitions map leaves "$defs" out of the document entirely.
            if (definitions.isNotEmpty()) {
                putJsonObject("\$defs") {
                    definitions.forEach { (name, def) -> put(name, def.build()) }
                }
            }
        }
    }
}
