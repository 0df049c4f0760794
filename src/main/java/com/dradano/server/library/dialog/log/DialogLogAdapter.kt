/*
 * Shows paged log records in a list, coloring each row by record type, and writes the tapped
 * record into a LiveData shared with the owning page. Diffing treats two records as the same item
 * when they are equal or share an id, and as unchanged only when they are equal.
 */
package com.dradano.server.library.dialog.log

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dradano.server.library.R
import com.dradano.server.library.model.log.LogRecord

@Suppress("LeakingThis")
internal class DialogLogAdapter(private val logRecord: MutableLiveData<LogRecord>)
    : PagedListAdapter<LogRecord, DialogLogAdapter.ViewHolder>(
        object: DiffUtil.ItemCallback<LogRecord>() {
            /**
             * Equal ids with different contents make DiffUtil rebind the existing row instead of
             * removing it and inserting a new one.
             */
            override fun areItemsTheSame(oldItem: LogRecord, newItem: LogRecord) =
                oldItem == newItem || oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: LogRecord, newItem: LogRecord) =
                oldItem == newItem
        }
    ) {


    internal class ViewHolder(
        container: ViewGroup,
        private val logRecord: MutableLiveData<LogRecord>
    ) : RecyclerView.ViewHolder(LayoutInflater.from(container.context).inflate(
        R.layout.view_list_item_log,
        container,
        false
    )) {

        internal fun bind(model: LogRecord?) {

            val view = itemView as TextView

            // A null item is a placeholder the paged list has not loaded yet, so it is drawn grey
            // and shows an ellipsis.
            view.setTextColor(when(model == null) {
                true -> Color.GRAY
                else -> when(model.type == LogRecord.TYPE_INFO) {
                    true -> Color.BLACK
                    else -> Color.RED
                }
            })

            view.text = model?.getContentHtml(false) ?: "\u2026"

            view.setOnClickListener {
                // Tapping a placeholder sets the selection to null, which the page treats as no
                // record selected and keeps the list showing.
                logRecord.value = model
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent, logRecord)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

}
