package expo.modules.triprecorder

/**
 * Process-wide holder for the listener that receives live recorder status and finished trip ids.
 * When no listener is set, [listener] is null.
 */
object TripEvents {
    interface Listener {
        fun onStatus(status: Map<String, Any?>)
        fun onFinished(id: String)
    }

    /**
     * Volatile so a listener set on one thread is seen by reads on other threads.
     */
    @Volatile
    var listener: Listener? = null
}
