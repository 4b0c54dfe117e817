/*
 * Maps an editor cell to its notebook JSON cell, using the interval ordinal as the JSON array
 * index.
 */
package com.intellij.jupyter.core.editor.utils

import com.intellij.jupyter.core.jupyter.helper.getNotebookOrNull
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell

fun EditorCell.getJupyterCell(): JupyterCell? {
  val notebook = editor.getNotebookOrNull() ?: return null
  val ordinal = intervalPointer.get()?.ordinal ?: return null
  // An ordinal past the JSON cells gives null rather than an exception, e.g. ordinal 4 with 4
  // cells.
  return if (ordinal < notebook.cellsCount()) notebook.getCell(ordinal) else null
}
