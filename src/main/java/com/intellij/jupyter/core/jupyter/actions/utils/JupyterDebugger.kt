/*
 * Answers whether a notebook file runs under the debugger; the answer is false whatever the
 * arguments.
 */
package com.intellij.jupyter.core.jupyter.actions.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object JupyterDebugger {
  /** This plug-in has no debugger part, so no notebook ever runs under one. */
  @Suppress("UNUSED_PARAMETER")
  fun isUnderDebugger(project: Project, file: VirtualFile): Boolean = false
}
