package expo.modules.triprecorder.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.*
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.AppContext
import expo.modules.triprecorder.TripRecorderService
import org.json.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStub
import java.io.File
import java.time.Duration

/** JSON as the JS values that Expo hands a module. */
fun jsValue(value: Any?): Any? = when (value) {
  is JSONObject -> value.keys().asSequence().associateWith { jsValue(value.get(it)) }
  is JSONArray -> List(value.length()) { jsValue(value.get(it)) }
  JSONObject.NULL -> null
  else -> value
}

/** The host's part: the app with the module that expo-module.config.json names, under Robolectric. */
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val expo = AppContext(app)

  init {
    // A new process: no service is left from an earlier run.
    TripRecorderService.instance?.onDestroy()
    AndroidKeyStoreStub.install()
    shadowOf(app).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.BLUETOOTH_CONNECT,
    )
    expo.load(JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0))
  }

  /** Calls a module function; a rejection throws. */
  fun call(name: String, vararg args: Any?): Any? = expo.call(name, *args).run { error?.let { throw it } ?: value }

  fun configure(config: JSONObject = JSONObject(File(System.getProperty("config", "example/config.json")).readText())) =
    call("configure", jsValue(config))

  /** Starts the service that the module or receiver asked for, as Android would. */
  fun startService() =
    Robolectric.buildService(TripRecorderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

  /** Delivers a fix now. */
  fun fix(lat: Double, lng: Double) {
    val fix = Location(LocationManager.GPS_PROVIDER)
    fix.latitude = lat
    fix.longitude = lng
    fix.accuracy = 5f
    fix.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    pass(0)
  }
}

/** A manual trip along example/route.csv (lat,lng,seconds since start); see the README. */
@RunWith(RobolectricTestRunner::class)
class TripRecorderExample {
  @Test
  fun run() {
    val host = Host()
    host.configure()
    println("start: " + host.call("start", "car-1"))
    host.startService()
    var clock = 0L
    File(System.getProperty("route", "example/route.csv")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val (lat, lng, seconds) = line.split(',')
      host.pass(seconds.toLong() - clock)
      clock = seconds.toLong()
      host.fix(lat.toDouble(), lng.toDouble())
    }
    host.call("stop")
    println("status: " + host.call("status"))
    val trips = host.call("finishedTrips") as List<*>
    println("finishedTrips: $trips")
    host.expo.events.forEach { println("event ${it.first}: ${it.second}") }
    host.call("acknowledge", trips.map { (it as Map<*, *>)["id"] })
  }
}
