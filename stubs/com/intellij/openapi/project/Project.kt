// Stand-in for the IDE platform's project and dumb-aware action.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * basePath is a Path here, while the platform's is a String.
 */
class Project(val basePath: Path?)

object ProjectUtil {
  fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let(::VirtualFile)
}

abstract class DumbAwareAction : AnAction()
