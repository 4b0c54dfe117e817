// Stand-in for the IDE platform's marker of notebook editor actions.
package com.intellij.notebooks.ui.editor.actions

interface JupyterEditorAction
