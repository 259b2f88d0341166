package expo.modules.triprecorder

import android.Manifest
import android.bluetooth.*
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.*
import expo.modules.triprecorder.example.Host
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Trips recorded through the module and the receiver, as Android and the host call them. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
  private val host = Host().apply { configure() }
  private val receiver = TripRecorderReceiver()

  /** Three fixes about 330 m apart, half a minute each. */
  private fun drive() = repeat(3) {
    host.fix(55.75 + it * 0.003, 37.6)
    host.pass(30)
  }

  private fun finished() = host.call("finishedTrips") as List<Map<*, *>>

  private fun car(action: String) = receiver.onReceive(
    host.app,
    Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")),
  )

  private fun vehicle(transition: Int) = receiver.onReceive(
    host.app,
    Intent().also {
      val event = ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, transition, SystemClock.elapsedRealtimeNanos())
      SafeParcelableSerializer.serializeToIntentExtra(
        ActivityTransitionResult(listOf(event)), it, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
      )
    },
  )

  @Test
  fun manualTripIsHandedOverWithItsPointsUntilAcknowledged() {
    host.call("start", "car-1")
    host.startService()
    drive()
    host.call("stop")
    val trip = finished().single()
    assertEquals(3, (trip["points"] as List<*>).size)
    assertEquals(listOf(mapOf("id" to trip["id"])), host.expo.events.filter { it.first == "onTripFinished" }.map { it.second })
    host.call("acknowledge", listOf(trip["id"]))
    assertEquals(emptyList<Any>(), finished())
  }

  @Test
  fun bluetoothTripEndsWhenTheCarStaysDisconnected() {
    car(BluetoothDevice.ACTION_ACL_CONNECTED)
    host.startService()
    drive()
    car(BluetoothDevice.ACTION_ACL_DISCONNECTED)
    val disconnectedAt = TripRecorderService.instance!!.activeTrip!!.disconnectedAt!!.toDouble()
    host.pass(150)
    val trip = finished().single()
    assertEquals("BLUETOOTH", trip["trigger"])
    assertEquals(disconnectedAt, trip["endedAt"])
  }

  @Test
  fun activityTripEndsWhenTheDriverLeaves() {
    vehicle(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
    host.startService()
    drive()
    vehicle(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
    host.pass(150)
    assertEquals("ACTIVITY", finished().single()["trigger"])
  }

  @Test
  fun journaledTripWithoutServiceIsResumedOrClosed() {
    host.call("start", "car-1")
    host.startService()
    drive()
    val id = RecorderPrefs(host.app).trip!!.id
    val lastPointAt = RecorderPrefs(host.app).lastPointAt!!.toDouble()
    TripRecorderService.instance!!.onDestroy()

    host.call("status")
    assertEquals("expo.modules.triprecorder.TICK", shadowOf(host.app).peekNextStartedService().action)
    host.startService()
    assertEquals(id, TripRecorderService.instance!!.activeTrip!!.id)

    TripRecorderService.instance!!.onDestroy()
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    host.call("stop")
    assertEquals(lastPointAt, finished().single()["endedAt"])
  }
}
