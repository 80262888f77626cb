// Stand-in for the Expo modules runtime: the queue that a function asks to run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
