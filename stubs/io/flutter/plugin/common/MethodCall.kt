// Stand-in for Flutter's method call: a method name and the arguments as Dart sent them.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
