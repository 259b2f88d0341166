package expo.modules.triprecorder

/** A trip's metadata together with its recorded points. */
data class StoredTrip(val meta: TripMeta, val points: List<RawPoint>)
