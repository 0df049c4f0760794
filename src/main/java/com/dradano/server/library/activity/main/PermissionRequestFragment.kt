/*
 * Shows a screen that asks for storage write permission, and hands both the request and its
 * outcome to an injected PermissionActivityHelper. The view puts the app title into its message,
 * and its button starts the request with this fragment as the listener. The system result is
 * forwarded back to the helper, which answers through onGranted or onDenied. The helper is kept in
 * step with the fragment's lifecycle through onStart, onStop and onDestroy.
 */
package com.dradano.server.library.activity.main

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dradano.server.library.R
import com.dradano.server.library.application.LibraryApplication
import com.dradano.server.library.permission.PermissionActivityHelper
import com.dradano.server.library.permission.PermissionListener

import javax.inject.Inject

class PermissionRequestFragment : Fragment(), PermissionListener {

    @Inject
    protected lateinit var helper: PermissionActivityHelper

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        LibraryApplication.logStatus(this, "permission_request::create_view")
        // Injection runs only the first time, because the view can be created again for the same
        // fragment instance.
        if (!this::helper.isInitialized) {
            (context?.applicationContext as LibraryApplication).component.inject(this)
        }
        // The helper gets this listener here, before the fragment's first onStart runs.
        helper.onStart(this)

        val view = inflater.inflate(R.layout.fragment_permission_request, container, false)
        view.findViewById<TextView>(R.id.message).text = getString(
                R.string.permission_files_needed,
                getString(R.string.title)
        )

        view.findViewById<View>(R.id.button).setOnClickListener {
            helper.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)
        }

        return view
    }

    override fun onStart() {
        LibraryApplication.logStatus(this, "permission_request::start")
        super.onStart()
        helper.onStart(this)
    }

    override fun onStop() {
        LibraryApplication.logStatus(this, "permission_request::stop")
        helper.onStop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, results: IntArray) {
        helper.onRequestPermissionsResult(requestCode, results)
    }

    override fun onDestroy() {
        helper.onDestroy()
        super.onDestroy()
    }

    /**
     * On a grant, MainActivity replaces this screen; inside any other activity nothing happens.
     */
    override fun onGranted() {
        (activity as? MainActivity)?.resetContentFragment()
    }

    /**
     * A denial leaves the screen in place, so the button can be pressed again.
     */
    override fun onDenied() {
    }
}
