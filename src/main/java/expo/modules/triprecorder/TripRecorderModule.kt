package expo.modules.triprecorder

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.content.ContextCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

/**
 * The Expo surface of the native trip recorder. Calls delegate to
 * [TripRecorderService] and `RecorderPrefs`.
 */
class TripRecorderModule : Module() {
  private companion object {
    /**
     * This request code is how `OnActivityResult` picks out the chooser's result from unrelated
     * activity results.
     */
    const val REQUEST_ASSOCIATE = 29719
  }

  /** The CDM chooser's resolver, held while the picker is on screen. */
  private var pendingAssociation: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("TripRecorder")

    Events("onStatusChange", "onTripFinished")

    OnCreate {
      TripEvents.listener = object : TripEvents.Listener {
        override fun onStatus(status: Map<String, Any?>) = sendEvent("onStatusChange", status)

        override fun onFinished(id: String) = sendEvent("onTripFinished", mapOf("id" to id))
      }
    }

    OnDestroy {
      TripEvents.listener = null
      // A chooser still open when the module goes away would otherwise leave its JS caller waiting
      // forever, so it resolves with null.
      pendingAssociation?.resolve(null)
      pendingAssociation = null
    }

    // Heals a trip left behind by a service that is no longer running, then reports the
    // current status.
    AsyncFunction("status") {
      recover()
      TripRecorderService.statusOf(context)
    }.runOnQueue(Queues.MAIN)

