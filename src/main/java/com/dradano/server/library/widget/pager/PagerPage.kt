package com.dradano.server.library.widget.pager

import android.view.View

import androidx.lifecycle.LiveData

/**
 * A page of a Pager; a page with a title gets a tab when the pager shows titles.
 */
interface PagerPage {

    val title: LiveData<out CharSequence?>?

    fun getView(): View

    fun onPageMadeCurrent()

    fun onPageMadeInactive()

    fun onPageChangeAnimation(current: Boolean, animating: Boolean)
}
