/*
 * Stores install history, usage counts and user options in one private SharedPreferences file, and
 * uses them to decide when to show prompts. update() records the first-run version and time once,
 * and refreshes the current version and time on every call. increasePdfCounter and
 * writeNotificationTime log activity as it happens. isNeedToShowNotification and
 * isNeedToShowInAppDialog combine these counts and whole-day spans against fixed thresholds. The
 * other members are typed getters and setters over single keys, each write going through the local
 * edit extension.
 */
package com.veltedor.cameraui.core

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.veltedor.cameraui.R
import io.github.g00fy2.versioncompare.Version

/**
 * The constructor is private, so callers obtain instances through with().
 */
class SettingsController private constructor(
    val context: Context,
) {
    companion object {
        private const val PREFS = "photo2pdf_prefs"
        private const val KEY_FIRST_VERSION = "key_first_version"
        private const val KEY_FIRST_TIME = "key_first_time"
        private const val KEY_CURRENT_VERSION = "key_current_version"
        private const val KEY_CURRENT_TIME = "key_current_time"
        private const val KEY_PDF_COUNTER = "key_pdf_counter"
        private const val KEY_PDF_LAST_TIME = "key_pdf_last_time"
        private const val KEY_DONT_SHOW_NOTIFICATION = "key_dont_show_notification"
        private const val KEY_NOTIFICATION_SHOW_TIME = "key_notification_show_time"
        private const val KEY_SAVE_TO_PATH = "key_save_to_path"
        private const val KEY_AUTO_SAVE = "key_auto_save"
        private const val KEY_SAVED_CAMERA_SIZE = "key_saved_camera_size"
        private const val KEY_IN_APP_DIALOG_WAS_APPEARED = "key_in_app_dialog_was_appeared"
        private const val KEY_GOOGLE_PLAY_VISITED = "key_google_play_visited"
        private const val KEY_RATE2_DIALOG_APPEARED = "key_rate2_dialog_appeared"
        private const val KEY_EDIT_FILE_NAME_BEFORE = "key_edit_file_name_before"
        private const val KEY_OPTIMIZE_IMAGE_BEFORE_SAVING = "key_optimize_image_before_saving"
        private const val KEY_WAS_BOUGHT = "key_was_bought"
        private const val KEY_SAVED_FILE_NAME = "key_saved_file_name"
        private const val KEY_AUTO_SHARE = "key_auto_share"

        /**
         * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in Int; dividing Long spans by it
         * truncates to whole days.
         */
        private const val DAY_IN_MILLS = 1000 * 60 * 60 * 24

        /**
         * Builds a new controller, which reads prefs and package info on each call, then runs func
         * with it as receiver so calls such as update() can be chained inline; the default block
         * does nothing.
         */
        fun with(context: Context, func: SettingsController .() -> Unit = {}): SettingsController {
            return SettingsController(context).apply(func)
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The running package's versionName, read once per instance; init and writeCurrentVersion
     * store it, and currentVersion falls back to it.
     */
    private val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun firstVersion() = prefs.getString(KEY_FIRST_VERSION, null)
    fun firstTime() = prefs.getLong(KEY_FIRST_TIME, 0L)

    /**
     * Returns the running app version when update() has never stored one.
     */
    fun currentVersion() = prefs.getString(KEY_CURRENT_VERSION, null) ?: appVersion
    fun currentTime() = prefs.getLong(KEY_CURRENT_TIME, 0L)

    fun pdfCounter() = prefs.getLong(KEY_PDF_COUNTER, 0L)

    fun pdfLastTime() = prefs.getLong(KEY_PDF_LAST_TIME, 0L)

    fun dontShowNotification() = prefs.getBoolean(KEY_DONT_SHOW_NOTIFICATION, false)

    fun notificationTime() = prefs.getLong(KEY_NOTIFICATION_SHOW_TIME, 0L)

    /**
     * Writes the first version and time only when none is stored yet, so later calls leave the
     * install record unchanged.
     */
    private fun init() {
        if (firstVersion() == null) {
            prefs.edit {
                putString(KEY_FIRST_VERSION, appVersion)
                putLong(KEY_FIRST_TIME, System.currentTimeMillis())
            }
        }
    }

    private fun writeCurrentVersion() {
        prefs.edit {
            putString(KEY_CURRENT_VERSION, appVersion)
            putLong(KEY_CURRENT_TIME, System.currentTimeMillis())
        }
    }

    /**
     * Each call moves currentTime to now, so havePdfLastSession measures PDFs made after the
     * latest update() call.
     */
    fun update() {
        init()
        writeCurrentVersion()
    }

    /**
     * Reads the count, then stores count + 1 together with the current time in one editor, so
     * pdfLastTime moves with the counter.
     */
    fun increasePdfCounter() {
        val counter = pdfCounter()
        prefs.edit {
            putLong(KEY_PDF_COUNTER, counter + 1)
            putLong(KEY_PDF_LAST_TIME, System.currentTimeMillis())
        }
    }

    fun writeNotificationTime() {
        prefs.edit {
            putLong(KEY_NOTIFICATION_SHOW_TIME, System.currentTimeMillis())
        }
    }

    fun writeDontShowNotification() {
        prefs.edit {
            putBoolean(KEY_DONT_SHOW_NOTIFICATION, true)
        }
    }

    /**
     * Whole days since the first run, truncated: 36 hours is 129,600,000 / 86,400,000 = 1. If
     * update() never ran, firstTime is 0 and the span counts from the epoch.
     */
    private fun daysOfUsage(): Long {
        val diff = System.currentTimeMillis() - firstTime()
        return diff / DAY_IN_MILLS
    }

    /**
     * With no notification time recorded, notificationTime is 0, so the span is very large and the
     * three-day check passes.
     */
    private fun daysAfterNotification(): Long {
        val diff = System.currentTimeMillis() - notificationTime()
        return diff / DAY_IN_MILLS
    }

    /**
     * True only when the last PDF was made after the latest update() call.
     */
    private fun havePdfLastSession(): Boolean {
        return pdfLastTime() - currentTime() > 0
    }

    /**
     * Needs all six conditions: at least one full day of use, three or more PDFs, no opt-out,
     * three days since the last showing, a PDF since the latest update(), and the in-app dialog
     * not yet marked. For example, a pdfCounter of 3 passes and 2 fails.
     */
    fun isNeedToShowNotification(): Boolean {
        return daysOfUsage() >= 1 && pdfCounter() > 2 && !dontShowNotification() &&
                daysAfterNotification() >= 3 && havePdfLastSession() && !readInAppDialogWasAppeared()
    }

    /**
     * isGooglePlay == false holds only when false was stored. A missing key (null) or true falls
     * through to the combined check, which needs the first version to be absent or equal to the
     * current one, more than 5 days of use, more than 5 PDFs, and no rate2 dialog yet.
     */
    fun isNeedToShowInAppDialog(): Boolean {
        val isGooglePlay = isGooglePlayVisited()
        val firstVersion = firstVersion()
        val currentVersion = currentVersion()
        val updatedApp = (firstVersion() == null || (firstVersion == currentVersion))
        val usageDays = daysOfUsage() > 5
        val pdfCount = pdfCounter() > 5
        val previousDialog = !readRate2DialogAppeared()

        return isGooglePlay == false || (updatedApp && usageDays && pdfCount && previousDialog)
    }

    fun writeSelectedUri(path: String?) {
        prefs.edit {
            putString(KEY_SAVE_TO_PATH, path)
        }
    }

    /**
     * Returns the folder only when auto-save is on and rawSelectedUri still validates it.
     */
    fun selectedUriOrNullIfDisabled(): String? = if (autoSave()) rawSelectedUri() else null

    fun writeAutoSave(autoSave: Boolean) {
        prefs.edit {
            putBoolean(KEY_AUTO_SAVE, autoSave)
        }
    }

    fun autoSave(): Boolean = prefs.getBoolean(KEY_AUTO_SAVE, false)

    /**
     * Returns the stored tree URI string only while it resolves to an existing, writable
     * directory; otherwise it returns null and leaves the stored value in place.
     */
    fun rawSelectedUri(): String? {
        val uri = prefs.getString(KEY_SAVE_TO_PATH, null) ?: return null
        val docFile = DocumentFile.fromTreeUri(context, Uri.parse(uri)) ?: return null

        if (!docFile.exists() || !docFile.isDirectory || !docFile.canWrite()) {
            return null
        }

        return uri
    }

    /**
     * -1 means no size has been saved.
     */
    fun savedCameraSize(): Int {
        return prefs.getInt(KEY_SAVED_CAMERA_SIZE, -1)
    }

    fun saveCameraSize(size: Int) {
        prefs.edit {
            putInt(KEY_SAVED_CAMERA_SIZE, size)
        }
    }

    /**
     * True only when a first version is recorded and compares lower than
     * R.string.first_version_with_in_app; with no first version it is false.
     */
    fun oldUser() =
        context.getString(R.string.first_version_with_in_app).let { reference ->
            firstVersion()?.let { v -> Version(v).isLowerThan(reference) }
        } ?: false

    fun writeInAppDialogWasAppeared() {
        prefs.edit {
            putBoolean(KEY_IN_APP_DIALOG_WAS_APPEARED, true)
        }
    }

    fun readInAppDialogWasAppeared(): Boolean {
        return prefs.getBoolean(KEY_IN_APP_DIALOG_WAS_APPEARED, false)
    }

    /**
     * Tri-state: null when the key was never written, so callers can tell "unknown" apart from
     * false.
     */
    fun isGooglePlayVisited(): Boolean? {
        return if (prefs.contains(KEY_GOOGLE_PLAY_VISITED)) {
            prefs.getBoolean(KEY_GOOGLE_PLAY_VISITED, false)
        } else {
            null
        }
    }

    fun writeGooglePlayVisited(value: Boolean) {
        prefs.edit {
            putBoolean(KEY_GOOGLE_PLAY_VISITED, value)
        }
    }

    fun readRate2DialogAppeared(): Boolean {
        return prefs.getBoolean(KEY_RATE2_DIALOG_APPEARED, false)
    }

    fun writeRate2DialogAppeared() {
        prefs.edit {
            putBoolean(KEY_RATE2_DIALOG_APPEARED, true)
        }
    }

    fun writeEditFileNameBeforeSaving(save: Boolean) {
        prefs.edit {
            putBoolean(KEY_EDIT_FILE_NAME_BEFORE, save)
        }
    }

    fun editFilenameBeforeSaving(): Boolean {
        return prefs.getBoolean(KEY_EDIT_FILE_NAME_BEFORE, false)
    }

    fun optimizeImageBeforeSaving(): Boolean {
        return prefs.getBoolean(KEY_OPTIMIZE_IMAGE_BEFORE_SAVING, false)
    }

    fun writeOptimizeImageBeforeSaving(optimize: Boolean) {
        prefs.edit {
            putBoolean(KEY_OPTIMIZE_IMAGE_BEFORE_SAVING, optimize)
        }
    }

    /**
     * The "" default makes the value non-null when the key is missing, so the !! holds.
     */
    fun savedFileName(): String {
        return prefs.getString(KEY_SAVED_FILE_NAME, "")!!
    }

    fun saveFileName(fileName: String) {
        prefs.edit {
            putString(KEY_SAVED_FILE_NAME, fileName)
        }
    }

    fun wasBought(): Boolean {
        return prefs.getBoolean(KEY_WAS_BOUGHT, false)
    }

    fun writeWasBought() {
        prefs.edit {
            putBoolean(KEY_WAS_BOUGHT, true)
        }
    }

    /**
     * Defaults to true, unlike the other boolean options here, which default to false.
     */
    fun autoShare(): Boolean = prefs.getBoolean(KEY_AUTO_SHARE, true)

    fun writeAutoShare(autoShare: Boolean) {
        prefs.edit {
            putBoolean(KEY_AUTO_SHARE, autoShare)
        }
    }

    fun footerString(): String {
        return context.getString(R.string.document_footer_text)
    }
}