    // Returns whether the start was handed to the service.
    AsyncFunction("start") { vehicleId: String ->
      val prefs = RecorderPrefs(context)
      if (prefs.config == null) return@AsyncFunction false

      if (!TripRecorderService.canLocate(context)) return@AsyncFunction false

      // A running or journaled trip is still recoverable. Never strand it silently.
      recover()

      // This runs after `recover()`, so a journaled trip that was just restarted or closed is seen
      // in its new state; any trip still live or journaled blocks a second start.
      if (TripRecorderService.instance?.activeTrip != null || prefs.trip != null) return@AsyncFunction false

      try {
        // The system may still refuse the foreground start.
        ContextCompat.startForegroundService(
          context,
          TripRecorderService.intent(context, "expo.modules.triprecorder.MANUAL_START")
            .putExtra("vehicleId", vehicleId),
        )
        // True only means the intent was handed to the system, not that recording has begun.
        true
      } catch (e: Exception) {
        false
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") {
      if (TripRecorderService.isRunning()) {
        TripRecorderService.sendToRunning(context, TripRecorderService.intent(context, "expo.modules.triprecorder.STOP"))
      } else {
        // A journaled trip with no service behind it is real. Close it from what was captured.
        TripRecorderService.closeOrphan(context)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("finishedTrips") {
      val config = RecorderPrefs(context).config ?: return@AsyncFunction emptyList<Map<String, Any>>()
      store(config).finished().map { trip ->
        // Only points within the trip's own time span are reported.
        val endedAt = trip.meta.endedAt ?: trip.meta.startedAt
        val points = trip.points
          .filter { it.t in trip.meta.startedAt..endedAt }
          .map { mapOf("lat" to it.lat, "lng" to it.lng, "accuracyM" to it.accuracyM, "t" to it.t.toDouble()) }
        mapOf(
          "id" to trip.meta.id,
          "vehicleId" to trip.meta.vehicleId,
          "trigger" to trip.meta.trigger.name,
          "startedAt" to trip.meta.startedAt.toDouble(),
          "endedAt" to endedAt.toDouble(),
          "points" to points,
        )
      }
    }

    // Marks trips as delivered; a no-op while no user is configured.
    AsyncFunction("acknowledge") { ids: List<String> ->
      RecorderPrefs(context).config?.let { store(it).acknowledge(ids) }
    }

    AsyncFunction("configure") { json: Map<String, Any?> ->
      val configObject = JSONObject(json)
      val config = RecorderConfig.fromJson(configObject)
      val prefs = RecorderPrefs(context)
      val previous = prefs.config
      // A different user takes over tracking: anything live belongs to whoever was
      // there before, so it ends where it stands instead of being reattributed.
      if (previous != null && previous.userId != config.userId) {
        // The live trip is abandoned and the journal cleared together, so a later `recover()`
        // cannot restart or close the old user's trip under the new config.
        TripRecorderService.instance?.abandon()
        prefs.trip = null
      }

      // The new config is stored before the other users' directories are deleted.
      prefs.configJson = configObject.toString()

      // Trips stored for any other user are deleted.
      TripRecorderService.storeRoot(context)
        .listFiles()
        ?.filter { it.isDirectory && it.name != config.userId }
        ?.forEach { it.deleteRecursively() }

      TripRecorderService.ensureChannels(context, config)
      // Activity recognition follows the config's opt-in.
      if (config.activityEnabled) TripRecorderService.registerActivity(context)
      else TripRecorderService.unregisterActivity(context)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("bondedDevices") {
      // From API 31, reading bonded devices needs BLUETOOTH_CONNECT; without it the result is
      // empty rather than an error.
      if (Build.VERSION.SDK_INT >= 31 &&
        !TripRecorderService.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)) return@AsyncFunction emptyList<Map<String, String?>>()
      val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        ?: return@AsyncFunction emptyList<Map<String, String?>>()
      try {
        adapter.bondedDevices.orEmpty().map { mapOf("address" to it.address, "name" to it.name) }
      } catch (e: SecurityException) {
        emptyList()
      }
    }

    // Returns the CDM association id for the later disassociate, or null (cancelled,
    // unavailable, or below API 26 where associations are unsupported).
    AsyncFunction("associate") { address: String, promise: Promise ->
      val activity = appContext.currentActivity
      // These early exits resolve directly and leave any chooser that is already pending
      // untouched.
      if (Build.VERSION.SDK_INT < 26 || activity == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
        promise.resolve(null)
        return@AsyncFunction
      }
      val manager = activity.getSystemService(CompanionDeviceManager::class.java)
        ?: run { promise.resolve(null); return@AsyncFunction }
      // One chooser on screen at a time; superseding a dangling request resolves it
      // rather than leaking it.
      pendingAssociation?.resolve(null)
      pendingAssociation = promise
      val request = AssociationRequest.Builder()
        .addDeviceFilter(BluetoothDeviceFilter.Builder().setAddress(address).build())
        .setSingleDevice(true)
        .build()
      val callback = object : CompanionDeviceManager.Callback() {
        @Deprecated("Deprecated in Java")
        override fun onDeviceFound(chooserLauncher: IntentSender) = launchChooser(activity, chooserLauncher)

        override fun onFailure(error: CharSequence?) = settleAssociation(null)
      }
      try {
        if (Build.VERSION.SDK_INT >= 33) {
          manager.associate(request, ContextCompat.getMainExecutor(activity), callback)
        } else {
          // The handler-based overload is deprecated from API 33 in favor of the
          // executor overload above.
          @Suppress("DEPRECATION")
          manager.associate(request, callback, Handler(Looper.getMainLooper()))
        }
      } catch (e: Exception) {
        // The request never started; the promise must not dangle.
        settleAssociation(null)
      }
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
      if (payload.requestCode != REQUEST_ASSOCIATE) return@OnActivityResult
      // Any result other than OK, including cancellation, resolves the caller with null.
      if (payload.resultCode != Activity.RESULT_OK) return@OnActivityResult settleAssociation(null)
      val associationId = if (Build.VERSION.SDK_INT >= 33) {
        payload.data?.getParcelableExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo::class.java)?.id
      } else {
        // API 26-32 offer no association id, so the device address is stored and a
        // synthetic id is handed out instead; `disassociate` routes negative values to
        // `removeLegacyAssociation`.
        @Suppress("DEPRECATION")
        payload.data?.getParcelableExtra<BluetoothDevice>(CompanionDeviceManager.EXTRA_DEVICE)?.address?.let {
          RecorderPrefs(context).addLegacyAssociation(it)
        }
      }
      settleAssociation(associationId)
    }

    AsyncFunction("disassociate") { associationId: Int ->
      if (Build.VERSION.SDK_INT < 26) return@AsyncFunction
      val manager = context.getSystemService(CompanionDeviceManager::class.java) ?: return@AsyncFunction
      val prefs = RecorderPrefs(context)
      try {
        // Negative ids are the synthetic ones handed out on API 26-32.
        if (associationId < 0) {
          prefs.legacyAddress(associationId)?.let { @Suppress("DEPRECATION") manager.disassociate(it) }
          // The legacy record is dropped even when no address was stored for the id.
          prefs.removeLegacyAssociation(associationId)
        } else if (Build.VERSION.SDK_INT >= 33) {
          manager.disassociate(associationId)
        }
      } catch (_: Exception) {
        // Already gone; the end state is what was asked for.
      }
    }

    AsyncFunction("reset") {
      // The live trip is abandoned before its storage is deleted beneath it.
      TripRecorderService.instance?.abandon()
      TripRecorderService.unregisterActivity(context)
      disassociateAll(context)
      TripRecorderService.storeRoot(context).deleteRecursively()
      RecorderPrefs(context).clear()
      // The key is deleted after the files it encrypted, so nothing still readable is left behind.
      TripStoreKey.delete()
      TripRecorderService.cancelNotifications(context)
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Every call that needs a context fails with ReactContextLost once the React context is gone.
   */
  private val context get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun store(config: RecorderConfig) = TripRecorderService.store(context, config)

  /**
   * Heals a persisted trip when no service is alive to tick it.
   *
   * Restarts the service with a TICK intent when the trip can still be recorded;
   * otherwise the trip is closed as an orphan.
   */
  private fun recover() {
    val prefs = RecorderPrefs(context)
    // Nothing to heal while a service is alive or when no trip is journaled.
    if (TripRecorderService.isRunning() || prefs.trip == null) return

    // Without a config or location access, a restarted service could not record, so the trip goes
    // straight to being closed.
    val recoverable = prefs.config != null && TripRecorderService.canLocate(context)
    if (recoverable) {
      try {
        ContextCompat.startForegroundService(
          context,
          TripRecorderService.intent(context, "expo.modules.triprecorder.TICK"),
        )
        return
      } catch (e: Exception) {
        // Resurrection refused. A record whose resumption cannot begin is an orphan now
        // and resolves as one.
      }
    }
    TripRecorderService.closeOrphan(context)
  }

  /**
   * Opens the companion-device chooser; its result arrives through `OnActivityResult`.
   */
  internal fun launchChooser(activity: Activity, intentSender: IntentSender) {
    try {
      @Suppress("DEPRECATION")
      activity.startIntentSenderForResult(intentSender, REQUEST_ASSOCIATE, null, 0, 0, 0)
    } catch (e: Exception) {
      settleAssociation(null)
    }
  }

  internal fun settleAssociation(id: Int?) {
    // The pending promise is cleared before it is resolved. A second settle from a late callback,
    // for example `onFailure` after the chooser result, finds nothing and returns, so each promise
    // resolves at most once.
    val promise = pendingAssociation ?: return
    pendingAssociation = null
    promise.resolve(id)
  }

  /**
   * `reset()` erases the record of what was associated, so the CDM side of each
   * association is cleared here first or it survives storage deletion.
   */
  private fun disassociateAll(ctx: Context) {
    if (Build.VERSION.SDK_INT < 26) return
    val manager = ctx.getSystemService(CompanionDeviceManager::class.java) ?: return
    try {
      if (Build.VERSION.SDK_INT >= 33) {
        manager.myAssociations.forEach { manager.disassociate(it.id) }
      } else {
        @Suppress("DEPRECATION")
        manager.associations.forEach { manager.disassociate(it) }
      }
    } catch (_: Exception) {
      // Best effort: the record itself is gone either way.
    }
  }
}
