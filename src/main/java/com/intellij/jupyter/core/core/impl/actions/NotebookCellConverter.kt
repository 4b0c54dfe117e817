/*
 * Converts each selected cell to a target type by rewriting only its marker line in the document
 * text, leaving the source lines untouched.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.editor.Editor

object NotebookCellConverter {
  fun convertCells(editor: Editor, lines: NotebookCellLines, selection: NotebookCellSelectionModel, target: JupyterLangData) {
    val document = editor.document
    val marker = JupyterCellLinesProvider.marker(target.jupyterCellType)
    for (ordinal in selection.selectedCells.map { it.ordinal }) {
      val interval = lines.intervals[ordinal]
      // Cells already of the target type are skipped, so repeating the conversion leaves the text
      // unchanged.
      if (JupyterCellLinesProvider.Util.getJupyterCellType(interval) == target.jupyterCellType) continue
      val start = document.getLineStartOffset(interval.lines.first)
      // A cell with a marker has its marker line replaced; the marker-less first cell gets a new
      // marker line inserted, e.g. "#%% md\n" before "x = 1".
      if (interval.hasMarker) document.replaceString(start, document.getLineEndOffset(interval.lines.first), marker)
      else document.insertString(start, marker + "\n")
    }
  }
}
