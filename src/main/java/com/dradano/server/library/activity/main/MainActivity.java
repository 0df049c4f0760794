/*
 * Picks the content of the launcher screen: each time resetContentFragment runs, it checks
 * WRITE_EXTERNAL_STORAGE and puts either the main fragment or the permission request into
 * content_fragment.
 */
package com.dradano.server.library.activity.main;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dradano.server.library.R;
import com.dradano.server.library.application.LibraryApplication;

/**
 * The launcher screen: the main fragment, or the permission request while storage access is
 * missing.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Unique per package: for package x.y this gives "__SERVER_STATUS_x.y__".
     */
    public static String getIntentActionServerStatus(Context context) {
        return "__SERVER_STATUS_" + context.getPackageName() + "__";
    }

    public static String getIntentActionInstallPackage(Context context) {
        return "__INSTALL_PACKAGE_" + context.getPackageName() + "__";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryApplication.logStatus(this, "main::create");
        setContentView(R.layout.activity_main);
        // Only on the first creation; after recreation the fragment manager restores the previous
        // fragment.
        if (savedInstanceState == null) {
            resetContentFragment();
        }
    }

    /**
     * Replaces whatever fragment the container holds. commitAllowingStateLoss lets it run after
     * the state was saved, though such a change is then not restored.
     */
    public void resetContentFragment() {
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_fragment, granted ? new MainFragment() : new PermissionRequestFragment())
                .commitAllowingStateLoss();
    }

}
