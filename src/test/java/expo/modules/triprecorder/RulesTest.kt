/*
 * Tests TripRules.apply against the thresholds in example/config.json, and tests TripStore's
 * handling of short trips, all under Robolectric. Each rules test builds an ActiveTrip anchored at
 * time 0 and feeds it events through the on helper. In the pair that comes back, the first element
 * is the updated trip and the second is the action, or null while the trip goes on. The store test
 * installs the in-memory key store before the cipher asks for its key.
 */
package expo.modules.triprecorder

import expo.modules.triprecorder.TripEvent.Tick
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreStub
import java.io.File

/** The rules a trip ends by, and the store's, with example/config.json. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  private val config = RecorderConfig.fromJson(JSONObject(File("example/config.json").readText()))
  private val car = "00:11:22:33:44:55"

  private fun trip(trigger: TripTrigger, unverified: Boolean = false) =
    ActiveTrip("t", "car-1", trigger, 0, car, unverified = unverified)

  private fun ActiveTrip.on(event: TripEvent) = TripRules.apply(this, config, event)

  @Test
  fun carReconnectingWithinGraceKeepsTheTrip() {
    // The address is lower-cased, yet the disconnect is still recorded at 1_000, so the car is
    // matched without regard to case.
    val away = trip(TripTrigger.BLUETOOTH).on(TripEvent.CarDisconnected(car.lowercase(), 1_000)).first!!
    val back = away.on(TripEvent.CarConnected(car, "car-1", 60_000)).first!!
    assertEquals(1_000L, away.disconnectedAt)
    // The car reconnected at 60_000, so no Finish comes even 200_000 ms after the disconnect.
    assertNull(back.on(Tick(200_000)).second)
  }

  @Test
  fun idleTimeDependsOnTheTriggerAndCountsFromTheLastFix() {
    listOf(
      trip(TripTrigger.ACTIVITY) to 600_000L,
      trip(TripTrigger.BLUETOOTH, unverified = true) to 900_000L,
      trip(TripTrigger.BLUETOOTH) to 1_800_000L,
      trip(TripTrigger.MANUAL) to 3_600_000L,
    ).forEach { (trip, idle) ->
      assertNull(trip.on(Tick(idle - 1)).second)
      // The limit is inclusive: an ACTIVITY trip anchored at 0 ends at Tick(600_000) but not at
      // Tick(599_999).
      assertEquals(TripAction.Finish(trip, 0, FinishReason.IDLE), trip.on(Tick(idle)).second)
    }
    val moved = trip(TripTrigger.MANUAL).on(TripEvent.Location(55.0, 37.0, 1_000_000)).first!!
    // The fix at 1_000_000 moves the anchor, so the MANUAL hour ends at 1_000_000 + 3_600_000 =
    // 4_600_000, and Finish carries the fix's time, not the tick's.
    assertEquals(TripAction.Finish(moved, 1_000_000, FinishReason.IDLE), moved.on(Tick(4_600_000)).second)
  }

  @Test
  fun maxDurationEndsATripThatKeepsMoving() {
    val end = 12 * 3_600_000L
    // With the anchor one ms before the 12-hour mark, idle cannot fire, so only the duration cap
    // can end the trip at Tick(end).
    val moving = trip(TripTrigger.MANUAL).copy(anchorAt = end - 1)
    assertEquals(TripAction.Finish(moving, end, FinishReason.MAX_DURATION), moving.on(Tick(end)).second)
  }

  @Test
  fun storeEncryptsPointsAndDiscardsShortTrips() {
    AndroidKeyStoreStub.install()
    val root = RuntimeEnvironment.getApplication().filesDir
    val store = TripStore(root, "u", AesGcmCipher(TripStoreKey::getOrCreate))
    // 111 m in two minutes is under minDistanceM; 1.1 km in half a minute is under minDurationS.
    for ((id, lat, end) in listOf(Triple("near", 55.7512345, 120_000L), Triple("brief", 55.76, 30_000L))) {
      store.begin(TripMeta(id, null, TripTrigger.MANUAL, 0, null))
      store.append(id, RawPoint(55.7502345, 37.6, 5.0, 1_000))
      store.append(id, RawPoint(lat, 37.6, 5.0, 2_000))
      // No file may hold the first latitude as plain text, so appended points must reach disk
      // encrypted.
      assertFalse(root.walk().any { it.isFile && "55.7502345" in it.readText() })
      assertFalse(store.finish(id, end, config))
    }
    // finish returned false for both trips, and nothing is left on disk.
    assertEquals(emptyList<String>(), root.walk().filter { it.isFile }.map { it.name }.toList())
  }
}
