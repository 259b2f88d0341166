package expo.modules.triprecorder

/** Why a trip ended. */
enum class FinishReason { MANUAL, DISCONNECTED, ACTIVITY_EXIT, MAX_DURATION, IDLE }
