package expo.modules.triprecorder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import java.io.File

/**
 * Records the live trip as a foreground service of type location: its intents, fixes and a timer
 * become [TripEvent]s, and it acts on what [TripRules] decide.
 */
class TripRecorderService : Service(), LocationListener {
  var activeTrip: ActiveTrip? = null
    private set

  private val prefs by lazy { RecorderPrefs(this) }
  private val handler = Handler(Looper.getMainLooper())
  private val ticker = object : Runnable {
    override fun run() {
      handler.postDelayed(this, TICK_MS)
      handle(TripEvent.Tick(System.currentTimeMillis()), prefs.config ?: return)
    }
  }
  private val locations get() = getSystemService(LOCATION_SERVICE) as LocationManager

  override fun onBind(intent: Intent?) = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onDestroy() {
    if (activeTrip != null) stop()
    instance = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A journaled trip that this service does not hold yet is resumed first.
    val config = prefs.config
    if (activeTrip == null && config != null) prefs.trip?.let { record(it, config) }
    val at = System.currentTimeMillis()
    fun extra(name: String) = intent!!.getStringExtra(name)
    if (config != null) handle(
      when (intent?.action?.removePrefix(ACTION)) {
        "MANUAL_START" -> TripEvent.ManualStart(extra("vehicleId")!!, at)
        "STOP" -> TripEvent.ManualStop(at)
        "CAR_CONNECTED" -> TripEvent.CarConnected(extra("address")!!, extra("vehicleId")!!, at, intent.getBooleanExtra("verified", true))
        "CAR_DISCONNECTED" -> TripEvent.CarDisconnected(extra("address")!!, at)
        "ACTIVITY_ENTER" -> TripEvent.ActivityEnter(extra("vehicleId"), at)
        "ACTIVITY_EXIT" -> TripEvent.ActivityExit(at)
        else -> TripEvent.Tick(at)
      },
      config,
    )
    if (activeTrip == null) stopSelf()
    return START_STICKY
  }

  override fun onLocationChanged(location: Location) {
    val trip = activeTrip ?: return
    val t = System.currentTimeMillis()
    val config = prefs.config ?: return
    store(this, config).append(trip.id, RawPoint(location.latitude, location.longitude, location.accuracy.toDouble(), t))
    prefs.pointCount++
    prefs.lastPointAt = t
    handle(TripEvent.Location(location.latitude, location.longitude, t), config)
  }

  /** Stops recording and clears the journal without keeping the trip. */
  fun abandon() {
    stop()
    clearJournal(prefs)
    TripEvents.listener?.onStatus(statusOf(this))
  }

  private fun handle(event: TripEvent, config: RecorderConfig) {
    val (next, action) = TripRules.apply(activeTrip, config, event)
    when (action) {
      is TripAction.Start -> with(action.trip) {
        clearJournal(prefs)
        prefs.trip = this
        store(this@TripRecorderService, config).begin(TripMeta(id, vehicleId, trigger, startedAt, null))
        record(this, config)
      }
      is TripAction.Finish -> {
        stop()
        return finish(this, action.trip, action.endedAt)
      }
      null -> {
        if (next == activeTrip) return
        activeTrip = next
        prefs.saveTrip(next, sync = event !is TripEvent.Location)
      }
    }
    TripEvents.listener?.onStatus(statusOf(this))
  }

