/*
 * Abstract base activity that sets up the window, portrait orientation, a notification channel,
 * back handling and FCM token storage in onCreate, then hands control to the subclass through
 * havanaEcomOnCreate. While the activity is started, it listens for connectivity broadcasts and,
 * when appConfig.isOffline() is false, opens the subclass's getNotConnectionIntent once the
 * network is lost. Location and camera permissions are requested on every start. Subclasses supply
 * the two abstract methods, and appConfig and preferences must be injected before onStart and
 * before the token callback runs.
 */
package it.galvotec.havanaecom.destination.mgw

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import it.galvotec.havanaecom.model.sp.setNotificationToken
import it.galvotec.havanaecom.model.system.config.AppConfig

import javax.inject.Inject

abstract class MGWActivity : ComponentActivity() {
    companion object {
        const val CHANNEL_ID: String = "1"
        const val EXTRA_URL: String = "url"
    }

    @Inject
    protected lateinit var appConfig: AppConfig

    @Inject
    protected lateinit var preferences: SharedPreferences

    /**
     * Registered in a field initializer so that registration happens before the activity reaches
     * STARTED, which the Activity Result API requires for the launch in onStart.
     */
    private
    val requestPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Not handled
        }

    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!appConfig.isOffline()) {
                // The noConnectivity extra is true only when the network has been lost, so
                // defaulting to false keeps reconnect broadcasts from opening the screen.
                if (intent.getBooleanExtra("noConnectivity", false)) {
                    val startIntent: Intent = getNotConnectionIntent()
                    context.startActivity(startIntent)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with FLAG_LAYOUT_NO_LIMITS below, this lets content draw behind the system
        // bars, so subclasses must handle insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        notificationToken()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager: NotificationManager? = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as? NotificationManager
            if (manager != null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        getString(it.galvotec.havanaecom.designsystem.R.string.default_notification_channel_id),
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
        }
        // An enabled callback with an empty body consumes every back press, so the default
        // behaviour of finishing the activity never runs.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() { // Not handled
                }
            })
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // Called last so subclass setup finds the channel, window flags and back callback already
        // in place.
        havanaEcomOnCreate(savedInstanceState)
    }

    abstract fun havanaEcomOnCreate(savedInstanceState: Bundle?)

    abstract fun getNotConnectionIntent(): Intent

    override fun onStart() {
        super.onStart()
        // Paired with unregisterReceiver in onStop, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(
            broadcastReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )

        // This runs on every onStart, so the request repeats each time the activity returns to the
        // foreground.
        requestPermissionLauncher.launch(
            arrayOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA
            )
        )
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    private fun notificationToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(OnCompleteListener<String?> { task: Task<String?> ->
                if (!task.isSuccessful()) {
                    Log.w(
                        "HavanaEcomActivity",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return@OnCompleteListener
                }
                // The token is saved only on success, and each completed fetch overwrites the
                // stored value.
                setNotificationToken(preferences, task.getResult() as String)
            })
    }
}
