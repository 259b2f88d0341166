package expo.modules.triprecorder

/** How long a trip may go without a fix, by trigger, in milliseconds. */
data class IdleStop(val activityMs: Long, val bluetoothUnverifiedMs: Long, val bluetoothMs: Long, val manualMs: Long)
