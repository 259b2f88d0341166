/*
 * Inputs modelled as one sealed type: car link changes, activity enter and exit, manual start and
 * stop, ticks and location fixes, each timestamped by at.
 */
package expo.modules.triprecorder

sealed interface TripEvent {
    val at: Long

    /**
     * verified defaults to true, so a connection counts as verified unless the caller passes
     * false.
     */
    data class CarConnected(val address: String, val vehicleId: String, override val at: Long, val verified: Boolean = true) : TripEvent
    data class CarDisconnected(val address: String, override val at: Long) : TripEvent
    data class ActivityEnter(val vehicleId: String?, override val at: Long) : TripEvent
    data class ActivityExit(override val at: Long) : TripEvent
    data class ManualStart(val vehicleId: String, override val at: Long) : TripEvent
    data class ManualStop(override val at: Long) : TripEvent
    data class Tick(override val at: Long) : TripEvent
    data class Location(val lat: Double, val lng: Double, override val at: Long) : TripEvent
}
