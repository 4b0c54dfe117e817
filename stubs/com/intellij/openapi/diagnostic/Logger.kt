// Stand-in for the IDE platform's logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun error(message: String) = System.err.println("ERROR $category: $message")

  companion object {
    fun getInstance(cl: Class<*>) = Logger(cl.name)
  }
}
