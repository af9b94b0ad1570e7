/*
 * Exercises the writer end to end in a temporary directory. It covers how writeSchemas handles its
 * arguments and what it prints, and the scanner that finds JsonSchemaDefinedDescriptor serializers
 * on the classpath. It also checks the multi-entry schema shape, and how flush merges schema
 * mappings into existing settings under .vscode, .zed and .idea. Standard output is captured
 * around each call so the printed messages can be checked.
 */
package com.selsanix.jsonschema.writer

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import com.selsanix.jsonschema.dsl.SchemaContext
import com.selsanix.jsonschema.dsl.SchemaProperty
import com.selsanix.jsonschema.dsl.SchemaType
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.jupiter.api.io.TempDir

/**
 * Base class for fixture serializers that are also schema definitions. The scan test relies on its
 * subclasses being an object, a class with a no-argument constructor, and a class that needs an
 * argument.
 */
abstract class PatternSerializer(name: String, private val pattern: String) : KSerializer<String>, JsonSchemaDefinedDescriptor {
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
    override fun deserialize(decoder: Decoder) = decoder.decodeString()
    override fun define(context: SchemaContext, property: SchemaProperty) {
        property.type = SchemaType.STRING
        property.pattern = pattern
    }
}

object IdSerializer : PatternSerializer("Id", "^id-")
class VersionSerializer : PatternSerializer("Version", "^v")
/**
 * This class has no no-argument constructor, so the scan skips it and prints a warning.
 */
class BrokenSerializer(unused: Int) : PatternSerializer("Broken", "")

@Serializable
data class Config(@Serializable(with = IdSerializer::class) val id: String, val ports: List<Int> = emptyList())

class SchemaWriterTest {
    @TempDir
    lateinit var root: Path

    private fun read(path: String): JsonElement = Json.parseToJsonElement(root.resolve(path).readText())

