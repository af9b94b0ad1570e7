/*
 * A plain record tying a schema id and path to file-match patterns.
 */
package com.selsanix.jsonschema.writer

data class SchemaMapping(
    val id: String,
    val schemaPath: String,
    val fileMatch: List<String>,
)
