// Stand-in for the IDE platform's editor utilities.
package com.intellij.openapi.editor.ex.util

import java.awt.Font

object EditorUtil {
  /**
   * This is a fixed font here, not the editor font of the color scheme.
   */
  fun getEditorFont(): Font = Font(Font.MONOSPACED, Font.PLAIN, 14)
}
