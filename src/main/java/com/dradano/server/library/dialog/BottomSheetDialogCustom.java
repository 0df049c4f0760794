/*
 * Bottom-sheet dialog with a fixed height computed once in the constructor, used both as the
 * default content layout height and as the sheet's peek height. Content is attached through one
 * setContentView path, which also wires the sheet behavior, the outside-touch cover and the close
 * button. After that, setCancelable updates the close button, the cover's click handling and the
 * sheet's hideable state together.
 */
package com.dradano.server.library.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.dradano.server.library.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheetDialogCustom extends BottomSheetDialog {

    /**
     * This is 70% of the screen height, but never less than the bottom_sheet_height dimension.
     */
    private final int height;

    private BottomSheetBehavior<View> behavior = null;

    /**
     * Mirrors the last setCancelable value so the outside-touch listener can check it.
     */
    private boolean cancelable = true;

    public BottomSheetDialogCustom(@NonNull Context context) {
        this(context, 0);
    }

    /**
     * The context must be an Activity, because the display metrics are read through an Activity
     * cast. On a 2000 px tall screen the height is max(1400, minimum); on a 600 px screen with a
     * 500 px minimum it is 500.
     */
    public BottomSheetDialogCustom(@NonNull Context context, int theme) {
        super(context, theme);
        DisplayMetrics metrics = new DisplayMetrics();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightOfScreen = (int) (metrics.heightPixels * 0.7f);
        int heightMinimum = context.getResources().getDimensionPixelSize(R.dimen.bottom_sheet_height);
        height = Math.max(heightOfScreen, heightMinimum);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, null, false));
    }

    @Override
    public void setContentView(final View view) {
        setContentView(view, null);
    }

    /**
     * Null params are replaced by full width and the computed height. The behavior and cover
     * lookups need the sheet container, so they run only when a view is given. setCancelable(true)
     * is then applied again so the close button in the new content is shown and wired.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(
                view,
                params == null
                        ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                        : params
        );

        if (view != null) {
            view.setFitsSystemWindows(true);
            behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet));
            //noinspection ConstantConditions
            behavior.setPeekHeight(height);
            setupCover(findViewById(R.id.touch_outside));
            setCancelable(true);
        }
    }

    private void setupCover(View cover) {
        cover.setFocusable(false);
        // Cancels only while cancelable and showing, so a dialog made non-cancelable ignores taps
        // outside.
        cover.setOnClickListener(view -> {
            if (cancelable && isShowing()) {
                cancel();
            }
        });
    }

    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
        // The close button and the behavior exist only after content is set; before that, only the
        // flag and the superclass state change.
        View close = findViewById(R.id.dialog_button_close);
        if (close != null) {
            close.setVisibility(cancelable ? View.VISIBLE : View.GONE);
            close.setOnClickListener(v -> dismiss());
        }
        if (behavior != null) {
            behavior.setHideable(cancelable);
        }
    }
}
