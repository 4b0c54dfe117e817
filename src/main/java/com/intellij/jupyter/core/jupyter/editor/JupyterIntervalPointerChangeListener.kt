/*
 * Keeps a JupyterNotebook's cell list in step with the editor's cell intervals. install attaches
 * at most one listener per interval-pointer factory and at once reconciles the existing cells with
 * the intervals. Afterwards, each pointer event's changes (edit, insert, remove, swap) are
 * replayed in order onto the notebook, with cell contents read from the current intervals and
 * document. The initial reconciliation and every event are both wrapped in the same lock. After
 * each batch, the cell count is checked against the interval count, and any mismatch is logged as
 * an error.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.locks.NonReentrantLock
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import kotlin.concurrent.withLock

/**
 * The constructor is private, so instances come only from install.
 */
class JupyterIntervalPointerChangeListener private constructor(
  private val document: Document,
  private val cellLines: NotebookCellLines,
  private val getNotebook: () -> JupyterNotebook,
) : NotebookIntervalPointerFactory.ChangeListener {
  private val lock = NonReentrantLock()

  /**
   * The value returned by fn is discarded, so callers only get the side effects.
   */
  private fun <T> withNotebookWriteAccess(fn: () -> T) {
    lock.withLock(fn)
  }

  override fun onUpdated(event: NotebookIntervalPointersEvent) = withNotebookWriteAccess {
    onUpdatedImpl(event)
  }

  companion object {
    fun install(editor: EditorImpl) {
      if (!editor.isJupyter) return
      editor.project ?: return
      val document = editor.document
      val jupyterFile = editor.getNotebookFileOrNull() ?: return
      val cellLines = NotebookCellLines.get(document)
      val factory = NotebookIntervalPointerFactory.getOrNull(editor) ?: return
      // Skips a second install on the same editor, which would otherwise apply every change twice.
      val installedListener = factory.changeListeners.listeners.any { it is JupyterIntervalPointerChangeListener }
      if (installedListener) return
      val listener = JupyterIntervalPointerChangeListener(document, cellLines, { jupyterFile.getNotebook() })
      // Tied to the editor's disposable, so the listener is removed when the editor goes away.
      factory.changeListeners.addListener(listener, editor.disposable)
      // Bring the notebook cells in line with the current document intervals
      listener.withNotebookWriteAccess {
        val notebook = jupyterFile.getNotebook()
        cellLines.intervals.forEachIndexed { ordinal, interval ->
          when {
            // Intervals beyond the notebook's cells are new, e.g. 3 intervals against 2 cells
            // inserts a cell at ordinal 2.
            notebook.cellsCount() <= ordinal -> {
              listener.onInserted(notebook, ordinal)
            }
            // A matching cell type is overwritten in place; a differing type instead falls through
            // to removing and reinserting the cell.
            notebook.getCell(ordinal).cellTypeProvider.getJupyterCellType() == JupyterCellLinesProvider.Util.getJupyterCellType(
              interval) -> {
              listener.onEdited(notebook, ordinal)
            }
            else -> {
              listener.onRemoved(notebook, ordinal)
              listener.onInserted(notebook, ordinal)
            }
          }
        }
        // Drops leftover cells past the last interval, e.g. 3 intervals and 5 cells removes
        // ordinals 4 then 3.
        listener.onRemoved(notebook, cellLines.intervals.size until notebook.cellsCount())
        // Null event marks this check as coming from the initial sync rather than an update.
        listener.errorIfCellsNotMatchIntervals(notebook, null)
      }
    }
  }

  private fun onUpdatedImpl(event: NotebookIntervalPointersEvent) {
    val notebook = getNotebook()
    event.changes.forEach {
      // The trailing .let {} makes the when an expression, so the compiler requires every change
      // type to be handled.
      when (it) {
        is NotebookIntervalPointersEvent.OnEdited -> onEdited(notebook, it.ordinal)
        is NotebookIntervalPointersEvent.OnInserted -> onInserted(notebook, it.ordinals)
        is NotebookIntervalPointersEvent.OnRemoved -> onRemoved(notebook, it.ordinals)
        is NotebookIntervalPointersEvent.OnSwapped -> onSwapped(notebook, it.firstOrdinal, it.secondOrdinal)
      }.let {}
    }
    errorIfCellsNotMatchIntervals(notebook, event)
  }

  private fun onInserted(notebook: JupyterNotebook, ordinals: IntRange) {
    ordinals.forEach { onInserted(notebook, it) }
  }

  private fun onInserted(notebook: JupyterNotebook, ordinal: Int) {
    // Reads the already-updated interval at this ordinal, so the document must reflect the change
    // before this runs.
    val interval = cellLines.intervals[ordinal]
    notebook.addCell(ordinal) {
      setSource(interval.getContentText(document).toString())
      // The !! throws if the interval's cell type cannot be mapped to a Jupyter type.
      setCellType(JupyterCellLinesProvider.Util.getJupyterCellType(interval)!!)
    }
  }

  private fun onEdited(notebook: JupyterNotebook, ordinal: Int) {
    val interval = cellLines.intervals[ordinal]
    notebook.getCell(ordinal).run {
      cellTypeProvider = JupyterCellTypeProvider.providerByType(JupyterCellLinesProvider.Util.getJupyterCellType(interval)!!)
      source = interval.getContentText(document).toString()
    }
  }

  // Removed from the last ordinal down so the remaining ordinals stay valid
  private fun onRemoved(notebook: JupyterNotebook, ordinals: IntRange) {
    ordinals.reversed().forEach { onRemoved(notebook, it) }
  }

  private fun onRemoved(notebook: JupyterNotebook, ordinal: Int) = notebook.removeCell(ordinal)

  private fun onSwapped(notebook: JupyterNotebook, firstOrdinal: Int, secondOrdinal: Int) =
    notebook.swapCellsData(firstOrdinal, secondOrdinal)

  private fun errorIfCellsNotMatchIntervals(notebook: JupyterNotebook, lastEvent: NotebookIntervalPointersEvent?) {
    val intervals = NotebookCellLines.get(document).intervals
    // Identity check: the notebook fetched at the start of the batch must still be the current
    // one.
    if (getNotebook() !== notebook) {
      Logger.getInstance(JupyterIntervalPointerChangeListener::class.java)
        .error("race condition, notebook was changed by other code under write lock")
    }
    if (notebook.cellsCount() != intervals.size) {
      // The logged sizes are line counts per cell (newlines plus one), e.g. source "a\nb" gives 2.
      val cells = notebook.computeCells()
      Logger.getInstance(JupyterIntervalPointerChangeListener::class.java)
        .error("""cells.size = ${cells.size}, but intervals.size = ${intervals.size}, last event = $lastEvent
          |intervals = $intervals,
          |cells sizes = ${cells.map { it.source.count { it == '\n' }.plus(1) }}
        """.trimMargin())
    }
  }
}