  private fun record(trip: ActiveTrip, config: RecorderConfig) {
    activeTrip = trip
    val stop = PendingIntent.getService(this, 0, intent(this, ACTION + "STOP"), PendingIntent.FLAG_IMMUTABLE)
    startForeground(
      NOTIFICATION_RECORDING,
      notification(this, CHANNEL_RECORDING, config.texts.recordingTitle, config.texts.recordingText)
        .setSubText(trip.vehicleId?.let(config.vehicleNames::get))
        .setOngoing(true)
        .addAction(0, config.texts.stopAction, stop)
        .build(),
    )
    // Fixes come with a distance filter, so they stop while the car stands.
    locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10f, this, Looper.getMainLooper())
    handler.postDelayed(ticker, TICK_MS)
  }

  private fun stop() {
    activeTrip = null
    handler.removeCallbacks(ticker)
    locations.removeUpdates(this)
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  companion object {
    const val ACTION = "expo.modules.triprecorder."
    private const val CHANNEL_RECORDING = "trip_recording"
    private const val CHANNEL_FINISHED = "trip_finished"
    private const val NOTIFICATION_RECORDING = 1
    private const val TICK_MS = 30_000L

    /** The live service, or null. */
    @Volatile
    var instance: TripRecorderService? = null
      private set

    fun isRunning() = instance != null

    fun intent(context: Context, action: String): Intent = Intent(context, TripRecorderService::class.java).setAction(action)

    /** Hands [intent] to the running service, or starts the service with it. */
    fun sendToRunning(context: Context, intent: Intent) {
      instance?.onStartCommand(intent, 0, 0) ?: ContextCompat.startForegroundService(context, intent)
    }

    fun statusOf(context: Context): Map<String, Any?> {
      val prefs = RecorderPrefs(context)
      val trip = prefs.trip
      return mapOf(
        "recording" to (instance?.activeTrip != null),
        "tripId" to trip?.id,
        "vehicleId" to trip?.vehicleId,
        "trigger" to trip?.trigger?.name,
        "startedAt" to trip?.startedAt?.toDouble(),
        "pointCount" to prefs.pointCount,
        "lastPointAt" to prefs.lastPointAt?.toDouble(),
      )
    }

    /** Fine location, and from API 29 background location, are granted. */
    fun canLocate(context: Context) = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
      (Build.VERSION.SDK_INT < 29 || hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION))

    fun hasPermission(context: Context, permission: String) =
      ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun storeRoot(context: Context) = File(context.filesDir, "trips")

    fun ensureChannels(context: Context, config: RecorderConfig) {
      if (Build.VERSION.SDK_INT < 26) return
      notifications(context).createNotificationChannels(
        listOf(
          NotificationChannel(CHANNEL_RECORDING, config.texts.channelRecording, NotificationManager.IMPORTANCE_LOW),
          NotificationChannel(CHANNEL_FINISHED, config.texts.channelFinished, NotificationManager.IMPORTANCE_DEFAULT),
        ),
      )
    }

    /** Activity-transition updates for entering and leaving a vehicle, to [TripRecorderReceiver]. */
    fun registerActivity(context: Context) {
      val transitions = listOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER, ActivityTransition.ACTIVITY_TRANSITION_EXIT).map {
        ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(it).build()
      }
      ActivityRecognition.getClient(context).requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), activityIntent(context))
    }

    fun unregisterActivity(context: Context) {
      ActivityRecognition.getClient(context).removeActivityTransitionUpdates(activityIntent(context))
    }

    /** A journaled trip with no service behind it ends at its last fix, or else at its start. */
    fun closeOrphan(context: Context) {
      val prefs = RecorderPrefs(context)
      val trip = prefs.trip ?: return
      finish(context, trip, prefs.lastPointAt ?: trip.startedAt)
    }

    fun cancelNotifications(context: Context) = notifications(context).cancelAll()

    /** Asks the user to finish the setup, when a trip should start but cannot. */
    fun prompt(context: Context, config: RecorderConfig) =
      show(context, 3, config.texts.promptTitle, config.texts.promptText, config.setupLink)

    private fun finish(context: Context, trip: ActiveTrip, endedAt: Long) {
      val prefs = RecorderPrefs(context)
      val config = prefs.config
      val kept = config != null && store(context, config).finish(trip.id, endedAt, config)
      clearJournal(prefs)
      if (kept) {
        show(context, 2, config.texts.finishedTitle, config.texts.finishedText, config.tripsLink)
        TripEvents.listener?.onFinished(trip.id)
      }
      TripEvents.listener?.onStatus(statusOf(context))
    }

    private fun clearJournal(prefs: RecorderPrefs) {
      prefs.trip = null
      prefs.pointCount = 0
      prefs.lastPointAt = null
    }

    /** The configured user's trips. */
    fun store(context: Context, config: RecorderConfig) =
      TripStore(storeRoot(context), config.userId, AesGcmCipher(TripStoreKey::getOrCreate))

    // Mutable, so that Play services can add the transitions.
    private fun activityIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
      context, 0, Intent(context, TripRecorderReceiver::class.java).setAction(ACTION + "ACTIVITY"),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    private fun notifications(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A notification with the app's icon; with a [link], a tap opens it. */
    private fun notification(context: Context, channel: String, title: String, text: String, link: String? = null) =
      NotificationCompat.Builder(context, channel).setSmallIcon(context.applicationInfo.icon).setContentTitle(title).setContentText(text)
        .apply {
          if (link != null) {
            val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)).setAutoCancel(true)
          }
        }

    private fun show(context: Context, id: Int, title: String, text: String, link: String) =
      notifications(context).notify(id, notification(context, CHANNEL_FINISHED, title, text, link).build())
  }
}
