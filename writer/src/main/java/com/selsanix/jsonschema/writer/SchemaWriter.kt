/*
 * Builds JSON Schema documents with a schema DSL and a generator driven by kotlinx.serialization
 * descriptors, then writes each one as pretty-printed JSON under root/.idea/schemas. Each schema
 * or multiEntrySchema call writes its file at once and queues a mapping from the id to its file
 * globs. flush hands every queued mapping to EditorMappings, prints them and clears the queue, so
 * it belongs after all schema calls. Custom definitions come from schemaDescriptors, looked up by
 * serial name.
 */
package com.selsanix.jsonschema.writer

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import com.selsanix.jsonschema.dsl.SchemaContext
import com.selsanix.jsonschema.dsl.SchemaType
import com.selsanix.jsonschema.dsl.jsonSchema
import com.selsanix.jsonschema.generator.KotlinxSerializationJsonSchemaGenerator
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class SchemaWriter(
    val root: Path,
    val schemaDescriptors: Map<String, JsonSchemaDefinedDescriptor> = emptyMap(),
) {
    val schemasDir: Path = root.resolve(".idea").resolve("schemas")
    /**
     * Mappings gather across calls until flush; the same id mapped twice gives two entries.
     */
    private val mappings = mutableListOf<SchemaMapping>()

    /**
     * A serial name missing from schemaDescriptors yields null, leaving that descriptor to the
     * generator's own handling.
     */
    val generator = KotlinxSerializationJsonSchemaGenerator(
        definitions = { serial -> schemaDescriptors[serial.serialName] },
    )

    /** Generates a schema from the given [serializer] config automatically and writes it to [id] */
    fun schema(id: String, fileMatch: List<String>, serializer: KSerializer<*>) =
        schema(id, fileMatch) {
            rootProperty {
                // Passes both the outer schema context and the root property scope for the
                // serializer's descriptor.
                generator.applyClassDescriptor(this@schema, this, serializer.descriptor)
            }
        }

    /**
     * For namespace files generate a schema from the given [serializer], allowing a key of "namespaces" to define
     * a list of namespaces, and any other arbitrary keys allowing individual entries.
     */
    fun multiEntrySchema(id: String, fileMatch: List<String>, serializer: KSerializer<*>) {
        val schema = jsonSchema {
            generator.provideRequestedDefinitions(this)
            rootProperty {
                property("namespaces") {
                    type = SchemaType.ARRAY
                    items {
                        type = SchemaType.STRING
                    }
                }
                // Every top-level key other than "namespaces" must satisfy both the class schema
                // and the optional "inherit" property.
                additionalProperties {
                    allOf(
                        {
                            generator.applyClassDescriptor(
                                this@jsonSchema,
                                this,
                                serializer.descriptor
                            )
                        },
                        {
                            property("inherit") {
                                description = "Names of entries to inherit properties from"
                                anyOf(
                                    { type = SchemaType.STRING },
                                    {
                                        type = SchemaType.ARRAY
                                        items { type = SchemaType.STRING }
                                    },
                                )
                            }
                        }
                    )
                }
            }
        }
        val schemaPath = "$id.json"
        // Required arrays are stripped first, so no field of an entry is mandatory; then array
        // items also accept merge directive strings.
        withMergeDirectives(schema.withoutRequired()).let {
            writeJson(schemaPath, it as JsonObject)
            map(id, fileMatch)
        }
    }

    /** Creates a jsonSchema from an entire schema definition in the body, including requested definitions */
    fun schema(id: String, fileMatch: List<String>, init: SchemaContext.() -> Unit) {
        jsonSchema {
            generator.provideRequestedDefinitions(this)
            init()
        }.let {
            writeJson("$id.json", it)
            map(id, fileMatch)
        }
    }

    /** Recursively goes through arrays and adds strings as valid inheritance types */
    private fun withMergeDirectives(element: JsonElement): JsonElement {
        // Children are rewritten before their parent is checked. Example:
        // {"type":"array","items":{"type":"integer"}} gets items
        // {"anyOf":[{"type":"integer"},{"type":"string","pattern":...}]}, so "$inherit" or
        // "$remove x" is also accepted as an element.
        return when (element) {
            is JsonObject -> element.mapValues { withMergeDirectives(it.value) }.let { ogMap ->
                val items = ogMap["items"]
                // Only an exact "array" string matches; a type given as a list of types is left
                // unchanged.
                if (ogMap["type"] == JsonPrimitive("array") && items != null) {
                    val newItems = buildJsonObject {
                        putJsonArray("anyOf") {
                            add(items)
                            addJsonObject {
                                put("type", "string")
                                put("pattern", """^\$(inherit|remove )""")
                            }
                        }
                    }
                    ogMap + ("items" to newItems)
                } else ogMap
            }.let(::JsonObject)
            is JsonArray -> JsonArray(element.map { withMergeDirectives(it) })
            is JsonPrimitive -> element
        }
    }

    /** Recursively removes all array-valued "required" keys from the schema. */
    private fun JsonElement.withoutRequired(): JsonElement {
        // Only array values are dropped, so a property literally named "required" (an object under
        // "properties") survives.
        return when (this) {
            is JsonObject -> filterNot { it.key == "required" && it.value is JsonArray }
                .mapValues { (_, v) -> v.withoutRequired() }.let(::JsonObject)
            is JsonArray -> JsonArray(this.map { it.withoutRequired() })
            is JsonPrimitive -> this
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun writeJson(path: String, json: JsonObject) {
        // Parent directories are created, so an id containing slashes lands in a subfolder; a
        // trailing newline ends each file.
        schemasDir.resolve(path).createParentDirectories().writeText(prettyJson.encodeToString(json) + "\n")
    }

    fun map(id: String, fileMatch: List<String>) {
        mappings += SchemaMapping(
            id,
            schemaPath = root.relativize(schemasDir.resolve("$id.json")).joinToString("/"),
            fileMatch = fileMatch,
        )
    }

    fun flush() {
        // Mappings are written once per flush, after all schema files exist.
        EditorMappings(root, schemasDir).write(mappings)
        mappings.forEach {
            println("Wrote schema ${it.schemaPath} for ${it.fileMatch.joinToString()}")
        }
        // Clearing stops a later flush from writing or printing the same mappings again.
        mappings.clear()
    }

    companion object {
        /**
         * Two-space pretty printing shared by every written schema file.
         */
        val prettyJson = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
        }
    }
}
