// Stand-in for the IDE platform's editor implementation and serializable editor id.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.event.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.serialization.Serializable
import java.util.concurrent.atomic.AtomicInteger

class EditorImpl(document: Document, project: Project?, file: VirtualFile) : Editor(document, project, file) {
  val disposable = Disposer.newDisposable()
  val editorId = EditorId(nextId.incrementAndGet())

  private companion object {
    val nextId = AtomicInteger()
  }
}

@Serializable
data class EditorId(val id: Int) {
  fun findEditorOrNull(): EditorImpl? = EditorFactory.allEditors.find { it.editorId == this }
}
