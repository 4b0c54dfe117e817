// Stand-in for the IDE platform's editor and document: plain text with line offsets, edits and
// change listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

open class Editor(val document: Document, val project: Project?, val virtualFile: VirtualFile) : UserDataHolderBase()

class Document(text: String) : UserDataHolderBase() {
  var text: String = text
    private set
  var isWritable = true
  private val listeners = CopyOnWriteArrayList<() -> Unit>()
  private var lineStarts = lineStarts()

  fun getLineStartOffset(line: Int): Int = lineStarts[line]

  fun getLineEndOffset(line: Int): Int = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length

  fun addChangeListener(listener: () -> Unit) {
    listeners += listener
  }

  fun replaceString(startOffset: Int, endOffset: Int, s: String) {
    // Edits go through even when isWritable is false, unlike the IDE platform's document, which
    // throws when a read-only document is changed.
    text = text.replaceRange(startOffset, endOffset, s)
    lineStarts = lineStarts()
    listeners.forEach { it() }
  }

  fun insertString(offset: Int, s: String) = replaceString(offset, offset, s)

  fun setText(s: String) = replaceString(0, text.length, s)

  private fun lineStarts() = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
}
