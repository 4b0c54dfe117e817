/*
 * Lifecycle callbacks for one cell run, keyed by interval pointer: submitted, started, stopped
 * with a final status, and outputs cleared. `JupyterExecutionState` implements them through the
 * notebook's dispatcher.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.time.ZonedDateTime

interface CellExecutionListener {
  fun executionSubmitted(cellPointer: NotebookIntervalPointer)

  fun executionStarted(cellPointer: NotebookIntervalPointer, startTime: ZonedDateTime)

  fun executionStopped(cellPointer: NotebookIntervalPointer, jupyterStatus: JupyterExecutionStatus, endTime: ZonedDateTime)

  fun executionOutputCleared(cellPointer: NotebookIntervalPointer)
}
