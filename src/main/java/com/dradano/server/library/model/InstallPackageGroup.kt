package com.dradano.server.library.model

/**
 * The packages of one major.minor version; installed when one of them is.
 */
data class InstallPackageGroup(
        val version: Version,
        val list: List<InstallPackage>,
        val installed: Boolean
) {
    data class Version(val major: Int, val minor: Int)
}
