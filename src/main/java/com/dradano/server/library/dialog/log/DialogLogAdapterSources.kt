/*
 * Lists a fixed set of log sources, one row per source, and writes the tapped source into a shared
 * LiveData. Each row shows the file name in bold above its parent folder's path, or a question
 * mark when the source gives no file.
 */
package com.dradano.server.library.dialog.log

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.dradano.server.library.R
import com.dradano.server.library.model.log.LogSource
import com.dradano.server.library.service.Utils

@Suppress("LeakingThis")
internal class DialogLogAdapterSources(
    private val sources: List<LogSource>,
    private val source: MutableLiveData<LogSource?>
) : RecyclerView.Adapter<DialogLogAdapterSources.ViewHolder>() {

    internal class ViewHolder(
        container: ViewGroup,
        private val source: MutableLiveData<LogSource?>
    ): RecyclerView.ViewHolder(LayoutInflater.from(container.context).inflate(
        R.layout.view_list_item_log,
        container,
        false
    )) {

        private val view = itemView as TextView

        /**
         * Every row uses the same color, so it is set once per holder and not on each bind.
         */
        init {
            view.setTextColor(Color.BLACK)
        }

        internal fun bind(model: LogSource) {
            view.setOnClickListener { source.value = model }

            // get() is called again on every bind, so a row shows whatever file the source returns
            // at that moment.
            val file = model.get()
            view.text = Utils.fromHtml(if (file == null) "?" else
                String.format(
                "<b>%1\$s</b><br/><small>%2\$s</small>", file.name, file.parentFile.absolutePath))
        }

    }

    override fun getItemCount() = sources.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent, source)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(sources[position])
    }

}
