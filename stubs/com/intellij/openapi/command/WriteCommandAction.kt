// Stand-in for the IDE platform's write command: runs the edits as one named command.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class WriteCommandAction private constructor(val project: Project) {
  private var name: String? = null

  fun withName(name: String) = apply { this.name = name }

  fun <E : Throwable> run(action: () -> Unit) {
    val outer = currentCommandName
    currentCommandName = name
    try {
      // The action runs with no write lock and records no undo step, unlike the IDE platform's
      // write command.
      action()
    }
    finally {
      currentCommandName = outer
    }
  }

  companion object {
    /** The name of the command that runs now, as undo would show it. */
    @Volatile
    var currentCommandName: String? = null
      private set

    fun writeCommandAction(project: Project) = WriteCommandAction(project)
  }
}
