package expo.modules.triprecorder

/** A stored trip's metadata; [endedAt] is null while the trip is live. */
data class TripMeta(val id: String, val vehicleId: String?, val trigger: TripTrigger, val startedAt: Long, val endedAt: Long?)
