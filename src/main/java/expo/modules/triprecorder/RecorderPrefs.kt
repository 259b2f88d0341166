/*
 * Keeps the recorder's persistent state in one private SharedPreferences file: raw config JSON,
 * the live trip as JSON, a point counter, the last point time and a map from negative ids to
 * classic Bluetooth addresses. Every getter reads and parses storage again, so nothing is cached
 * between calls. Corrupt config or trip data reads as null, and a corrupt legacy map reads as
 * empty. Config, legacy changes and clear() use commit(), the counters use apply(), and the trip
 * uses whichever write saveTrip is asked for.
 */
package expo.modules.triprecorder

import android.content.Context
import org.json.JSONObject

/**
 * Персистентное состояние триппера: конфиг записи, живой
 * `ActiveTrip`, его счётчики и legacy-ассоциации классического BT.
 */
class RecorderPrefs(context: Context) {
  /**
   * applicationContext keeps this object from holding on to an Activity.
   */
  private val prefs = context.applicationContext
    .getSharedPreferences(NAME, Context.MODE_PRIVATE)

  /** Сохранённый конфиг (JSON) или null. */
  var configJson: String?
    get() = prefs.getString(KEY_CONFIG, null)
    set(value) {
      // Setting null removes the key, so the config getter then returns null.
      prefs.edit().putString(KEY_CONFIG, value).commit()
    }

  /** Распарсенный конфиг или null, если JSON сломан/отсутствует. */
  val config: RecorderConfig?
    get() = configJson?.let {
      // The JSON is parsed again on each access, so repeated reads each pay for a full parse.
      try {
        RecorderConfig.fromJson(JSONObject(it))
      } catch (_: Exception) {
        // A missing field and a malformed string both end here, so callers cannot tell them apart
        // from an absent config.
        null
      }
    }

  /** Живая поездка или null. */
  var trip: ActiveTrip?
    get() = prefs.getString(KEY_TRIP, null)?.let(::tripFromJson)
    set(value) = saveTrip(value, sync = true)

  /** То же, что сеттер; `sync = true` — `commit()`, иначе `apply()`. */
  fun saveTrip(value: ActiveTrip?, sync: Boolean) {
    val editor = prefs.edit()
    // Clearing the trip removes the key, so the getter sees null instead of a parse failure.
    if (value == null) editor.remove(KEY_TRIP) else editor.putString(KEY_TRIP, tripToJson(value))
    if (sync) editor.commit() else editor.apply()
  }

  /** Число записанных точек живой поездки. */
  var pointCount: Int
    get() = prefs.getInt(KEY_POINT_COUNT, 0)
    set(value) {
      // apply() writes in the background; the new value is visible to getters at once, but a
      // process death right after may lose it.
      prefs.edit().putInt(KEY_POINT_COUNT, value).apply()
    }

  /** Время последней записанной точки или null. */
  var lastPointAt: Long?
    get() = prefs.getLong(KEY_LAST_POINT_AT, -1L).takeIf { it >= 0 }
    set(value) {
      // A null value removes the key, so the getter falls back to the -1 default and returns null.
      prefs.edit().run {
        if (value == null) remove(KEY_LAST_POINT_AT) else putLong(KEY_LAST_POINT_AT, value)
        apply()
      }
    }

  /**
   * Добавляет BT-классическую связку и отдаёт её id (отрицательный).
   * Идемпотентно по адресу: повторное добавление возвращает существующий id.
   */
  fun addLegacyAssociation(address: String): Int {
    // Existing ids are found by a linear scan that ignores letter case, so "AA:BB" and "aa:bb"
    // share one id.
    val map = legacyAssociations()
    map.keys().asSequence()
      .firstOrNull { map.getString(it).equals(address, true) }
      ?.let { return it.toInt() }
    // With a stored sequence of 0 the new id is -1 and the sequence becomes 1; the next new
    // address gets -2.
    val next = -(prefs.getInt(KEY_LEGACY_SEQ, 0) + 1)
    map.put(next.toString(), address)
    // Sequence and map go in one commit, so they cannot drift apart.
    prefs.edit().putInt(KEY_LEGACY_SEQ, -next).putString(KEY_LEGACY, map.toString()).commit()
    return next
  }

  /**
   * Returns null for an id that is not in the map.
   */
  fun legacyAddress(id: Int): String? = legacyAssociations().optString(id.toString()).takeIf { it.isNotEmpty() }

  /**
   * Removal leaves the sequence untouched, so a freed id is not handed out again.
   */
  fun removeLegacyAssociation(id: Int) {
    val map = legacyAssociations()
    map.remove(id.toString())
    prefs.edit().putString(KEY_LEGACY, map.toString()).commit()
  }

  /** Все MAC-адреса классического BT. */
  fun legacyAddresses(): List<String> {
    val map = legacyAssociations()
    return map.keys().asSequence().map { map.getString(it) }.toList()
  }

  /** Сброс всего: конфиг, поездка, счётчики, legacy. */
  fun clear() {
    // This also wipes the legacy sequence, so ids restart at -1 afterwards.
    prefs.edit().clear().commit()
  }

  /**
   * A corrupt stored map is treated as empty, and the next add or remove overwrites it.
   */
  private fun legacyAssociations(): JSONObject =
    try {
      JSONObject(prefs.getString(KEY_LEGACY, null) ?: "{}")
    } catch (_: Exception) {
      JSONObject()
    }

  // region JSON ↔ ActiveTrip (nullable-поля через NULL, не отсутствие ключа)

  private fun tripToJson(t: ActiveTrip): String =
    JSONObject()
      .put("id", t.id)
      .put("vehicleId", t.vehicleId ?: JSONObject.NULL)
      .put("trigger", t.trigger.name)
      .put("startedAt", t.startedAt)
      .put("carAddress", t.carAddress ?: JSONObject.NULL)
      .put("disconnectedAt", t.disconnectedAt ?: JSONObject.NULL)
      .put("unverified", t.unverified)
      .put("activityExitAt", t.activityExitAt ?: JSONObject.NULL)
      .put("anchorAt", t.anchorAt ?: JSONObject.NULL)
      .toString()

  /**
   * An unknown trigger name makes valueOf throw IllegalArgumentException, which the catch turns
   * into null.
   */
  private fun tripFromJson(raw: String): ActiveTrip? =
    try {
      val j = JSONObject(raw)
      ActiveTrip(
        id = j.getString("id"),
        vehicleId = j.strOrNull("vehicleId"),
        trigger = TripTrigger.valueOf(j.getString("trigger")),
        startedAt = j.getLong("startedAt"),
        carAddress = j.strOrNull("carAddress"),
        disconnectedAt = j.longOrNull("disconnectedAt"),
        unverified = j.optBoolean("unverified", false),
        activityExitAt = j.longOrNull("activityExitAt"),
        anchorAt = j.longOrNull("anchorAt"),
      )
    } catch (_: Exception) {
      null
    }

  /**
   * isNull also covers a missing key, so a record without the key parses as null.
   */
  private fun JSONObject.strOrNull(key: String): String? =
    if (isNull(key)) null else getString(key)

  private fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else getLong(key)

  // endregion

  private companion object {
    // Changing this file name or any key below orphans data that is already stored.
    const val NAME = "serviska_trip_recorder"
    const val KEY_CONFIG = "config"
    const val KEY_TRIP = "trip"
    const val KEY_POINT_COUNT = "pointCount"
    const val KEY_LAST_POINT_AT = "lastPointAt"
    const val KEY_LEGACY = "legacyAssociations"
    const val KEY_LEGACY_SEQ = "legacySeq"
  }
}
