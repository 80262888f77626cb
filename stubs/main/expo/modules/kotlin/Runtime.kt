// Stand-in for the Expo modules runtime, which needs React Native's native libraries on a device:
// the app context and promise that the module uses, and ModuleHost, the runtime's side that creates
// the module, calls its functions by name for JavaScript and delivers its events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Expo's AppContext derives currentActivity from its activity provider and offers it read-only;
 * here it is a plain settable property, so tests can remove the activity.
 */
class AppContext(val reactContext: Context?, var currentActivity: Activity?)

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

class ModuleHost(module: Module, appContext: AppContext) {
  private val listeners = ConcurrentHashMap<String, MutableList<(Map<String, Any?>) -> Unit>>()
  private val background = Executors.newCachedThreadPool()
  private val definition: ModuleDefinitionBuilder

  init {
    module.appContext = appContext
    module.emit = { event, body -> if (event in definition.events) listeners[event]?.forEach { it(body) } }
    definition = module.definition()
  }

  fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) { listeners.getOrPut(event) { CopyOnWriteArrayList() } += listener }

  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = definition.functions[name] ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "${definition.name} has no function $name", null)
    val run = Runnable {
      try { function.body(args, promise) } catch (e: Throwable) { promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e) }
    }
    when {
      function.sync -> run.run()
      function.queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      else -> background.execute(run)
    }
  }

  fun destroy() { definition.onDestroy(); background.shutdown() }
}
