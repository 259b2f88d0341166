/*
 * Either starts an active trip or finishes it with an end time and reason.
 */
package expo.modules.triprecorder

sealed interface TripAction {
    data class Start(val trip: ActiveTrip) : TripAction
    data class Finish(val trip: ActiveTrip, val endedAt: Long, val reason: FinishReason) : TripAction
}
