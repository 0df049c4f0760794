/*
 * Holds one package as the package server lists it and converts it to and from JSON. fromJson and
 * toJson use the same keys, so a package written by toJson reads back equal to itself. Equality
 * and the hash use only name, version and file.
 */
package com.dradano.server.library.model

import android.content.Context

import com.dradano.server.library.R
import com.dradano.server.library.service.Utils

import org.json.JSONException
import org.json.JSONObject

/**
 * A server package of the package server: its version, file, size and MD5 hash. Packages are
 * equal when name, version and file are.
 */
class InstallPackage(
        val name: String,
        val version: String,
        val file: String,
        val size: Long,
        val hash: String,
        val isBuiltIn: Boolean
) {

    companion object {
        /**
         * A missing name, version, file, size or hash throws JSONException; builtIn alone may be
         * absent and then defaults to false.
         */
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject) = InstallPackage(
                json.getString("name"),
                json.getString("version"),
                json.getString("file"),
                json.getLong("size"),
                json.getString("hash"),
                json.optBoolean("builtIn", false)
        )
    }

    /**
     * The version part of the package's title; major.minor.patch with 10.11.19 gives 10 and 11.
     */
    val versionParts: List<Int>
        get() = version.split(".").map { it.toIntOrNull() ?: 0 }

    /**
     * The size goes into the title only when it is asked for and greater than 0; a size of 0 gives
     * the plain title.
     */
    fun getTitle(context: Context, withSize: Boolean): String =
            if (withSize && size > 0)
                context.getString(R.string.install_package_title_size, name, version, Utils.formatSize(context, size))
            else
                context.getString(R.string.install_package_title, name, version)

    fun toJson(): JSONObject = JSONObject()
            .put("name", name)
            .put("version", version)
            .put("file", file)
            .put("size", size)
            .put("hash", hash)
            .put("builtIn", isBuiltIn)

    /**
     * Size, hash and builtIn are ignored, so two packages with the same name, version and file
     * compare equal even when those fields differ.
     */
    override fun equals(other: Any?) =
            other is InstallPackage && name == other.name && version == other.version && file == other.file

    /**
     * Hashes the same three fields that equals compares, which keeps the two consistent.
     */
    override fun hashCode() = (name + version + file).hashCode()
}
