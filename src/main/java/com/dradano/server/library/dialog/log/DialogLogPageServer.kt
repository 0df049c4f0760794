/*
 * Shows the server logs inside the log dialog, first as a list of log sources and then as the
 * paged records of one chosen source. The `source` LiveData is the single switch between these two
 * views: each change runs onChangedSource, which swaps the adapter, the scroll direction and the
 * back button. The page passes `source` to the sources adapter. While a source is shown, its paged
 * list is observed through the one shared `observer`, which keeps the empty message and the
 * records adapter up to date.
 */
package com.dradano.server.library.dialog.log

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.paging.PagedList
import com.dradano.server.library.R
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.model.log.LogSource

internal class DialogLogPageServer(
    context: Context,
    private val owner: LifecycleOwner,
    viewModel: DialogLogViewModel,
    sources: List<LogSource>
) : DialogLogPage(context, owner, viewModel) {
    /**
     * Null means the list of sources is shown; a non-null value means that source's records are
     * shown.
     */
    private val source: MutableLiveData<LogSource?>
    private lateinit var adapterSources: DialogLogAdapterSources
    private lateinit var adapterSource: DialogLogAdapter

    private lateinit var observer: Observer<PagedList<LogRecord>>
    /**
     * Holds the paged list currently observed, so the next source change can detach `observer`
     * from it.
     */
    private var list: LiveData<PagedList<LogRecord>>? = null

    init {
        source = MutableLiveData()
        title.value = context.getString(R.string.logs_server)

        adapterSources = DialogLogAdapterSources(sources, this.source)
        adapterSource = DialogLogAdapter(logRecord)

        // An empty page list passes R.string.log_empty, and any other list passes 0, before the
        // records reach the adapter.
        observer = Observer {
            showMessage(
                    null,
                    if (it.isEmpty()) R.string.log_empty else 0
            )
            adapterSource.submitList(it)
        }

        // Observed last: a started owner calls onChangedSource at once, which needs the adapters.
        source.value = null
        source.observe(owner, Observer { onChangedSource(it) })
    }

    override fun hasButtons(): Boolean {
        return false
    }

    override fun onBackButton() {
        // With a record open, back defers to the base page and keeps the button visible because a
        // source is still shown. Otherwise it returns to the sources list by clearing `source`.
        if (logRecord.value != null) {
            super.onBackButton()
            buttonBack.visibility = View.VISIBLE
        } else {
            source.value = null
        }
    }

    override fun showMessage(error: Boolean, time: Long?, progress: Boolean, content: String?) {
        super.showMessage(error, time, progress, content)
        // The container is hidden after every base call, so a message never brings buttons onto
        // this page.
        viewButtonContainer.visibility = View.GONE
    }

    private fun onChangedSource(source: LogSource?) {
        // Without this detach, pages of the previous source would keep being submitted to
        // adapterSource after the switch.
        list?.removeObserver(observer)
        list = null
        showMessage(null, 0)

        if (source == null) {
            // Sources read from the top, while a source's records are stacked from the end.
            layoutManager.stackFromEnd = false
            viewList.adapter = adapterSources
            if (adapterSources.itemCount <= 0) {
                showMessage(null, R.string.log_empty)
            }

        } else {
            showMessage(true, context.getString(R.string.loading))
            val list = viewModel.createServerLogList(source)
            list.observe(owner, observer)
            this.list = list

            layoutManager.stackFromEnd = true
            // Clears the previous source's records, so they are not shown while the new list
            // loads.
            adapterSource.submitList(null)
            viewList.adapter = adapterSource
        }

        buttonBack.visibility = if (source == null) View.GONE else View.VISIBLE
    }

}
