/*
 * Describes one CGI handler offered by another installed app: its title, the files it needs, its
 * environment variables, and the binary, MIME type and extension used to run scripts. The
 * companion finds such apps by a provider meta-data key and resolves one app's provider authority.
 */
package com.dradano.server.library.server.cgi

import android.content.Context

import com.dradano.server.library.service.Utils

import java.io.File

class Cgi(
        val title: String,
        val files: Map<String, CgiFile>,
        val environment: Map<String, String>,
        val handlerBinary: String,
        val handlerMimeType: String,
        val handlerExtension: String
) {
    companion object {
        private const val PROVIDER_META_DATA = "com.dradano.server.library.external.cgi"
        fun getProviderAuthority(context: Context, application: String) = Utils
                .getProvidersWithMetadata(context, PROVIDER_META_DATA)
                .firstOrNull {
                    it.applicationInfo.packageName == application
                }
                ?.authority
        fun getApplicationsWithProvider(context: Context) =
                Utils.getApplicationsWithProviderMetadata(context, PROVIDER_META_DATA)
    }

    /**
     * Holds either a file on disk or inline text, never both; the other field is null.
     */
    class CgiFile {
        val file: File?
        val content: String?

        constructor(file: File) {
            this.file = file
            content = null
        }

        constructor(content: String?) {
            // A null argument is stored as empty text, so content is non-null whenever file is
            // null.
            this.content = content ?: ""
            file = null
        }
    }
}
