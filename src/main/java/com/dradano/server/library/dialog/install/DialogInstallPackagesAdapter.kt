/*
 * Binds single install package rows: the title, bold text for the installed package, and a button
 * whose icon and tooltip depend on whether the package is built in or downloaded. The groups
 * adapter reuses these holders and onBindViewHolder for its child rows.
 */
package com.dradano.server.library.dialog.install

import android.content.Context

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.dradano.server.library.R
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.service.Utils
import com.dradano.server.library.widget.ViewListAdapter

class DialogInstallPackagesAdapter(
        context: Context, state: DialogInstallViewModel.InstallState, listener: OnItemAction<InstallPackage>
) : ViewListAdapter<InstallPackage>(listener) {

    private val listDownloaded: List<InstallPackage>? = state.packagesDownloaded?.toList()
    private val installed: InstallPackage? = state.installed
    /**
     * mutate gives this drawable its own state, so the disabled tint does not spread to other
     * drawables loaded from ic_delete.
     */
    private val iconBuiltIn = VectorDrawableCompat.create(context.resources, R.drawable.ic_delete, null)?.apply {
        DrawableCompat.setTint(mutate(), ContextCompat.getColor(context, R.color.disabled))
    }
    private val iconDownload = VectorDrawableCompat.create(context.resources, R.drawable.ic_download, null)
    private val iconDelete = VectorDrawableCompat.create(context.resources, R.drawable.ic_delete, null)

    init {
        // Copies the installed packages into a new list before reversing, leaving the state's
        // collection untouched. A null collection gives an empty list.
        setList(mutableListOf<InstallPackage>().apply {
            state.packagesInstalled?.let {
                addAll(it)
                reverse()
            }
        })
    }

    public override fun onBindViewHolder(context: Context, holder: ViewHolder<InstallPackage>, model: InstallPackage) {
        val installed = installed == model
        val downloaded = listDownloaded?.contains(model) ?: false
        val title = model.getTitle(context, true)
        // Built in takes precedence over downloaded, and built-in rows get a greyed delete icon on
        // a button that cannot be clicked.
        val icon: VectorDrawableCompat? = when {
            model.isBuiltIn -> iconBuiltIn
            downloaded -> iconDelete
            else -> iconDownload
        }
        holder.setTitleClickable(!installed)
        .setTitleText(Utils.fromHtml(
                if (installed) String.format("<b>%1\$s</b>", title)
                else title
        ))
        .setTitleColor(installed)
        .setButtonVisible(true)
        .setButtonClickable(!model.isBuiltIn)
        .setButtonIcon(icon)
        .setButtonTooltip(if (downloaded) R.string.remove_package else R.string.download_package)
    }
}
