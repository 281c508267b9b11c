package com.drarara.platform.config

/**
 * Source of the platform's settings, backed by their key/value pairs.
 *
 * @property properties the settings, by key.
 */
class ConfigurationSource(private val properties: Map<String, String>) {

    /**
     * @return the value of the key [name] as a Long, or [defaultValue] if the key is missing.
     */
    fun getLongProperty(name: String, defaultValue: Long): Long = properties[name]?.toLong() ?: defaultValue

    /**
     * @return the settings under [segment], their keys without the segment's prefix.
     */
    fun afterSegment(segment: String): ConfigurationSource = ConfigurationSource(
        properties.filterKeys { it.startsWith("$segment.") }.mapKeys { it.key.removePrefix("$segment.") }
    )
}
