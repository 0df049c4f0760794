/*
 * Lets dialog argument classes write themselves into a Bundle, and keeps objects a Bundle cannot
 * hold in a shared in-memory table keyed by id. Subclasses write their fields in toBundle(bundle)
 * and read cached ones back with getCached.
 */
package com.dradano.server.library.dialog

import android.os.Bundle
import android.util.LongSparseArray

import java.lang.ref.SoftReference

abstract class DialogArguments {

    companion object {

        private var dataNextId: Long = 0
        // Values that cannot be stored in a Bundle are kept here and referenced by id
        private val data = LongSparseArray<SoftReference<Any>>()
    }

    open fun toBundle(): Bundle {
        val bundle = Bundle()
        toBundle(bundle)
        return bundle
    }

    /**
     * A null value writes no key, so getCached later returns null for that field.
     */
    protected fun setCached(bundle: Bundle, field: String, value: Any?) {
        value?.let {
            synchronized(data) {
                val id = dataNextId++
                data.put(id, SoftReference(it))
                bundle.putLong(field, id)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    protected fun <T: Any> getCached(bundle: Bundle?, field: String): T? {

        // Returns null when the bundle is null, the key is missing, or the soft reference was
        // cleared under memory pressure.
        val reference = if (bundle != null && bundle.containsKey(field)) {
            bundle.getLong(field)
        } else null

        return reference?.let {
            synchronized(data) { data[it]?.get() } as T?
        }
    }

    protected abstract fun toBundle(bundle: Bundle)
}
