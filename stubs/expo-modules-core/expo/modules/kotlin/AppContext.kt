// Stand-in for expo-modules-core's AppContext and Promise, and the host's side of the Expo runtime:
// it loads modules, calls their functions by name with JS-like values and collects their events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload

class Promise {
  var settled = false
  var value: Any? = null
  var error: Throwable? = null

  fun resolve(value: Any?) = run { settled = true; this.value = value }

  fun reject(error: Throwable) = run { settled = true; this.error = error }
}

class AppContext(var reactContext: Context?, var currentActivity: Activity? = null) {
  /** Events sent by the loaded modules, oldest first. */
  val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val modules = mutableListOf<ModuleDefinitionBuilder>()

  /** Creates the module by its class name and runs its OnCreate. */
  fun load(className: String): Module =
    (Class.forName(className).getDeclaredConstructor().newInstance() as Module).also {
      it.appContext = this
      modules += it.definition().apply { onCreate() }
    }

  fun destroy() {
    modules.forEach { it.onDestroy() }
    modules.clear()
  }

  /** Calls an async function; a throw in its body rejects the returned promise. */
  fun call(function: String, vararg args: Any?): Promise {
    val promise = Promise()
    try {
      modules.firstNotNullOf { it.functions[function] }.call(args.toList(), promise)
    } catch (e: Throwable) {
      promise.reject(e)
    }
    return promise
  }

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    modules.forEach { it.onActivityResult(activity, OnActivityResultPayload(requestCode, resultCode, data)) }
}
