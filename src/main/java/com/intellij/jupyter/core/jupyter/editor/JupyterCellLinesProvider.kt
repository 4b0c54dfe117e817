/*
 * Splits a notebook document into cell intervals at marker lines, and renders a notebook back into
 * that text. One marker table drives parsing, `NotebookCellConverter`'s rewrites and rendering, so
 * the three stay in step.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.*
import com.intellij.openapi.editor.Document
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.*

/**
 * Each cell is a marker line (`#%%`, `#%% md`, `#%% raw`) and its source lines; lines before the
 * first marker form a code cell without one.
 */
class JupyterCellLinesProvider : NotebookCellLinesProvider {
  override fun getIntervals(document: Document): List<NotebookCellLines.Interval> {
    // An empty document has no cells, while non-empty text without markers is one code cell.
    if (document.text.isEmpty()) return emptyList()
    val lines = document.text.split("\n")
    val starts = lines.indices.filter { markerType(lines[it]) != null }.toMutableList()
    if (starts.firstOrNull() != 0) starts.add(0, 0)
    return starts.mapIndexed { ordinal, start ->
      val type = markerType(lines[start])
      val jupyterType = type ?: JupyterCellType.CODE
      // The last cell runs to the end of the document.
      val end = starts.getOrElse(ordinal + 1) { lines.size }
      // The visualization type is looked up by the same enum name, and the Jupyter type goes into
      // `data` for `Util` to read back.
      NotebookCellLines.Interval(ordinal, CellType.valueOf(jupyterType.name), start until end, type != null, mapOf(TYPE to jupyterType))
    }
  }

  object Util {
    /**
     * Null when the interval was not built by this provider and so lacks the type entry.
     */
    fun getJupyterCellType(interval: NotebookCellLines.Interval): JupyterCellType? = interval.data[TYPE] as? JupyterCellType

    fun getJupyterCellTypeProvider(interval: NotebookCellLines.Interval): JupyterCellTypeProvider? =
      getJupyterCellType(interval)?.let(JupyterCellTypeProvider::providerByType)
  }

  companion object {
    private const val TYPE = "jupyterCellType"
    private val MARKERS = mapOf(JupyterCellType.CODE to "#%%", JupyterCellType.MARKDOWN to "#%% md", JupyterCellType.RAW to "#%% raw")

    fun marker(type: JupyterCellType): String = MARKERS.getValue(type)

    fun render(notebook: JupyterNotebook): String =
      notebook.computeCells().joinToString("\n") { marker(it.cellType) + "\n" + it.source }

    /**
     * Only trailing whitespace is ignored: "#%% md  " matches, but " #%%" and "#%%md" do not.
     */
    private fun markerType(line: String): JupyterCellType? = MARKERS.entries.find { it.value == line.trimEnd() }?.key
  }
}
