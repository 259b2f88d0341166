// Stand-in for expo-modules-core's queues; the stand-in host runs every function on the calling thread.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
