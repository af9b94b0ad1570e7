/*
 * Builds JSON Schema fragments as a mutable tree of SchemaProperty nodes. Callers either set
 * fields directly or call nested-lambda helpers, each of which makes a fresh node, runs the lambda
 * on it and stores it in a child slot or list. Calling build() walks the tree recursively and
 * turns every node into a kotlinx JsonObject. Children are serialized only at build time, so later
 * edits to them still show up. Composition lists, enum and ref take precedence over the
 * type-specific keys.
 */
package com.selsanix.jsonschema.dsl

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addAll
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

open class SchemaProperty : Schema {
    // simple schema definition
    var description: String? = null
    var title: String? = null
    var ref: String? = null
    /**
     * The default is OBJECT, so a node that never sets a type still emits "type": "object". Set it
     * to null to leave the type key out.
     */
    var type: SchemaType? = SchemaType.OBJECT
    var pattern: String? = null

    // object definition
    val required = mutableSetOf<String>()
    val properties = mutableMapOf<String, SchemaProperty>()

    // array definition
    var items: SchemaProperty? = null
        internal set

    // additional properties
    var additionalProperties: SchemaProperty? = null
        internal set

    // property names
    var propertyNames: SchemaProperty? = null
        private set

    // conditional schemas
    var ifSchema: SchemaProperty? = null
        private set
    var thenSchema: SchemaProperty? = null
        private set
    var elseSchema: SchemaProperty? = null
        private set

    // allow/disallow additional properties
    var additionalPropertiesAllowed: Boolean = true
    /**
     * Enum values are emitted as JSON strings only.
     */
    var enum: MutableList<String> = mutableListOf()

    // any/all/one of (recursive parts)
    var anyOf: MutableList<SchemaProperty> = mutableListOf()
    var allOf: MutableList<SchemaProperty> = mutableListOf()
    var oneOf: MutableList<SchemaProperty> = mutableListOf()

    // const definition
    var const: String? = null

    /**
     * The name goes into the required set before init runs. Because required is a set, repeated
     * names collapse. Calling this again with the same name replaces the stored definition, but
     * passing required = false later does not remove an earlier required entry.
     */
    fun property(name: String, required: Boolean = false, nullable: Boolean = false, init: SchemaProperty.() -> Unit) {
        val prop = SchemaProperty()
        if (required) {
            this@SchemaProperty.required.add(name)
        }
        prop.init()
        val finalProp = if (nullable) NullableProperty(prop) else prop
        properties[name] = finalProp
    }

    fun anyOf(vararg properties: SchemaProperty.() -> Unit) {
        anyOf(properties.toList())
    }

    fun allOf(vararg properties: SchemaProperty.() -> Unit) {
        allOf(properties.toList())
    }

    /**
     * Each lambda configures its own fresh node, and the nodes are appended in call order.
     * Repeated calls accumulate entries rather than replacing them.
     */
    fun anyOf(properties: Collection<SchemaProperty.() -> Unit>) {
        properties.forEach {
            val property = SchemaProperty()
            property.it()
            this@SchemaProperty.anyOf.add(property)
        }
    }

    fun allOf(properties: Collection<SchemaProperty.() -> Unit>) {
        properties.forEach {
            val property = SchemaProperty()
            property.it()
            this@SchemaProperty.allOf.add(property)
        }
    }

    fun items(init: SchemaProperty.() -> Unit) {
        val schemaProperty = SchemaProperty()
        schemaProperty.init()
        this.items = schemaProperty
    }

    fun additionalProperties(init: SchemaProperty.() -> Unit) {
        val schemaProperty = SchemaProperty()
        schemaProperty.init()
        this.additionalProperties = schemaProperty
    }

    fun propertyNames(init: SchemaProperty.() -> Unit) {
        val schemaProperty = SchemaProperty()
        schemaProperty.init()
        this.propertyNames = schemaProperty
    }

    /**
     * When otherwise is null, elseSchema is reset to null, which clears any else branch left by an
     * earlier call.
     */
    fun ifThen(
        condition: SchemaProperty.() -> Unit, then: SchemaProperty.() -> Unit, otherwise: (SchemaProperty.() -> Unit)? = null
    ) {
        val ifProp = SchemaProperty()
        ifProp.condition()
        this.ifSchema = ifProp
        val thenProp = SchemaProperty()
        thenProp.then()
        this.thenSchema = thenProp
        this.elseSchema = otherwise?.let {
            val elseProp = SchemaProperty()
            elseProp.it()
            elseProp
        }
    }

    /**
     * The mutable nullable fields are copied into locals so Kotlin can smart-cast them inside the
     * builder lambda.
     */
    override fun build(): JsonObject {
        val localRef = ref
        val localType = type
        val localPattern = pattern
        val localItems = items
        val localAdditionalProperties = additionalProperties
        val localPropertyNames = propertyNames
        val localIf = ifSchema
        val localThen = thenSchema
        val localElse = elseSchema
        val localDescription = description
        val localTitle = title
        val localConst = const

        return buildJsonObject {
            // Only the first matching branch is emitted. For example, a node with both anyOf and
            // allOf entries outputs only "anyOf", and a node with enum values or a ref outputs no
            // "type", "required" or "properties".
            when {
                anyOf.isNotEmpty() -> putJsonArray("anyOf") {
                    addAll(anyOf.map { it.build() })
                }

                allOf.isNotEmpty() -> putJsonArray("allOf") {
                    addAll(allOf.map { it.build() })
                }

                oneOf.isNotEmpty() -> putJsonArray("oneOf") {
                    addAll(oneOf.map { it.build() })
                }

                enum.isNotEmpty() -> {
                    putJsonArray("enum") {
                        addAll(enum)
                    }
                }

                localRef != null -> put("\$ref", localRef)
                else -> {
                    localType?.let { put("type", it.typeName) }
                    // Type-specific keys depend on the type. A pattern is written only for STRING,
                    // and required/properties only for OBJECT. For example, an ARRAY node that has
                    // properties silently drops them.
                    when (localType) {
                        SchemaType.STRING -> {
                            if (localPattern != null) put("pattern", localPattern)
                        }

                        SchemaType.OBJECT -> {
                            if (required.isNotEmpty()) {
                                putJsonArray("required") { addAll(required) }
                            }
                            if (properties.isNotEmpty()) {
                                putJsonObject("properties") {
                                    properties.forEach { (name, def) ->
                                        put(name, def.build())
                                    }
                                }
                            }
                        }

                        else -> {}
                    }
                }

            }
            // Everything from here on is emitted whatever branch ran above. This means a "$ref" or
            // "anyOf" node can still carry description, items or conditionals.
            if (localPropertyNames != null) {
                put("propertyNames", localPropertyNames.build())
            }
            if (localIf != null) {
                put("if", localIf.build())
            }
            if (localThen != null) {
                put("then", localThen.build())
            }
            if (localElse != null) {
                put("else", localElse.build())
            }
            // When additionalPropertiesAllowed is false, the output is "additionalProperties":
            // false even if an additionalProperties schema was set, because that schema is
            // ignored. When it is true, the key appears only if a schema was set.
            if (additionalPropertiesAllowed) {
                if (localAdditionalProperties != null) {
                    put("additionalProperties", localAdditionalProperties.build())
                }
            } else {
                put("additionalProperties", false)
            }
            if (localItems != null) {
                put("items", localItems.build())
            }
            if (localDescription != null) {
                put("description", localDescription)
            }
            if (localTitle != null) {
                put("title", localTitle)
            }
            // The const value is always written as a JSON string.
            if (localConst != null) {
                put("const", localConst)
            }
        }
    }

}
