package expo.modules.triprecorder

/**
 * The live trip as journaled in [RecorderPrefs]; times are epoch milliseconds. [disconnectedAt] and
 * [activityExitAt] mark an end that waits out the grace period; idle time counts from [anchorAt].
 */
data class ActiveTrip(
    val id: String,
    val vehicleId: String?,
    val trigger: TripTrigger,
    val startedAt: Long,
    val carAddress: String? = null,
    val disconnectedAt: Long? = null,
    val unverified: Boolean = false,
    val activityExitAt: Long? = null,
    val anchorAt: Long? = null,
)
