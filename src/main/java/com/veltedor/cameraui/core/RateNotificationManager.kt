/*
 * Shows a rate-the-app notification, either right away or after a three-minute WorkManager delay,
 * and logs its display and dismissal to Firebase Analytics. Construction creates the
 * high-importance channel and registers a broadcast receiver for the notification's delete intent,
 * so a swipe is logged only by an instance that already exists. The delayed path runs
 * RateNotificationTask, which fetches the app's shared manager and calls showNotification.
 */
package com.veltedor.cameraui.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.core.app.NotificationCompat
import com.veltedor.cameraui.App
import com.veltedor.cameraui.NewCameraActivity
import com.veltedor.cameraui.R
import com.veltedor.cameraui.ex.logEvent
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.concurrent.TimeUnit

class RateNotificationManager(
        private val context: Context
) {

    private val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Prefixing the package name makes the broadcast action unique to this app, and the same
     * string is used for both the receiver's filter and the delete intent.
     */
    private val cancelAction: String = context.packageName + CANCEL_ACTION
    private val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(context)
    }

    /**
     * Receives the delete intent's broadcast when the user swipes the notification away.
     */
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            logCancelEvent()
        }
    }

    private fun logCancelEvent(){
        firebaseAnalytics.logEvent("rate_ntf_swipe")
    }

    init {
        createNotificationChannel()
        // From Android 13 the receiver is registered as not exported, so only broadcasts from this
        // app, like the delete intent, reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(cancelReceiver, IntentFilter(cancelAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(cancelReceiver, IntentFilter(cancelAction))
        }
    }

    private fun createNotificationChannel() {
        // NotificationChannel needs API 26, so this returns when Compatibility.hasO() is false.
        if (!Compatibility.hasO()) {
            return
        }
        val name = context.getString(R.string.call_channel_name)
        val description = context.getString(R.string.call_channel_description)
        val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
        channel.description = description
        // A null sound makes the channel silent despite its high importance.
        channel.setSound(null, null)

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        notificationManager.createNotificationChannel(channel)
    }

    fun showNotification() {
        SettingsController.with(context).writeNotificationTime()

        // Distinct request codes 100 to 103 keep these pending intents from being matched to one
        // another by the system.
        val dialogPendingIntent = PendingIntent.getActivity(context, 100,
                NewCameraActivity.commonDialogIntent(context), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val positivePendingIntent = PendingIntent.getActivity(context, 101,
                NewCameraActivity.positiveDialogIntent(context), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val negativePendingIntent = PendingIntent.getActivity(context, 102,
                NewCameraActivity.negativeDialogIntent(context), PendingIntent.FLAG_IMMUTABLE)

        // Fires when the notification is dismissed and reaches cancelReceiver, which logs
        // rate_ntf_swipe.
        val cancelIntent = PendingIntent.getBroadcast(context, 103,
                Intent(cancelAction), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.rate_dialog__page_1__question))
                .setOngoing(false) // Can be cancelled
                .setAutoCancel(true)
                .setContentIntent(dialogPendingIntent)
                .addAction(-1, context.getString(R.string.rate_dialog__page_1__answer_happy),
                        positivePendingIntent)
                .addAction(-1, context.getString(R.string.rate_dialog__page_1__answer_unhappy),
                        negativePendingIntent)
                .setDeleteIntent(cancelIntent)
                .build()

        firebaseAnalytics.logEvent("rate_ntf_show")
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun showNotificationDelayed() {
        // Nothing is scheduled when settings say the notification is not needed.
        if (!SettingsController.with(context).isNeedToShowNotification()) {
            return
        }

        val constraintsBuilder = Constraints.Builder()
        // Lets the work run while the device is in use; the guard limits the call to API 23 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraintsBuilder.setRequiresDeviceIdle(false)
        }
        val constraints = constraintsBuilder.build()

        val delayedWork = OneTimeWorkRequest
                .Builder(RateNotificationTask::class.java)
                .setConstraints(constraints)
                .setInitialDelay(3, TimeUnit.MINUTES)
                .build()

        WorkManager.getInstance(context).enqueue(delayedWork)
    }

    fun cancelAll() {
        // Cancels every WorkManager request of the app, not only the pending rate notification.
        WorkManager.getInstance(context).cancelAllWork()
    }

    fun cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    companion object {
        /**
         * A fixed ID means a new notification replaces the previous one and cancelNotification can
         * remove it.
         */
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "photo2pdf_notification_channel_"
        private const val CANCEL_ACTION = ".RateNotificationManager.CANCEL_ACTION"
    }

    
    class RateNotificationTask(context: Context, params: WorkerParameters)
        : Worker(context, params) {
        /**
         * Runs after the three-minute delay, uses the App's shared manager rather than building a
         * new one, and always reports success.
         */
        override fun doWork(): Result {
            App.app(applicationContext).rateManager().showNotification()
            return Result.success()
        }
    }
}
