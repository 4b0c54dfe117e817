/*
 * Output callbacks with empty defaults, so a listener overrides only the events it needs.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.notebooks.visualization.NotebookIntervalPointer

interface JupyterOutputListener {
  fun executionInfoUpdated(notebook: JupyterNotebook, pointer: NotebookIntervalPointer) {}

  fun allOutputsUpdated(notebook: JupyterNotebook) {}
}
