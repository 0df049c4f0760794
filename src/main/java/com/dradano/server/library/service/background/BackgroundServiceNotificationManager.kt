/*
 * Keeps one ongoing, low-importance foreground notification for the background service and lets
 * callers replace or remove it. The service registers itself through onCreate. After that, show
 * makes sure the channel exists, rebuilds the notification, posts it and moves the service to the
 * foreground, while hide cancels it and leaves the foreground state. Both paths change the cached
 * notification inside the same lock, so they run one at a time.
 */
package com.dradano.server.library.service.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.dradano.server.library.R
import com.dradano.server.library.activity.main.MainActivity
import com.dradano.server.library.application.LibraryApplication
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackgroundServiceNotificationManager @Inject constructor(
    private val context: LibraryApplication
) {

    companion object {
        /**
         * notify, startForeground and cancel all use this one id, so each show replaces the
         * earlier notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL = "server"
    }

    private var notification: Notification? = null
    /**
     * Stays null until onCreate is called. While it is null, show only posts the notification and
     * hide only cancels it, with no foreground change.
     */
    private var service: BackgroundService? = null
    private val lock: Any = Any()

    fun onCreate(
        service: BackgroundService
    ) {
        this.service = service
    }

    fun show(title: CharSequence) {
        show(title, title)
    }

    fun show(title: CharSequence, titlePublic: CharSequence) {
        // This runs on every call, outside the lock. Creating a channel whose id already exists
        // does not reset its importance or any settings the user changed.
        createNotificationChannel()
        synchronized(lock) {
            // An existing notification is first torn down through hide, which takes the same lock
            // again. This works because JVM monitors are reentrant.
            if (notification != null) {
                hide()
            }
            if (notification == null) {
                // Private visibility keeps the full title off a secure lock screen, where the
                // public version built from titlePublic appears instead. Tapping the notification
                // opens MainActivity the way the launcher would.
                notification = setupNotificationBuilder(title)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPublicVersion(setupNotificationBuilder(titlePublic).build())
                    .setContentIntent(
                        PendingIntent.getActivity(
                            context,
                            0,
                            Intent(context, MainActivity::class.java).apply {
                                action = Intent.ACTION_MAIN
                                addCategory(Intent.CATEGORY_LAUNCHER)
                            },
                            // From Android 12 a PendingIntent must say whether it is mutable.
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    .build()
            }
            // Skipped without error when the system service cannot be obtained.
            getManager()?.notify(NOTIFICATION_ID, notification as Notification)
            service?.startForeground(NOTIFICATION_ID, notification as Notification)
        }
    }

    private fun getManager(): NotificationManager? {
        return ContextCompat.getSystemService(
            context, NotificationManager::class.java
        )
    }

    fun hide() {
        synchronized(lock) {
            getManager()?.cancel(NOTIFICATION_ID)
            // Passing true also removes the notification tied to the foreground state.
            service?.stopForeground(true)
            notification = null
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8 (API 26). Older versions rely on the builder's own
        // settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getManager()?.let {
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    context.getString(R.string.title),
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setDescription(context.getString(R.string.notification_channel_description))
                channel.setShowBadge(false)
                channel.setBypassDnd(false)
                channel.enableLights(false)
                channel.enableVibration(false)
                it.createNotificationChannel(channel)
            }
        }
    }

    private fun setupNotificationBuilder(title: CharSequence): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL).apply {
            setSmallIcon(R.drawable.ic_notification_small)
            // The content title is always the app title, and the passed text becomes the body
            // line.
            setContentTitle(context.getString(R.string.title))
                .setContentText(title)
            // Ongoing with no auto-cancel stops the user from swiping or tapping it away.
            // Only-alert-once keeps repeated notify calls with the same id silent.
            setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setDefaults(0)
            // The icon is rasterized again for every builder, which means twice per show.
            createIcon()?.let {
                setLargeIcon(it)
            }
        }
    }

    /**
     * Draws the vector resource into a square ARGB bitmap whose side is the large-icon dimension
     * in pixels. Returns null when the drawable cannot be inflated, and the notification then has
     * no large icon.
     */
    private fun createIcon(): Bitmap? {
        var result: Bitmap? = null
        VectorDrawableCompat.create(context.resources, R.drawable.ic_notification_large, null)?.let {
            val size = context.resources.getDimensionPixelSize(R.dimen.size_icon_notification_large)
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                it.setBounds(0, 0, width, height)
                it.draw(Canvas(this))
            }
        }
        return result
    }
}
