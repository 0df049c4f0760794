/*
 * Overlay that shows a message with an optional progress bar and close button, either until it is
 * hidden or for a set duration with a live countdown. Every show and hide advances
 * currentMessageId under the lock. Timed messages remember their id, and their countdown updates
 * and final hide act only while that id is still current, so a newer message or an explicit hide
 * outdates older timers. The timed path builds the view on the main thread, polls on a new thread,
 * and returns to the main thread for each countdown update.
 */
package com.dradano.server.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradano.server.library.R;
import com.dradano.server.library.service.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MessageView extends FrameLayout {

    private TextView viewText = null;
    private TextView viewTimer = null;
    private Button viewButton = null;
    private ProgressBar viewProgress = null;

    private final Object lock = new Object();
    private long currentMessageId = 0;
    private boolean cancelTimer = false;

    public MessageView(Context context) {
        super(context);
        initialize(context);
    }

    public MessageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initialize(context);
    }

    public MessageView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        inflate(context, R.layout.view_message, this);

        setBackgroundColor(Color.WHITE);

        viewText = findViewById(R.id.text);
        viewTimer = findViewById(R.id.timer);
        viewButton = findViewById(R.id.button);
        viewProgress = findViewById(R.id.progress);

        // The view starts hidden until a show call.
        setVisibility(View.GONE);
    }

    public void show(CharSequence text, boolean progress) {
        show(text, progress, null);
    }

    public void show(CharSequence text, boolean progress, Integer color) {
        show(text, progress, false, color);
    }

    public void show(CharSequence text, boolean progress, boolean button, Integer color) {
        // hide advances the message id first, which outdates any running timed message, so its
        // timer stops and it will not hide this message later.
        hide();

        setVisibility(View.VISIBLE);
        viewText.setText(text);
        viewText.setMovementMethod(LinkMovementMethod.getInstance());
        viewText.setTextColor(color == null ? Color.BLACK : color);
        viewTimer.setVisibility(View.GONE);
        viewButton.setVisibility(button ? View.VISIBLE : View.GONE);
        viewProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
        // In untimed mode the button closes the message. setTimerText later replaces this listener
        // with one that cancels the timer.
        viewButton.setOnClickListener((View v) -> hide());
    }

    public Completable show(final CharSequence text, long duration) {

        // The end time is fixed when show is called, not at subscription, so a late subscription
        // shortens the visible countdown.
        final long endTime = System.currentTimeMillis() + duration;

        Single<Long> single = Single.<Long>create(emitter -> {

            long messageId;
            synchronized (lock) {
                show(text, false);
                // show has already advanced the id through hide; this extra increment gives the
                // timed message its own id. cancelTimer is reset because all messages share one
                // flag.
                messageId = currentMessageId + 1;
                currentMessageId = messageId;
                cancelTimer = false;
            }

            // Shows the first countdown value at once, before the first tick arrives from the
            // polling thread.
            setTimerText(endTime, messageId);

            emitter.onSuccess(messageId);

        }).subscribeOn(AndroidSchedulers.mainThread());

        // The timer polls on its own thread. Each tick returns to the main thread to update the
        // text, and completion hides the view unless a newer message has replaced this one.
        return single.flatMapObservable((Long messageId) -> timer(endTime, messageId)
            .observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> hide(messageId)))
            .map((Long messageId) -> {
                // Runs on the main thread after observeOn and does nothing once the message is
                // outdated.
                setTimerText(endTime, messageId);
                return messageId;
            })
            .flatMapCompletable(ignore -> Completable.complete());
    }

    /**
     * The countdown shows remaining seconds rounded up and clamped at 0: 2300 ms left shows 3, and
     * an overrun shows 0.
     */
    private void setTimerText(long endTime, long messageId) {
        synchronized (lock) {

            if (currentMessageId != messageId) {
                return;
            }

            viewTimer.setVisibility(View.VISIBLE);
            viewTimer.setText(getContext().getString(
                    R.string.message_will_close_in_x_seconds,
                    Utils.format(Math.max(0, (long) Math.ceil((endTime - System.currentTimeMillis()) / 1000f)))
            ));
            // In timed mode the button only sets cancelTimer. The polling loop then ends, and its
            // completion hides the message.
            viewButton.setOnClickListener(v -> {
                synchronized (lock) {
                    cancelTimer = true;
                }
            });
            viewButton.setVisibility(View.VISIBLE);
        }
    }

    private Observable<Long> timer(long endTime, long messageId) {

        return Observable.<Long>create(emitter -> {

            // Polls every 100 ms and stops when the message is outdated, cancelled or past
            // endTime, then completes without an error.
            while (true) {
                synchronized (lock) {
                    if (currentMessageId != messageId || cancelTimer) {
                        break;
                    }
                }
                if (System.currentTimeMillis() >= endTime) {
                    break;
                }
                emitter.onNext(messageId);
                try {
                    // An interruption only shortens one sleep; the loop keeps running until one of
                    // its exit conditions holds.
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
            emitter.onComplete();

        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Hides only if no newer message has been shown or hidden since this one started.
     */
    private void hide(long messageId) {
        synchronized (lock) {
            if (currentMessageId != messageId) {
                return;
            }
        }
        hide();
    }

    public void hide() {
        synchronized (lock) {
            // Incrementing rather than resetting makes every earlier message id stale at once.
            currentMessageId++;
        }
        setVisibility(View.GONE);
    }
}
