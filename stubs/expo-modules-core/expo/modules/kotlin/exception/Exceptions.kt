// Stand-in for expo-modules-core's exceptions: the one that TripRecorderModule throws.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
