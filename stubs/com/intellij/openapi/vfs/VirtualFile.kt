// Stand-in for the IDE platform's virtual files: a local file, or a file with no path on disk.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.*

open class VirtualFile(val nioPath: Path?) : UserDataHolderBase() {
  open val name: String get() = nioPath?.fileName.toString()
  open val isWritable: Boolean get() = nioPath != null && Files.isWritable(nioPath)

  open fun contentsToText(): String = Files.readString(nioPath ?: error("$name has no path"))

  override fun toString() = nioPath?.toString() ?: name
}

fun VirtualFile.toNioPathOrNull(): Path? = nioPath

object VfsUtilCore {
  /** The path of [file] below [ancestor] with '/' separators, or null when it is not below. */
  fun getRelativePath(file: VirtualFile, ancestor: VirtualFile): String? {
    val path = file.nioPath?.toAbsolutePath()?.normalize() ?: return null
    val root = ancestor.nioPath?.toAbsolutePath()?.normalize() ?: return null
    return if (path.startsWith(root)) root.relativize(path).joinToString("/") else null
  }
}
