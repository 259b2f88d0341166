package expo.modules.triprecorder

import java.util.UUID

/**
 * The recorder's rules: how the live trip changes on an event, and what to do about it.
 */
object TripRules {
    /** Gives the trip's new state and at most one action; a finished trip's new state is null. */
    fun apply(trip: ActiveTrip?, config: RecorderConfig, event: TripEvent): Pair<ActiveTrip?, TripAction?> {
        val at = event.at
        fun start(vehicleId: String?, trigger: TripTrigger, carAddress: String? = null, unverified: Boolean = false) =
            ActiveTrip(UUID.randomUUID().toString(), vehicleId, trigger, at, carAddress, unverified = unverified)
                .let { it to TripAction.Start(it) }

        if (trip == null) return when {
            event is TripEvent.ManualStart -> start(event.vehicleId, TripTrigger.MANUAL)
            event is TripEvent.CarConnected ->
                start(event.vehicleId, TripTrigger.BLUETOOTH, event.address, unverified = !event.verified)
            event is TripEvent.ActivityEnter && config.activityEnabled -> start(event.vehicleId, TripTrigger.ACTIVITY)
            else -> null to null
        }
        fun finish(endedAt: Long, reason: FinishReason) = null to TripAction.Finish(trip, endedAt, reason)
        val activity = trip.trigger == TripTrigger.ACTIVITY
        val next = when (event) {
            is TripEvent.ManualStop -> return finish(at, FinishReason.MANUAL)
            is TripEvent.Tick -> return tick(trip, config, at)?.let { finish(it.first, it.second) } ?: (trip to null)
            is TripEvent.CarConnected -> if (event.address.equals(trip.carAddress, true)) trip.copy(disconnectedAt = null) else trip
            is TripEvent.CarDisconnected -> if (event.address.equals(trip.carAddress, true)) trip.copy(disconnectedAt = at) else trip
            is TripEvent.ActivityEnter -> if (activity) trip.copy(activityExitAt = null) else trip
            is TripEvent.ActivityExit -> if (activity) trip.copy(activityExitAt = at) else trip
            is TripEvent.Location -> trip.copy(anchorAt = at)
            is TripEvent.ManualStart -> trip
        }
        return next to null
    }

    /** The end time and reason when the live trip is over at [now], or null. */
    private fun tick(trip: ActiveTrip, config: RecorderConfig, now: Long): Pair<Long, FinishReason>? {
        val grace = config.stopGraceS * 1000L
        val idle = with(config.idleStop) {
            when (trip.trigger) {
                TripTrigger.ACTIVITY -> activityMs
                TripTrigger.BLUETOOTH -> if (trip.unverified) bluetoothUnverifiedMs else bluetoothMs
                TripTrigger.MANUAL -> manualMs
            }
        }
        val anchor = trip.anchorAt ?: trip.startedAt
        return when {
            trip.disconnectedAt != null && now - trip.disconnectedAt >= grace -> trip.disconnectedAt to FinishReason.DISCONNECTED
            trip.activityExitAt != null && now - trip.activityExitAt >= grace -> trip.activityExitAt to FinishReason.ACTIVITY_EXIT
            now - trip.startedAt >= config.maxDurationH * 3_600_000L -> now to FinishReason.MAX_DURATION
            now - anchor >= idle -> anchor to FinishReason.IDLE
            else -> null
        }
    }
}
