// Stand-in for the Expo modules runtime, which needs React Native's native libraries on a device:
// the exceptions that the module throws and the runtime turns into rejections with their code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context has been lost", null)
}
