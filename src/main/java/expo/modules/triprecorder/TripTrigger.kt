package expo.modules.triprecorder

/** What started a trip. */
enum class TripTrigger { BLUETOOTH, ACTIVITY, MANUAL }
