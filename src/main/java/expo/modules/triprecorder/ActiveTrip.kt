package expo.modules.triprecorder

/** The live trip as journaled in [RecorderPrefs]; times are epoch milliseconds. */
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
