/*
 * Turns a JSON object into an immutable recording configuration and looks up car bindings by
 * address. The configuration holds car bindings, activity settings, timing thresholds, idle-stop
 * timeouts, notification texts, vehicle names and two links. fromJson reads the nested "texts",
 * "activity", "links" and "idleStopS" objects and the "bindings" array with org.json getters, so a
 * missing required key throws JSONException instead of falling back to a default. The binding
 * lookup ignores letter case and returns the first match, so duplicate addresses resolve to the
 * earliest entry in the array.
 */
package expo.modules.triprecorder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Конфигурация записи, разбираемая из JSON.
 */
data class RecorderConfig(
    val userId: String,
    val bindings: List<CarBinding>,
    val activityEnabled: Boolean,
    val activityVehicleId: String?,
    val stopGraceS: Long,
    val maxDurationH: Long,
    val idleStop: IdleStop,
    val minDistanceM: Double,
    val minDurationS: Long,
    val texts: RecorderTexts,
    /** `vehicleId` → название авто. */
    val vehicleNames: Map<String, String>,
    /** Ссылки: журнал поездок и первичная настройка. */
    val tripsLink: String,
    val setupLink: String,
) {
    /** Привязанная машина по MAC-адресу или null. */
    fun binding(address: String): CarBinding? =
        bindings.firstOrNull { it.address.equals(address, true) }

    /**
     * Holds the only parser shown; callers such as RecorderPrefs catch its exceptions themselves.
     */
    companion object {
        /**
         * All required sections are fetched first, so a missing section fails before any binding
         * or text is built.
         */
        fun fromJson(json: JSONObject): RecorderConfig {
            val texts = json.getJSONObject("texts")
            val activity = json.getJSONObject("activity")
            val links = json.getJSONObject("links")
            val idle = json.getJSONObject("idleStopS")
            // vehicleNames is the only optional top-level section; without it the map is empty
            // rather than an error.
            val names = json.optJSONObject("vehicleNames") ?: JSONObject()
            val bindingsJson: JSONArray = json.getJSONArray("bindings")
            // userId is passed through TripStore.safeId before it is stored, so the field holds
            // that result rather than the raw JSON string.
            return RecorderConfig(
                userId = TripStore.safeId(json.getString("userId")),
                bindings = List(bindingsJson.length()) {
                    // Bindings keep array order, which decides which entry binding() returns when
                    // addresses repeat.
                    val b = bindingsJson.getJSONObject(it)
                    // isNull is true both for JSON null and for an absent key, so
                    // {"address":"A","vehicleId":"v"} yields associationId = null.
                    CarBinding(
                        address = b.getString("address"),
                        vehicleId = b.getString("vehicleId"),
                        associationId = if (b.isNull("associationId")) null else b.getInt("associationId"),
                    )
                },
                activityEnabled = activity.getBoolean("enabled"),
                activityVehicleId = if (activity.isNull("vehicleId")) null
                else activity.getString("vehicleId"),
                stopGraceS = json.getLong("stopGraceS"),
                maxDurationH = json.getLong("maxDurationH"),
                // секунды из JSON → миллисекунды
                idleStop = IdleStop(
                    activityMs = idle.getLong("activity") * 1000L,
                    bluetoothUnverifiedMs = idle.getLong("bluetoothUnverified") * 1000L,
                    bluetoothMs = idle.getLong("bluetooth") * 1000L,
                    manualMs = idle.getLong("manual") * 1000L,
                ),
                minDistanceM = json.getDouble("minDistanceM"),
                minDurationS = json.getLong("minDurationS"),
                texts = RecorderTexts(
                    channelRecording = texts.getString("channelRecording"),
                    channelFinished = texts.getString("channelFinished"),
                    recordingTitle = texts.getString("recordingTitle"),
                    recordingText = texts.getString("recordingText"),
                    stopAction = texts.getString("stopAction"),
                    finishedTitle = texts.getString("finishedTitle"),
                    finishedText = texts.getString("finishedText"),
                    promptTitle = texts.getString("promptTitle"),
                    promptText = texts.getString("promptText"),
                ),
                vehicleNames = names.keys().asSequence().associateWith { names.getString(it) },
                tripsLink = links.getString("trips"),
                setupLink = links.getString("setup"),
            )
        }
    }
}
