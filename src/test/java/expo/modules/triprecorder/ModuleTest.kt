package expo.modules.triprecorder

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.companion.CompanionDeviceManager
import android.content.Intent
import expo.modules.triprecorder.example.Host
import expo.modules.triprecorder.example.jsValue
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore

/** The module's jobs that need no recording, through the stand-in host. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val host = Host()
  private val app = host.app
  private val root = TripRecorderService.storeRoot(app)
  private val notifications = app.getSystemService(NotificationManager::class.java)!!

  private fun config(userId: String) = JSONObject(File("example/config.json").readText()).put("userId", userId)

  @Test
  fun configureStoresConfigCreatesChannelsAndDropsOtherUsersTrips() {
    host.configure()
    assertEquals(listOf("Finished trips", "Trip recording"), notifications.notificationChannels.map { it.name.toString() }.sorted())
    File(root, "user-1").mkdirs()
    host.configure(config("user 2"))
    assertEquals("user_2", RecorderPrefs(app).config!!.userId)
    assertFalse(File(root, "user-1").exists())

    val rejected = host.expo.call("configure", jsValue(config("user-3").apply { remove("stopGraceS") }))
    assertNotNull(rejected.error)
    assertEquals("user_2", RecorderPrefs(app).config!!.userId)
  }

  @Test
  fun bondedDevicesNeedBluetoothConnect() {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val car = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(car).setName("Car")
    shadowOf(adapter).setBondedDevices(setOf(car))
    assertEquals(listOf(mapOf("address" to "00:11:22:33:44:55", "name" to "Car")), host.call("bondedDevices"))
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    assertEquals(emptyList<Any>(), host.call("bondedDevices"))
  }

  @Test
  fun associateResolvesTheChosenIdAndDisassociateRemovesLegacyIds() {
    val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    host.expo.currentActivity = activity
    host.expo.call("associate", "not an address").run { assertTrue(settled && value == null) }

    val pending = host.expo.call("associate", "00:11:22:33:44:55")
    assertFalse(pending.settled)
    val manager = activity.getSystemService(CompanionDeviceManager::class.java)!!
    shadowOf(manager).addAssociation("00:11:22:33:44:55")
    val association = manager.myAssociations.single()
    host.expo.activityResult(activity, 29719, Activity.RESULT_OK, Intent().putExtra(CompanionDeviceManager.EXTRA_ASSOCIATION, association))
    assertEquals(association.id, pending.value)

    val legacy = RecorderPrefs(app).addLegacyAssociation("00:11:22:33:44:55")
    host.call("disassociate", legacy)
    assertNull(RecorderPrefs(app).legacyAddress(legacy))
    assertTrue(manager.myAssociations.isEmpty())
  }

  @Test
  fun resetLeavesNoConfigTripsKeyOrNotifications() {
    host.configure()
    host.call("start", "car-1")
    host.startService()
    TripRecorderService.prompt(app, RecorderPrefs(app).config!!)
    host.call("reset")
    assertNull(TripRecorderService.instance!!.activeTrip)
    assertNull(RecorderPrefs(app).configJson)
    assertNull(RecorderPrefs(app).trip)
    assertFalse(root.exists())
    assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().hasMoreElements())
    assertEquals(0, notifications.activeNotifications.size)
  }
}
