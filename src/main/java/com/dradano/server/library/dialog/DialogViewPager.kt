/*
 * Dialog whose whole content is a Pager: the pager is built lazily from createConfig and
 * createPager, its view becomes the fragment view, and add forwards pages to it.
 */
package com.dradano.server.library.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dradano.server.library.widget.pager.Pager
import com.dradano.server.library.widget.pager.PagerPage
import javax.inject.Provider

abstract class DialogViewPager : DialogView() {

    /**
     * Built on first use, from onCreateView or add, so subclass overrides of the factory methods
     * run at that point.
     */
    private val pager by lazy {
        createPager(createConfig())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return pager.view
    }

    protected open fun createPager(config: Pager.Config): Pager {
        return Pager(Provider {
            this@DialogViewPager.activity
        }, this, config)
    }

    protected open fun createConfig(): Pager.Config {
        return Pager.Config()
    }

    protected open fun add(page: PagerPage) {
        pager.add(page)
    }

}
