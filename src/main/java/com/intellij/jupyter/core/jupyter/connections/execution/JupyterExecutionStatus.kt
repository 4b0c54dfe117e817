/*
 * Final result of a cell run; the execution state treats anything but OK as an error.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

enum class JupyterExecutionStatus { OK, ERROR, ABORTED }
