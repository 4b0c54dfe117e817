// Stand-in for the IDE platform's interval pointers: after each change of the cell lines it
// compares the old and new intervals and reports edited, inserted, removed or swapped cells.
package com.intellij.notebooks.visualization

import com.intellij.notebooks.visualization.NotebookIntervalPointersEvent.*
import com.intellij.openapi.editor.*
import com.intellij.openapi.util.Key
import com.intellij.util.EventDispatcher

interface NotebookIntervalPointer {
  /** Null once the cell is gone. */
  fun get(): NotebookCellLines.Interval?
}

data class NotebookIntervalPointersEvent(val changes: List<Change>) {
  sealed interface Change
  data class OnEdited(val ordinal: Int) : Change
  data class OnInserted(val ordinals: IntRange) : Change
  data class OnRemoved(val ordinals: IntRange) : Change
  data class OnSwapped(val firstOrdinal: Int, val secondOrdinal: Int) : Change
}

class NotebookIntervalPointerFactory private constructor(private val document: Document) {
  fun interface ChangeListener {
    fun onUpdated(event: NotebookIntervalPointersEvent)
  }

  private val lines = NotebookCellLines.get(document)
  private val pointers = lines.intervals.map { Pointer() }.toMutableList()
  private var texts = texts()
  val changeListeners = EventDispatcher.create(ChangeListener::class.java)

  private inner class Pointer : NotebookIntervalPointer {
    override fun get() = lines.intervals.getOrNull(pointers.indexOf(this))
  }

  init {
    lines.changeListeners += ::onLinesChanged
  }

  fun create(interval: NotebookCellLines.Interval): NotebookIntervalPointer = pointers[interval.ordinal]

  private fun texts() = lines.intervals.map { document.text.substring(document.getLineStartOffset(it.lines.first), document.getLineEndOffset(it.lines.last)) }

  private fun onLinesChanged() {
    val old = texts
    val new = texts().also { texts = it }
    var start = 0
    while (start < minOf(old.size, new.size) && old[start] == new[start]) start++
    var oldEnd = old.size
    var newEnd = new.size
    while (oldEnd > start && newEnd > start && old[oldEnd - 1] == new[newEnd - 1]) { oldEnd--; newEnd-- }
    val changes = mutableListOf<Change>()
    if (oldEnd - start == 2 && newEnd - start == 2 && old[start] == new[start + 1] && old[start + 1] == new[start]) {
      pointers[start] = pointers[start + 1].also { pointers[start + 1] = pointers[start] }
      changes += OnSwapped(start, start + 1)
    }
    else {
      val edited = minOf(oldEnd, newEnd)
      (start until edited).mapTo(changes, ::OnEdited)
      if (newEnd > oldEnd) pointers.addAll(edited, List(newEnd - oldEnd) { Pointer() }).also { changes += OnInserted(edited until newEnd) }
      if (oldEnd > newEnd) pointers.subList(edited, oldEnd).clear().also { changes += OnRemoved(edited until oldEnd) }
    }
    if (changes.isNotEmpty()) changeListeners.multicaster.onUpdated(NotebookIntervalPointersEvent(changes))
  }

  companion object {
    private val KEY = Key.create<NotebookIntervalPointerFactory>("NotebookIntervalPointerFactory")

    fun getOrNull(editor: Editor): NotebookIntervalPointerFactory? = editor.getUserData(KEY)

    fun get(editor: Editor) = getOrNull(editor) ?: NotebookIntervalPointerFactory(editor.document).also { editor.putUserData(KEY, it) }
  }
}
