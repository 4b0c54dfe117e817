// Stand-in for the IDE platform's file document manager: one document a file, reload from disk,
// and the listeners registered in plugin.xml.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

interface FileDocumentManagerListener {
  fun fileContentReloaded(file: VirtualFile, document: Document) {}
}

object FileDocumentManager {
  private val DOCUMENT = Key.create<Document>("document")
  private val FILE = Key.create<VirtualFile>("file")

  /**
   * This never gives null here, while the platform gives null for binary files.
   */
  fun getDocument(file: VirtualFile): Document = file.getUserData(DOCUMENT) ?: Document(file.contentsToText()).also {
    it.isWritable = file.isWritable
    file.putUserData(DOCUMENT, it)
    it.putUserData(FILE, file)
  }

  fun reloadFromDisk(document: Document) {
    val file = document.getUserData(FILE) ?: return
    document.setText(file.contentsToText())
    PluginXml.listeners(FileDocumentManagerListener::class.java).forEach { it.fileContentReloaded(file, document) }
  }
}
