/*
 * Builds layered enablement rules for actions. A shared empty base sits at the root, and derived
 * copies each add predicates without touching their parent. `update` then sets visibility and
 * enablement from the data context and those predicates, and only afterwards lets the caller
 * adjust the presentation.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.helper.jupyterEditor
import com.intellij.openapi.actionSystem.*

/** Shows an action only in a Jupyter editor, enabled there when all providers agree. */
class JupyterActonUpdater private constructor(private val providers: MutableList<(AnAction, AnActionEvent) -> Boolean>) {
  fun addEnabledAndVisibleProvider(provider: (AnAction, AnActionEvent) -> Boolean) {
    providers += provider
  }

  // The copy of the provider list means providers added in `init` reach only the child, so `base`
  // and earlier derivations keep their own rules.
  fun derive(init: JupyterActonUpdater.() -> Unit) = JupyterActonUpdater(providers.toMutableList()).apply(init)

  fun update(action: AnAction, event: AnActionEvent, customize: (Presentation) -> Unit) {
    val presentation = event.presentation
    presentation.isVisible = event.dataContext.jupyterEditor != null
    // With no providers, `all` returns true, so a visible action is enabled; an invisible action
    // is never enabled, whatever the providers say.
    presentation.isEnabled = presentation.isVisible && providers.all { it(action, event) }
    // Runs last, so a caller's customization overrides both flags set above.
    customize(presentation)
  }

  internal companion object {
    val base = JupyterActonUpdater(mutableListOf())
  }
}

fun getJupyterActionUpdater(): JupyterActonUpdater = JupyterActonUpdater.base
