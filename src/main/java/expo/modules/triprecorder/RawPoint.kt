package expo.modules.triprecorder

/** One location fix; [t] is epoch milliseconds. */
data class RawPoint(val lat: Double, val lng: Double, val accuracyM: Double, val t: Long)
