/*
 * A shared background scope on the Default dispatcher; `SupervisorJob` keeps one failed child from
 * cancelling the others.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import kotlinx.coroutines.*

object JupyterCoroutine {
  object Utils {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}
