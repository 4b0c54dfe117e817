// Stand-in for the IDE platform's box panel.
package com.intellij.ui.components

import javax.swing.Box

class JBBox(axis: Int) : Box(axis)
