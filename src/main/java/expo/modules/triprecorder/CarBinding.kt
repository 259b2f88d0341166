package expo.modules.triprecorder

/** A car bound by its Bluetooth address; [associationId] is set when the companion chooser confirmed it. */
data class CarBinding(val address: String, val vehicleId: String, val associationId: Int?)
