/*
 * Outgoing side of a kernel connection: send messages, then close it.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage

interface JupyterKernelCommunicationClient {
  fun send(message: JupyterMessage)

  fun close()
}
