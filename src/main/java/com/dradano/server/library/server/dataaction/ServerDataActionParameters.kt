/*
 * The Builder stores each field's current value under its name, and build copies the map, so later
 * set calls do not change a built instance. get returns null both for an unknown name and for a
 * null value.
 */
package com.dradano.server.library.server.dataaction

import com.dradano.server.library.form.fields.FormField

/**
 * The values of a data action's form, by field name.
 */
class ServerDataActionParameters private constructor(private val values: Map<String, Any?>) {

    class Builder {
        private val values = mutableMapOf<String, Any?>()

        fun set(field: FormField<*, *>) = apply {
            values[field.name] = field.value
        }

        fun build() = ServerDataActionParameters(values.toMap())
    }

    operator fun get(name: String): Any? = values[name]
}