    private fun output(block: () -> Unit): String {
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer))
        // System.out is restored in finally, so a block that throws does not leave output
        // redirected for later tests.
        try { block() } finally { System.setOut(out) }
        return buffer.toString()
    }

    @Test
    fun `writeSchemas scans com_selsanix and writes into the first argument`() {
        // The first argument is the project directory, and the schema lands under it at
        // .idea/schemas/config.json.
        val printed = output { writeSchemas(arrayOf(root.toString())) { schema("config", listOf("config.yml"), Config.serializer()) } }
        val expected = """{"${'$'}schema":"https://json-schema.org/draft/2020-12/schema","type":"object","required":["id"],
            "properties":{"id":{"type":"string","pattern":"^id-"},"ports":{"type":"array","items":{"type":"integer"}}}}"""
        assertEquals(Json.parseToJsonElement(expected), read(".idea/schemas/config.json"))
        assertTrue("Wrote schema .idea/schemas/config.json for config.yml" in printed)
    }

    @Test
    fun `writeSchemas without a directory fails before scanning`() {
        lateinit var error: IllegalStateException
        // An empty argument array must throw IllegalStateException and print nothing. This shows
        // the check runs before the scan, which would otherwise print.
        val printed = output { error = assertFailsWith { writeSchemas(emptyArray()) {} } }
        assertEquals("Pass the directory to write schemas into as the first argument", error.message)
        assertEquals("", printed)
    }

    @Test
    fun `scan creates objects and no-argument classes and skips the rest with a warning`() {
        lateinit var found: Map<String, JsonSchemaDefinedDescriptor>
        // Results are keyed by serial name. The object instance itself is returned for Id, while
        // Version is built through its no-argument constructor.
        val printed = output { found = SchemaDescriptorScanner.scan(javaClass.classLoader, listOf("com.selsanix.jsonschema.writer")) }
        assertEquals(setOf("Id", "Version"), found.keys)
        assertEquals(IdSerializer, found["Id"])
        assertTrue("Warn: Could not instantiate schema serializer ${BrokenSerializer::class.java.name}" in printed)
    }

    @Test
    fun `multiEntrySchema allows namespaces, inherit and merge directives and requires nothing`() {
        SchemaWriter(root).multiEntrySchema("entries", listOf("*.entries.yml"), Config.serializer())
        val text = root.resolve(".idea/schemas/entries.json").readText()
        // In the multi-entry form nothing is required, at any level.
        assertFalse("\"required\"" in text)
        // A directive is a string beginning with "$inherit" or "$remove ".
        val directive = """{"type":"string","pattern":"^\\${'$'}(inherit|remove )"}"""
        // The top level has a namespaces array, and every other key is an entry. Each entry
        // combines Config's properties, whose array items also accept directives, with an inherit
        // property that takes one name or a list of names.
        val expected = """{"${'$'}schema":"https://json-schema.org/draft/2020-12/schema","type":"object",
            "properties":{"namespaces":{"type":"array","items":{"anyOf":[{"type":"string"},$directive]}}},
            "additionalProperties":{"allOf":[
              {"type":"object","properties":{"id":{"type":"string"},"ports":{"type":"array","items":{"anyOf":[{"type":"integer"},$directive]}}}},
              {"type":"object","properties":{"inherit":{"anyOf":[{"type":"string"},{"type":"array","items":{"anyOf":[{"type":"string"},$directive]}}],
                "description":"Names of entries to inherit properties from"}}}]}}"""
        assertEquals(Json.parseToJsonElement(expected), Json.parseToJsonElement(text))
    }

    @Test
    fun `flush merges mappings into the editor settings`() {
        // The existing .vscode settings contain a comment and a trailing comma, so they must be
        // read leniently. Unrelated keys such as editor.tabSize must survive.
        root.resolve(".vscode/settings.json").createParentDirectories().writeText(
            """{ // mine
              "editor.tabSize": 2, "yaml.schemas": {".idea/schemas/gone.json": "x.yml", "other.json": "o.yml"}, }"""
        )
        // The existing mapping file holds an unrelated component, a stale entry for a schema that
        // is no longer written, and a duplicated plain key.
        root.resolve(".idea/jsonSchemas.xml").createParentDirectories().writeText(
            """<project version="4"><component name="Other" /><component name="JsonSchemaMappingsProjectConfiguration"><state><map>
              <entry key="gone"><value><SchemaInfo><option name="relativePathToSchema" value=".idea/schemas/gone.json" /></SchemaInfo></value></entry>
              <entry key="plain"><value /></entry><entry key="plain"><value /></entry></map></state></component></project>"""
        )
        val writer = SchemaWriter(root)
        writer.schema("sub/config", listOf("a.yml", "b.yml"), Config.serializer())
        writer.schema("plain", listOf("p.yml")) { rootProperty { type = SchemaType.STRING } }
        // Schema files are written as soon as schema or multiEntrySchema is called, since the
        // multi-entry test reads its file without flush. flush then updates the three settings
        // files.
        writer.flush()

        assertTrue(root.resolve(".idea/schemas/sub/config.json").exists())
        // Stale mappings under .idea/schemas, such as gone, are dropped, while other mappings such
        // as other.json are kept. One pattern is written as a string and several as an array.
        val mapped = """{"other.json":"o.yml",".idea/schemas/sub/config.json":["a.yml","b.yml"],".idea/schemas/plain.json":"p.yml"}"""
        assertEquals(Json.parseToJsonElement("""{"editor.tabSize":2,"yaml.schemas":$mapped}"""), read(".vscode/settings.json"))
        // .zed/settings.json did not exist, so it holds only this run's mappings, without
        // other.json.
        assertEquals(
            Json.parseToJsonElement("""{"lsp":{"yaml-language-server":{"settings":{"yaml":{"schemas":${mapped.replace("\"other.json\":\"o.yml\",", "")}}}}}}"""),
            read(".zed/settings.json"),
        )
        // The XML keeps the unrelated component, drops the stale entry, and collapses the
        // duplicated plain key into one.
        val xml = root.resolve(".idea/jsonSchemas.xml").readText()
        assertTrue("<component name=\"Other\" />" in xml)
        assertFalse("gone" in xml)
        assertEquals(1, Regex("key=\"plain\"").findAll(xml).count())
        assertTrue("<option name=\"relativePathToSchema\" value=\".idea/schemas/sub/config.json\" />" in xml)
        assertTrue("<option name=\"schemaVersion\" value=\"JSON Schema version 2020-12\" />" in xml)
        // Each file pattern of a mapping appears as its own path option, so b.yml is listed as
        // well as a.yml.
        assertTrue("<option name=\"path\" value=\"b.yml\" />" in xml)
    }
}
