// Stand-in for the IDE platform's editor factory: creates editors and tells the listeners
// registered in plugin.xml.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

interface EditorFactoryListener {
  fun editorCreated(event: EditorFactoryEvent)
}

class EditorFactoryEvent(val editor: Editor)

object EditorFactory {
  private val listeners = ExtensionPointName.create<EditorFactoryListener>("com.intellij.editorFactoryListener")
  val allEditors = CopyOnWriteArrayList<EditorImpl>()

  fun createEditor(document: Document, project: Project?, file: VirtualFile): EditorImpl =
    EditorImpl(document, project, file).also { editor ->
      allEditors += editor
      listeners.extensionList.forEach { it.editorCreated(EditorFactoryEvent(editor)) }
    }

  /**
   * Unlike the platform, which sends editorReleased to its listeners, this stub tells no listener
   * when an editor is released.
   */
  fun releaseEditor(editor: EditorImpl) {
    allEditors -= editor
    Disposer.dispose(editor.disposable)
  }
}
