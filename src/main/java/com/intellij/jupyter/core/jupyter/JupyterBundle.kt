/*
 * Formats localized messages: the resource bundle loads lazily on first use, and `MessageFormat`
 * fills each key's pattern with the given parameters.
 */
package com.intellij.jupyter.core.jupyter

import java.text.MessageFormat
import java.util.ResourceBundle

object JupyterBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.JupyterBundle") }

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
