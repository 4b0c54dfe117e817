/*
 * All these editor helpers rest on one check: whether the editor's file is a
 * `BackedNotebookVirtualFile`. That check alone decides `isJupyter`, the notebook lookup and the
 * data-context editor.
 */
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.visualization.context.NotebookDataContext.notebookEditor
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile

fun Editor.getNotebookFileOrNull(): BackedNotebookVirtualFile? = BackedNotebookVirtualFile.takeIfBacked(virtualFile)

val Editor.isJupyter: Boolean get() = getNotebookFileOrNull() != null

/**
 * The first call parses the file through `getNotebook`; later calls return the cached notebook.
 */
fun Editor.getNotebookOrNull(): JupyterNotebook? = getNotebookFileOrNull()?.getNotebook()

/**
 * The editor's file as is, without unwrapping.
 */
val Editor.notebookFile: VirtualFile get() = virtualFile

/**
 * Null unless the context's notebook editor also shows a backed notebook file.
 */
val DataContext.jupyterEditor: EditorImpl? get() = notebookEditor?.takeIf { it.isJupyter }
