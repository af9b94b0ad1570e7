/*
 * Finds concrete classes in the given packages that implement both JsonSchemaDefinedDescriptor and
 * KSerializer, creates one instance of each, and keys them by the serializer's serial name. scan
 * builds a Reflections index limited to those packages. It then hands each candidate to
 * instantiate, which logs and skips any class it cannot create.
 */
package com.selsanix.jsonschema.writer

import com.selsanix.jsonschema.dsl.JsonSchemaDefinedDescriptor
import kotlinx.serialization.KSerializer
import org.reflections.Reflections
import org.reflections.scanners.Scanners
import org.reflections.util.ConfigurationBuilder
import org.reflections.util.FilterBuilder
import java.lang.reflect.Modifier

/**
 * Discovers available [JsonSchemaDefinedDescriptor] implementations in the given packages and loads them into memory.
 *
 * Only classes that implement [kotlinx.serialization.KSerializer] are considered.
 */
object SchemaDescriptorScanner {
    fun scan(classLoader: ClassLoader, packages: List<String>): Map<String, JsonSchemaDefinedDescriptor> {
        val reflections = Reflections(
            ConfigurationBuilder()
                .apply {
                    // Each package is registered with the supplied class loader, so classes that
                    // only that loader can see are still found.
                    packages.forEach { forPackage(it, classLoader) }
                }
                .filterInputsBy(FilterBuilder().apply {
                    packages.forEach { includePackage(it) }
                })
                .setScanners(Scanners.SubTypes)
        )

        val subtypes = reflections.get(
            Scanners.SubTypes.of(JsonSchemaDefinedDescriptor::class.java).asClass<JsonSchemaDefinedDescriptor>(classLoader)
        )

        // Two classes with the same serial name collapse into one entry, and the later one wins.
        return subtypes.asSequence()
            .filter {
                // Interfaces and abstract classes are dropped because they cannot be instantiated.
                KSerializer::class.java.isAssignableFrom(it) &&
                    !it.isInterface &&
                    !Modifier.isAbstract(it.modifiers)
            }
            .mapNotNull { clazz ->
                instantiate(clazz)
            }
            .associateBy { (it as KSerializer<*>).descriptor.serialName }
    }

    private fun instantiate(clazz: Class<*>): JsonSchemaDefinedDescriptor? = runCatching {
        val instanceField = clazz.declaredFields.firstOrNull {
            it.name == "INSTANCE" && Modifier.isStatic(it.modifiers)
        }
        // Kotlin objects expose a static INSTANCE field, while other classes need a public
        // no-argument constructor.
        val instance = instanceField?.get(null) ?: clazz.getConstructor().newInstance()
        instance as JsonSchemaDefinedDescriptor
    }.onFailure { cause ->
        println("Warn: Could not instantiate schema serializer ${clazz.name}: ${cause.message}")
    }.getOrNull()
}
