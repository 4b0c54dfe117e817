// Stand-in for the IDE platform's cell layout of a notebook editor: one EditorCell per interval,
// kept in step with the interval pointers, and the editor's cell selection.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.*

class NotebookCellInlayManager private constructor(val editor: EditorImpl, private val onCellCreated: (EditorCell) -> Unit) : Disposable.Default {
  private val factory = NotebookIntervalPointerFactory.get(editor)
  private val cellsByPointer = HashMap<NotebookIntervalPointer, EditorCell>()

  val cells: List<EditorCell> get() = NotebookCellLines.get(editor).intervals.map(::getCell)

  fun getCell(interval: NotebookCellLines.Interval): EditorCell = cellsByPointer.getValue(factory.create(interval))

  private fun update() {
    cellsByPointer.values.removeIf { cell -> (cell.intervalPointer.get() == null).also { if (it) Disposer.dispose(cell) } }
    NotebookCellLines.get(editor).intervals.map(factory::create).filter { it !in cellsByPointer }.forEach {
      cellsByPointer[it] = EditorCell(editor, it).also { cell -> Disposer.register(this, cell); onCellCreated(cell) }
    }
  }

  companion object {
    private val KEY = Key.create<NotebookCellInlayManager>("NotebookCellInlayManager")

    fun get(editor: Editor): NotebookCellInlayManager? = editor.getUserData(KEY)

    /** Lays out the cells of [editor]; [onCellCreated] is called for each cell, now and later. */
    fun install(editor: EditorImpl, onCellCreated: (EditorCell) -> Unit) = NotebookCellInlayManager(editor, onCellCreated).apply {
      Disposer.register(editor.disposable, this)
      editor.putUserData(KEY, this)
      editor.putUserData(SELECTION, NotebookCellSelectionModel(NotebookCellLines.get(editor)))
      factory.changeListeners.addListener({ update() }, this)
      update()
    }
  }
}

class NotebookCellSelectionModel(private val lines: NotebookCellLines) {
  private var ordinals = listOf<Int>()

  var selectedCells: List<NotebookCellLines.Interval>
    get() = ordinals.mapNotNull(lines.intervals::getOrNull)
    set(value) {
      ordinals = value.map { it.ordinal }
    }
}

private val SELECTION = Key.create<NotebookCellSelectionModel>("NotebookCellSelectionModel")

val Editor.cellSelectionModel: NotebookCellSelectionModel? get() = getUserData(SELECTION)

val Editor.hasCellSelectionModelSupport: Boolean get() = cellSelectionModel != null
