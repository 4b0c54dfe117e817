/*
 * Extension helpers that map a VirtualFile to its notebook data. When takeIfBacked yields a backed
 * notebook file, the loaded notebook and origin file come from it. Otherwise the file itself is
 * used or read through JupyterFileUtils.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

val VirtualFile.jupyterNotebookOrNull: JupyterNotebook?
  get() = BackedNotebookVirtualFile.takeIfBacked(this)?.notebookOrNull

fun VirtualFile.getOriginalVirtualFile(): VirtualFile =
  BackedNotebookVirtualFile.takeIfBacked(this)?.originFile ?: this

/**
 * Prefers the notebook already held in memory and reads the file only when it isn't backed or
 * holds no notebook.
 */
fun VirtualFile.getOrReadJupyterNotebook(): JupyterNotebook {
  val backedFile = BackedNotebookVirtualFile.takeIfBacked(this)
  return backedFile?.notebookOrNull ?: JupyterFileUtils.readNotebook(this)
}

fun VirtualFile.getOrReadJsonText(): String =
  getOrReadJupyterNotebook().json.toPrettyString()

fun VirtualFile.getRelativePathFromProjectRoot(project: Project): Path? {
  // With no guessable project directory, returns the file's full path instead; a file outside the
  // root gives null.
  val projectRoot = ProjectUtil.guessProjectDir(project) ?: return toNioPathOrNull()
  val projectRelativePath = VfsUtilCore.getRelativePath(this, projectRoot) ?: return null
  return projectRelativePath.toNioPathOrNull()
}
