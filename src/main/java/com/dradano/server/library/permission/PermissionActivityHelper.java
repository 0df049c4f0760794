/*
 * Tracks the started fragment and the pending listener, so a permission request goes through the
 * fragment and its answer reaches the right listener. The host calls onStart and onStop around its
 * started time, forwards onRequestPermissionsResult and calls onDestroy to drop both references.
 */
package com.dradano.server.library.permission;

import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import javax.inject.Inject;

/**
 * Asks for a permission through the started fragment and tells the listener the answer.
 */
public class PermissionActivityHelper {

    /**
     * Fixed code that onRequestPermissionsResult uses to pick out this helper's requests.
     */
    private static final int REQUEST_CODE = 1;

    @Nullable
    private Fragment fragment = null;
    @Nullable
    private PermissionListener listener = null;

    @Inject
    public PermissionActivityHelper() {
    }

    public void onStart(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onStop() {
        fragment = null;
    }

    /**
     * A permission the app has already is granted at once.
     */
    @SuppressWarnings("deprecation")
    public void request(String permission, PermissionListener listener) {
        // Without a started fragment the request is dropped, and the listener is never called.
        if (fragment == null) {
            return;
        }
        // Stored before the check so the later result can reach it; it stays set after an answer
        // until onDestroy.
        this.listener = listener;
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onGranted();
        } else {
            fragment.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] results) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        // An empty result array, as when a request is interrupted, counts as denied; otherwise
        // every result must be granted.
        boolean granted = results.length > 0;
        for (int result : results) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onGranted();
        } else {
            listener.onDenied();
        }
    }

    public void onDestroy() {
        fragment = null;
        listener = null;
    }

}
