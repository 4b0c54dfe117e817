// Stand-in for the IDE platform's notebook editor mode.
package com.intellij.notebooks.ui.editor.actions.command.mode

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

enum class NotebookEditorMode { EDIT, COMMAND }

private val MODE = Key.create<NotebookEditorMode>("NotebookEditorMode")

val Editor.currentMode: NotebookEditorMode get() = getUserData(MODE) ?: NotebookEditorMode.EDIT

fun Editor.setMode(mode: NotebookEditorMode) = putUserData(MODE, mode)
