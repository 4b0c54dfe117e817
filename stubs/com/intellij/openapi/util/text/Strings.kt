// Stand-in for the IDE platform's string utilities.
package com.intellij.openapi.util.text

object Strings {
  fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
}
