// Stand-in for the IDE platform's action system: actions, events, presentations, data contexts
// and the actions registered in plugin.xml.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginXml
import com.intellij.openapi.project.Project

abstract class AnAction {
  val templatePresentation = Presentation()

  open fun update(event: AnActionEvent) {}

  abstract fun actionPerformed(event: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

enum class ActionUpdateThread { EDT, BGT }

class Presentation(var text: String? = null) {
  var isEnabled = true
  var isVisible = true
}

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation, val project: Project?)

object ActionManager {
  /**
   * Each call loads a new action from plugin.xml, unlike the IDE platform, which returns the one
   * instance registered under that id.
   */
  fun getAction(id: String): AnAction? {
    val element = PluginXml.elements("action").find { it.getAttribute("id") == id } ?: return null
    return (PluginXml.instance(element.getAttribute("class")) as AnAction).also {
      it.templatePresentation.text = element.getAttribute("text")
    }
  }
}
