/*
 * Merges a list of schema mappings into three editor settings files under the project root: an
 * IntelliJ XML file, and JSON settings files for VS Code and Zed. Existing files are parsed and
 * edited, so settings outside the schema section are kept. Before the new mappings are added,
 * entries whose schema path sits under schemasDir but no longer exists on disk are pruned. The
 * JSON writers reach their schemas object through the recursive updateAt. The XML writer finds or
 * creates component/state/map and rebuilds one entry per mapping id.
 */
package com.selsanix.jsonschema.writer

import java.io.StringWriter
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Writes editor schema mappings for JetBrains IDEs, VS Code, and Zed.
 */
internal class EditorMappings(
    private val root: Path,
    private val schemasDir: Path,
) {
    /**
     * Comments and trailing commas are accepted so hand-edited settings files parse. The file is
     * re-encoded on write, so comments in an existing file are not kept.
     */
    private val json = Json { prettyPrint = true; prettyPrintIndent = "    "; allowComments = true; allowTrailingComma = true }
    /**
     * The relative path's segments are joined with "/" whatever the OS separator is, e.g. root /p
     * and schemasDir /p/build/schemas give "build/schemas/".
     */
    private val schemasPrefix = root.relativize(schemasDir).joinToString("/") + "/"

    /** A generated schema that has since been deleted dangles in saved mappings; drop it by its prefix marker. */
    private fun isStale(schemaPath: String) =
        schemaPath.startsWith(schemasPrefix) && root.resolve(schemaPath).notExists()

    fun write(mappings: List<SchemaMapping>) {
        // With an empty list no file is opened, so stale entries are not pruned either.
        if (mappings.isEmpty()) return

        writeIntellij(mappings)
        writeYamlLanguageServer(root.resolve(".vscode").resolve("settings.json"), listOf("yaml.schemas"), mappings)
        // Zed nests the same schemas object under lsp.yaml-language-server.settings.yaml.schemas.
        writeYamlLanguageServer(root.resolve(".zed").resolve("settings.json"), listOf("lsp", "yaml-language-server", "settings", "yaml", "schemas"), mappings)
    }

    /** Shared shape for VS Code and Zed: a JSON settings file holding an object of `schemaPath: filePatterns`. */
    private fun writeYamlLanguageServer(file: Path, settingsPath: List<String>, mappings: List<SchemaMapping>) {
        // A missing file starts from an empty object; a top-level value that is not an object
        // makes jsonObject throw.
        val settings = if (file.exists()) json.parseToJsonElement(file.readText()).jsonObject else JsonObject(emptyMap())
        // The existing value at the path must be an object or absent, otherwise jsonObject throws.
        val updated = settings.updateAt(settingsPath) { existing ->
            val schemas = (existing?.jsonObject?.filterKeys { !isStale(it) }.orEmpty()).toMutableMap()
            // Each mapping overwrites its own schemaPath key. ["*.yaml"] is written as the string
            // "*.yaml", ["a.yml","b.yml"] as an array, and an empty fileMatch as an empty array.
            mappings.forEach { schemas[it.schemaPath] = it.fileMatch.singleOrNull()?.let { glob -> JsonPrimitive(glob) } ?: JsonArray(it.fileMatch.map { glob -> JsonPrimitive(glob) }) }
            JsonObject(schemas)
        }
        file.createParentDirectories().writeText(json.encodeToString(JsonObject.serializer(), updated) + "\n")
    }

    /**
     * Returns a copy with the value at the key path replaced, creating missing levels and
     * replacing non-object ones with empty objects. The path must be non-empty, or first() throws.
     */
    private fun JsonObject.updateAt(path: List<String>, update: (JsonElement?) -> JsonElement): JsonObject {
        val key = path.first()
        val next = if (path.size == 1) update(this[key]) else (this[key] as? JsonObject ?: JsonObject(emptyMap())).updateAt(path.drop(1), update)
        // Map plus copies into a LinkedHashMap, so an existing key keeps its position.
        return JsonObject(this + (key to next))
    }

    private fun writeIntellij(mappings: List<SchemaMapping>) {
        val file = root.resolve(".idea").resolve("jsonSchemas.xml")
        // External entities and DTDs are not loaded from the project file.
        val document = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }.newDocumentBuilder().let { builder ->
            if (file.exists()) builder.parse(file.toFile())
            else builder.newDocument().also { doc -> doc.appendChild(doc.createElement("project").apply { setAttribute("version", "4") }) }
        }

        document.removeWhitespaceNodes(document.documentElement)

        // Only the first matching component, state and map are used; each is appended when absent.
        val component = document.documentElement.childElements("component").firstOrNull { it.getAttribute("name") == "JsonSchemaMappingsProjectConfiguration" }
            ?: document.documentElement.appendElement("component").also { it.setAttribute("name", "JsonSchemaMappingsProjectConfiguration") }
        val state = component.childElements("state").firstOrNull() ?: component.appendElement("state")
        val map = state.childElements("map").firstOrNull() ?: state.appendElement("map")

        // Entries whose relativePathToSchema option points to a removed generated schema are dropped.
        map.childElements("entry")
            .filter { entry ->
                entry.getElementsByTagName("option").let { options ->
                    (0 until options.length)
                        .map { options.item(it) as Element }
                        .firstOrNull { it.getAttribute("name") == "relativePathToSchema" }
                        ?.getAttribute("value")?.let(::isStale) == true
                }
            }
            .forEach(map::removeChild)

        for (mapping in mappings) {
            // Replace the first existing entry for this id in place and drop any duplicates,
            // so each id ends up with exactly one entry.
            val existing = map.childElements("entry").filter { it.getAttribute("key") == mapping.id }
            // replaceChild returns the removed node, so the ?.let is null only when no entry
            // matched, and then the new entry is appended at the end.
            val entry = document.createElement("entry").also { entry ->
                if (existing.firstOrNull()?.let { map.replaceChild(entry, it) } == null) map.appendChild(entry)
            }
            existing.drop(1).forEach { map.removeChild(it) }

            entry.setAttribute("key", mapping.id)
            // The entry is built fresh, so any other options an old entry had for this id are not
            // carried over.
            val schemaInfo = entry.appendElement("value").appendElement("SchemaInfo")
            schemaInfo.option("generatedName", "New Schema")
            schemaInfo.option("name", mapping.id)
            schemaInfo.option("relativePathToSchema", mapping.schemaPath)
            schemaInfo.option("schemaVersion", "JSON Schema version 2020-12")
            schemaInfo.appendElement("option").apply {
                setAttribute("name", "patterns")
                val patterns = appendElement("list")
                // Each glob becomes an Item with three options; an empty fileMatch leaves the list
                // empty.
                mapping.fileMatch.forEach { glob ->
                    patterns.appendElement("Item").let { item ->
                        item.option("pattern", "true")
                        item.option("path", glob)
                        item.option("mappingKind", "Pattern")
                    }
                }
            }
        }

        // The declaration is omitted here and prepended by hand below, so its exact text is fixed.
        val transformed = TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            // An extended output property that sets the indent width to two spaces.
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        }.let { transformer -> StringWriter().also { transformer.transform(DOMSource(document), StreamResult(it)) } }.toString()
        // Self-closing tags that end in an attribute quote get a space before "/>", e.g. <option
        // name="x" value="y" />.
        file.createParentDirectories().writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + transformed.trim().replace("\"/>", "\" />") + "\n")
    }

    /**
     * Only direct children are returned, unlike getElementsByTagName, which also matches deeper
     * descendants.
     */
    private fun Element.childElements(name: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

    private fun Element.appendElement(name: String): Element = ownerDocument.createElement(name).also { appendChild(it) }

    private fun Element.option(name: String, value: String) {
        appendElement("option").apply { setAttribute("name", name); setAttribute("value", value) }
    }

    /** Remove whitespace-only text nodes so the re-indented XML reads cleanly. */
    private fun Document.removeWhitespaceNodes(node: Node) {
        // The children are copied into a list first because the NodeList is live, and removing
        // while indexing into it would skip nodes. Blank text nodes are removed; every other child
        // is descended into.
        node.childNodes.let { nodes -> (0 until nodes.length).map(nodes::item) }.forEach { child ->
            if (child.nodeType == Node.TEXT_NODE && child.textContent.isBlank()) node.removeChild(child) else removeWhitespaceNodes(child)
        }
    }

}
