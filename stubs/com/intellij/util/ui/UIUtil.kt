// Stand-in for the IDE platform's UI colors.
package com.intellij.util.ui

import java.awt.Color

object UIUtil {
  /**
   * This is always gray here, not the theme's label info color.
   */
  fun getLabelInfoForeground(): Color = Color.GRAY
}
