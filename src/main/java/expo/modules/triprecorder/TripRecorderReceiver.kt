package expo.modules.triprecorder

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/** Hands a bound car's Bluetooth connection and the vehicle transitions to [TripRecorderService]. */
class TripRecorderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val prefs = RecorderPrefs(context)
    val config = prefs.config ?: return
    fun to(action: String) = TripRecorderService.intent(context, TripRecorderService.ACTION + action)
    val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
    val out = if (connected || intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
      @Suppress("DEPRECATION")
      val address = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address ?: return
      val binding = config.binding(address) ?: return
      if (!connected) to("CAR_DISCONNECTED").putExtra("address", address)
      else to("CAR_CONNECTED").putExtra("address", address).putExtra("vehicleId", binding.vehicleId)
        .putExtra("verified", binding.associationId != null)
    } else {
      val transition = ActivityTransitionResult.extractResult(intent)?.transitionEvents
        ?.lastOrNull { it.activityType == DetectedActivity.IN_VEHICLE } ?: return
      if (transition.transitionType != ActivityTransition.ACTIVITY_TRANSITION_ENTER) to("ACTIVITY_EXIT")
      else to("ACTIVITY_ENTER").putExtra("vehicleId", config.activityVehicleId)
    }
    if (TripRecorderService.isRunning()) return TripRecorderService.sendToRunning(context, out)
    // Without a service, only a start (it names a vehicle) or a journaled trip has anything to act on.
    val starts = out.hasExtra("vehicleId")
    if (!starts && prefs.trip == null) return
    val started = TripRecorderService.canLocate(context) &&
      try {
        ContextCompat.startForegroundService(context, out)
        true
      } catch (e: Exception) {
        // The system refused the foreground start.
        false
      }
    if (!started) TripRecorderService.prompt(context, config)
  }
}
