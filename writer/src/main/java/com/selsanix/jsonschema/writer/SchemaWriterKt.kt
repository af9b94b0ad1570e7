@file:JvmName("SchemaWriterKt")

package com.selsanix.jsonschema.writer

import java.nio.file.Paths

/**
 * Writes schemas to the directory passed as the first argument of this program.
 */
public inline fun writeSchemas(
    args: Array<String>,
    scanPackages: List<String> = listOf("com.selsanix"),
    block: SchemaWriter.() -> Unit
) {
    // Only the first argument is read; without it, error throws before any package scanning
    // starts.
    val rootPath = args.firstOrNull() ?: error("Pass the directory to write schemas into as the first argument")
    // Throws if the thread has no context class loader; flush runs only after block returns.
    SchemaWriter(
        root = Paths.get(rootPath),
        schemaDescriptors = SchemaDescriptorScanner.scan(Thread.currentThread().contextClassLoader!!, scanPackages),
    ).apply(block).flush()
}
