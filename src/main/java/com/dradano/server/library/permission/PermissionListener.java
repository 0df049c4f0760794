/*
 * Receives the answer to a permission request, as granted or denied.
 */
package com.dradano.server.library.permission;

public interface PermissionListener {

    void onGranted();

    void onDenied();

}
