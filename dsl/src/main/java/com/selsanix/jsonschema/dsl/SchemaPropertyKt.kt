@file:JvmName("SchemaPropertyKt")

package com.selsanix.jsonschema.dsl

import kotlinx.serialization.json.JsonObject

/** Builds a whole schema document. */
fun jsonSchema(init: SchemaContext.() -> Unit): JsonObject = SchemaContext().apply(init).build()
