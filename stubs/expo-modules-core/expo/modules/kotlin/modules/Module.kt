// Stand-in for expo-modules-core, the Expo host that loads this module: its module DSL with only the
// members that TripRecorderModule calls. Functions run on the calling thread.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = run { appContext.events += name to body }
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class AsyncFunction(val call: (List<Any?>, Promise) -> Unit) {
  /**
   * The queue is ignored and the body runs on the caller's thread, whereas expo-modules-core
   * dispatches a function set to Queues.MAIN onto the main thread.
   */
  fun runOnQueue(queue: Queues) = this
}

class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, AsyncFunction>()
  var onCreate: () -> Unit = {}
  var onDestroy: () -> Unit = {}
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  fun Name(name: String) = run { this.name = name }

  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) = run { onCreate = body }

  fun OnDestroy(body: () -> Unit) = run { onDestroy = body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) = run { onActivityResult = body }

  /** A function's Unit result reaches JS as null. */
  fun AsyncFunction(name: String, body: () -> Any?) = add(name) { _, p -> p.resolve(body().takeUnless { it == Unit }) }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name) { args, p -> p.resolve(body(args[0] as P0).takeUnless { it == Unit }) }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) =
    add(name) { args, p -> body(args[0] as P0, p) }

  fun add(name: String, call: (List<Any?>, Promise) -> Unit) = AsyncFunction(call).also { functions[name] = it }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
