/*
 * One kernel message kept as its raw Jackson JSON object.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.node.ObjectNode

data class JupyterMessage(val json: ObjectNode)
