/*
 * Base page for the log dialog, holding a record list, a scrollable detail text, a back button, an
 * optional button bar and a message view in one layout. Putting a record into the shared logRecord
 * LiveData swaps the list for that record's detail text, and the back button clears it again. All
 * showMessage overloads lead into one method that either hides the list behind a message or
 * restores it between the back button and the button bar. A timed message blocks any further
 * messages until its completable finishes, and subclasses supply adapters and may turn the button
 * bar off.
 */
package com.dradano.server.library.dialog.log

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dradano.server.library.R
import com.dradano.server.library.model.log.LogRecord
import com.dradano.server.library.widget.MessageView
import com.dradano.server.library.widget.SeparatorItemDecoration
import com.dradano.server.library.widget.pager.PagerPage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver

@SuppressLint("ViewConstructor")
@Suppress("LeakingThis")
internal open class DialogLogPage constructor(
    context: Context,
    owner: LifecycleOwner,
    protected val viewModel: DialogLogViewModel
) : RelativeLayout(context), PagerPage {

    /**
     * Set while a timed message is showing; every showMessage call returns at once until that
     * message's completable completes or fails.
     */
    private var timedMessageVisible: Boolean = false

    /**
     * Rows fill from the bottom, so a short list sits against the bottom edge above the button
     * bar.
     */
    protected val layoutManager: LinearLayoutManager = LinearLayoutManager(context).also {
        it.stackFromEnd = true
    }

    override val title = MutableLiveData<CharSequence?>()
    private val viewText: TextView
    protected val viewList: RecyclerView
    protected val viewButtonContainer: View
    private val viewMessage: MessageView
    protected val buttonBack: Button
    private val viewTextContainer: NestedScrollView
    /**
     * Holds the selected record; null means nothing is selected and the list is shown.
     */
    protected val logRecord: MutableLiveData<LogRecord>

    protected open fun hasButtons() = true

    /**
     * Only the current pager page takes part in nested scrolling, so inactive pages do not react
     * to the dialog's scrolling.
     */
    override fun onPageMadeInactive() {
        setNestedScrollEnabled(false)
    }

    override fun onPageMadeCurrent() {
        setNestedScrollEnabled(true)
    }
    override fun onPageChangeAnimation(current: Boolean, animating: Boolean) { }

    protected open fun onBackButton() {
        logRecord.value = null
    }

    /**
     * With null content the message is hidden and the list gets full height between the back
     * button and the button bar; otherwise the list is made invisible and keeps height 0.
     */
    protected open fun showMessage(error: Boolean, time: Long?, progress: Boolean, content: String?) {
        if (timedMessageVisible) {
            return
        }
        val params = LayoutParams(LayoutParams.MATCH_PARENT, 0)
        if (content == null) {
            viewMessage.hide()
            viewList.visibility = View.VISIBLE
            params.height = LayoutParams.MATCH_PARENT
            params.addRule(BELOW, R.id.button_back)
            params.addRule(ABOVE, R.id.button_container)
        } else {
            viewList.visibility = View.INVISIBLE
        }
        if (hasButtons()) {
            // The button bar follows the list and is visible only while the list is.
            viewButtonContainer.visibility = if (viewList.visibility != View.VISIBLE)
                View.INVISIBLE else View.VISIBLE
        }
        viewList.layoutParams = params
        content?.also {
            if (time == null) {
                viewMessage.show(content, progress, when (error) {
                    true -> ContextCompat.getColor(context, R.color.error)
                    else -> Color.BLACK
                })
            } else {
                // The flag is set before subscribing; on completion it is cleared and the
                // null-content overload brings the list back.
                timedMessageVisible = true
                viewMessage.show(content, time).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        timedMessageVisible = false
                        showMessage(false, null, null)
                    }

                    // On error only the flag is cleared, so the message stays up and the list
                    // stays hidden.
                    override fun onError(e: Throwable) {
                        timedMessageVisible = false
                    }

                })
            }
        }
    }

    protected fun showMessage(error: Boolean, time: Long?, content: String?) =
        showMessage(error, time, false, content)

    protected fun showMessage(progress: Boolean, content: String?) =
        showMessage(false, null, progress, content)

    /**
     * A content id of 0 means clear, but it only acts when a message is visible or a time is
     * given. For example, showMessage(null, 0) with no message showing does nothing, while the
     * same call during a message restores the list.
     */
    protected fun showMessage(time: Long?, contentId: Int, vararg args: String) {
        when(contentId != 0 || viewMessage.visibility == View.VISIBLE || time != null) {
            true -> showMessage(false, time, when (contentId) {
                0 -> null
                else -> context.getString(contentId, *args)
            })
            else -> null
        }
    }

    /**
     * A non-null record shows getContentHtml(true) in the detail text and shows the back button
     * while hiding the list; list rows use false instead. Null reverses this, and the button bar
     * returns only when the subclass has buttons.
     */
    private fun onLogRecordChanged(model: LogRecord?) {
        viewText.visibility = when (model == null) {
            true -> View.GONE
            else -> View.VISIBLE
        }
        viewText.text = model?.getContentHtml(true)
        viewList.visibility = when(viewText.visibility == View.GONE) {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }
        viewTextContainer.visibility = viewText.visibility
        buttonBack.visibility = viewText.visibility
        viewButtonContainer.visibility = when(hasButtons() && model == null) {
            true -> View.VISIBLE
            else -> View.GONE
        }
    }

    private fun setNestedScrollEnabled(state: Boolean) {
        viewList.isNestedScrollingEnabled = state
        viewTextContainer.isNestedScrollingEnabled = state
    }

    init {
        inflate(context, R.layout.dialog_log_page, this)
        viewText = findViewById(R.id.text)
        viewButtonContainer = findViewById(R.id.button_container)
        viewMessage = findViewById(R.id.message)
        // The layout must place the detail text directly inside a NestedScrollView, or this cast
        // throws.
        viewTextContainer = viewText.parent as NestedScrollView
        buttonBack = findViewById<Button>(R.id.button_back).also {
            it.setOnClickListener { onBackButton() }
        }
        viewList = findViewById<RecyclerView>(R.id.list).also {
            it.layoutManager = layoutManager
            it.addItemDecoration(SeparatorItemDecoration(context))
            it.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    // Keeps parent views from taking over drags on the list
                    if (e.action == MotionEvent.ACTION_MOVE) {
                        this@DialogLogPage.requestDisallowInterceptTouchEvent(true)
                    }
                    // Returning false leaves the event to the list's own scrolling.
                    return false
                }

                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            })
        }
        // The observer is bound to the owner's lifecycle, so selection changes reach
        // onLogRecordChanged only while the owner is at least started.
        logRecord = MutableLiveData<LogRecord>().also {
            it.observe(owner, { record -> onLogRecordChanged(record) })
        }
    }

   override fun getView() = this

}
