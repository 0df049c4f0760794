/*
 * Shows install packages as expandable groups, each row holding the views of its packages. Child
 * view holders for a group come from a DialogInstallPackagesAdapter. They are created on the
 * group's first bind, cached, and rebound on later binds. Open groups are kept in the
 * caller-supplied expanded list, so that state survives rebinding. Each row's Listener flips the
 * state through setExpanded, which shows or hides the child views and swaps the arrow icon.
 */
package com.dradano.server.library.dialog.install

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.dradano.server.library.R
import com.dradano.server.library.model.InstallPackage
import com.dradano.server.library.model.InstallPackageGroup
import com.dradano.server.library.service.Utils
import com.dradano.server.library.widget.ViewListAdapter

class DialogInstallPackageGroupsAdapter(
        context: Context, state: DialogInstallViewModel.InstallState, private val expanded: MutableList<InstallPackageGroup>, listener: OnItemAction<InstallPackage>
) : ViewListAdapter<InstallPackageGroup>(null) {

    /**
     * Click handler made per row. It toggles the holder it was given and does nothing until
     * setHolder runs, because the holder is null before then.
     */
    class Listener (private val adapter: DialogInstallPackageGroupsAdapter): OnItemAction<InstallPackageGroup> {

        private var holder: ViewHolder<InstallPackageGroup>? = null

        fun setHolder(holder: ViewHolder<InstallPackageGroup>) {
            this.holder = holder
        }

        override fun onItemSelected(record: InstallPackageGroup) {
            adapter.setExpanded(holder, !adapter.isExpanded(holder))
        }

        override fun onItemButtonClicked(record: InstallPackageGroup) = onItemSelected(record)

    }

    /**
     * Child holders cached per group and sized to its package count, so repeated binds reuse views
     * instead of creating new ones.
     */
    private val children: MutableMap<InstallPackageGroup, Array<ViewHolder<InstallPackage>>> = mutableMapOf()

    private val downloaded: List<InstallPackage> = state.packagesDownloaded?.toList() ?: listOf()

    private val childrenAdapter = DialogInstallPackagesAdapter(context, state, listener)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<InstallPackageGroup> {
        // The listener has to exist before the ViewHolder it is passed to, so the holder is handed
        // back to it afterwards.
        val listener = Listener(this)
        return ViewHolder(parent, listener, R.layout.view_list_item_group).apply { listener.setHolder(this) }
    }

    init {
        setList(state.packageGroups)
        children.clear()
    }

    override fun onBindViewHolder(context: Context, holder: ViewHolder<InstallPackageGroup>, model: InstallPackageGroup) {

        // Counts packages that are downloaded or built in and sums their sizes. With sizes 10 and
        // 20 available out of 3 packages, files is 2 and size is 30, so the summary shows 3 and "2
        // (formatted 30)". With size 0 only "2" appears.
        var files = 0
        var size = 0L
        model.list.forEach {
            if (downloaded.contains(it) || it.isBuiltIn) {
                files++
                size += it.size
            }
        }

        val childrenContainer = holder.childrenContainer
        holder
        .setChildren(getViews(context, childrenContainer, model))
        .setButtonVisible(true)
        .setTitleColor(model.installed)
        .setTitleText(Utils.fromHtml(context.getString(R.string.install_package_group_title,
                context.getString(R.string.title_server),
                "${model.version.major}.${model.version.minor}",
                context.getString(R.string.install_package_group_summary,
                        model.list.size.toString(), "$files${if (size > 0) " (${Utils.formatSize(context, size)})" else ""}")
        )))

        // Reapplies the stored open or closed state, so a reused holder does not keep the previous
        // group's visibility.
        setExpanded(holder, isExpanded(holder))

    }

    /**
     * Returns the group's package views in list order, rebinding the cached holders with the
     * current packages on every call.
     */
    private fun getViews(context: Context, container: ViewGroup, group: InstallPackageGroup): Array<View> {
        if (!children.containsKey(group)) {
            children[group] = Array(group.list.size) { childrenAdapter.createViewHolder(container, 0) }
        }
        val holders = children[group]!!
        return Array(group.list.size) {
            holders[it].run {
                setModel(group.list[it]).also {
                    childrenAdapter.onBindViewHolder(context, this, it)
                }
                itemView
            }
        }
    }

    /**
     * False when the holder or its model is null.
     */
    private fun isExpanded(holder: ViewHolder<InstallPackageGroup>?) = holder?.model?.run {
        expanded.contains(this)

    } ?: false

    private fun setExpanded(holder: ViewHolder<InstallPackageGroup>?, expanded:Boolean) {
        holder?.apply {
            val model = this.model
            val context = itemView.context
            val childrenContainer = this.childrenContainer
            // Keeps the container shown and toggles only the children from index 1 on, so the
            // first child stays as it is in both states.
            childrenContainer.visibility = View.VISIBLE
            for (i in 1 until childrenContainer.childCount) {
                childrenContainer.getChildAt(i).visibility = if (expanded) View.VISIBLE else View.GONE
            }
            setButtonClickable(false).setButtonIcon(VectorDrawableCompat.create(context.resources,
                    if (expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down, context.theme)
            )
            // Records the state in the shared list without duplicates, so later binds and
            // isExpanded see it.
            if (model != null) {
                if (expanded) {
                    if (!this@DialogInstallPackageGroupsAdapter.expanded.contains(model))
                            this@DialogInstallPackageGroupsAdapter.expanded.add(model)
                } else {
                    this@DialogInstallPackageGroupsAdapter.expanded.remove(model)
                }
            }
        }
    }
}
