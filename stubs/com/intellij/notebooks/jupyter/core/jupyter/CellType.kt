// Stand-in for the IDE platform's notebook cell kinds.
package com.intellij.notebooks.jupyter.core.jupyter

enum class CellType { CODE, MARKDOWN, RAW }
