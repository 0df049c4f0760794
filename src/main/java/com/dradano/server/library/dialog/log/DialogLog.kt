/*
 * Builds the log dialog's pager pages after the base view exists: an application log page always,
 * a server log page only when the view model reports server log sources, and the settings page
 * last. Page positions therefore shift depending on whether any sources exist.
 */
package com.dradano.server.library.dialog.log

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dradano.server.library.dialog.DialogViewPager
import com.dradano.server.library.widget.pager.Pager

/**
 * Holds the application log page, plus a server log page when server log sources exist, and the
 * log settings page.
 */
class DialogLog : DialogViewPager() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        val model = getViewModel(DialogLogViewModel::class.java)
        // Without a context no pages are added, and the bare pager view is returned.
        context?.let { context ->
            model.serverLogSources.let { sources ->
                add(DialogLogPageApplication(context, this, model))
                if (sources.isNotEmpty()) {
                    add(DialogLogPageServer(context, this, model, sources))
                }
                add(DialogLogPageSettings(context))
            }
        }
        return view
    }

    override fun createConfig() = Pager.Config(true, false)

}
