// Stand-in for the IDE platform's path utilities.
package com.intellij.openapi.util.io

import java.nio.file.*

fun String.toNioPathOrNull(): Path? = try { Path.of(this) } catch (e: InvalidPathException) { null }
