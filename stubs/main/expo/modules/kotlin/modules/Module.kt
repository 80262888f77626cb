// Stand-in for the Expo modules runtime: the module base class and the definition DSL that the
// module calls, holding what the definition declares for ModuleHost to run.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
  internal var emit: (String, Map<String, Any?>) -> Unit = { _, _ -> }

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) = emit(name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class FunctionDefinition(val sync: Boolean, val body: (List<Any?>, Promise) -> Unit) {
  var queue: Queues? = null
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

/**
 * JavaScript numbers arrive as doubles; an argument declared Int gets them converted.
 */
inline fun <reified T> argument(value: Any?): T = (if (T::class == Int::class && value is Number) value.toInt() else value) as T

class ModuleDefinitionBuilder {
  var name = ""
    private set
  val events = mutableListOf<String>()
  var onDestroy: () -> Unit = {}
    private set
  val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  /**
   * Expo runs a Function synchronously and returns its value straight to JavaScript; here it still
   * settles through the Promise.
   */
  fun Function(name: String, body: () -> Any?) = define(name, true, returning(body))
  fun AsyncFunction(name: String, body: () -> Any?) = define(name, false, returning(body))
  inline fun <reified A, reified B> AsyncFunction(name: String, noinline body: (A, B, Promise) -> Unit) =
    define(name, false) { args, promise -> body(argument(args[0]), argument(args[1]), promise) }
  inline fun <reified A, reified B, reified C> AsyncFunction(name: String, noinline body: (A, B, C, Promise) -> Unit) =
    define(name, false) { args, promise -> body(argument(args[0]), argument(args[1]), argument(args[2]), promise) }

  fun define(name: String, sync: Boolean, body: (List<Any?>, Promise) -> Unit) = FunctionDefinition(sync, body).also { functions[name] = it }

  /**
   * A function without a Promise resolves with what it returns; Unit reaches JavaScript as null.
   */
  private fun returning(body: () -> Any?): (List<Any?>, Promise) -> Unit = { _, promise -> promise.resolve(body().takeIf { it != Unit }) }
}
