// Stand-in for the IDE platform's notebook cell lines: a document split into cell intervals by the
// provider registered in plugin.xml, split again on each change of the document.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.openapi.editor.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

interface NotebookCellLinesProvider {
  fun getIntervals(document: Document): List<NotebookCellLines.Interval>
}

class NotebookCellLines private constructor(document: Document) {
  /** [lines] start with the marker line where [hasMarker]. */
  data class Interval(val ordinal: Int, val type: CellType, val lines: IntRange, val hasMarker: Boolean, val data: Map<String, Any>) {
    fun getContentText(document: Document): CharSequence {
      val first = if (hasMarker) lines.first + 1 else lines.first
      if (first > lines.last) return ""
      return document.text.substring(document.getLineStartOffset(first), document.getLineEndOffset(lines.last))
    }
  }

  private val provider = ExtensionPointName.create<NotebookCellLinesProvider>("com.intellij.notebookCellLinesProvider").extensionList.single()
  var intervals: List<Interval> = provider.getIntervals(document)
    private set
  internal val changeListeners = CopyOnWriteArrayList<() -> Unit>()

  init {
    document.addChangeListener {
      intervals = provider.getIntervals(document)
      changeListeners.forEach { it() }
    }
  }

  companion object {
    private val KEY = Key.create<NotebookCellLines>("NotebookCellLines")

    fun get(document: Document): NotebookCellLines =
      synchronized(document) { document.getUserData(KEY) ?: NotebookCellLines(document).also { document.putUserData(KEY, it) } }

    fun get(editor: Editor) = get(editor.document)
  }
}
