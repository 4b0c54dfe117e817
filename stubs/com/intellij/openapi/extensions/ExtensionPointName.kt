// Stand-in for the IDE platform's extension points and plugin descriptor: reads
// META-INF/plugin.xml and keeps one instance of each class it names.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginXml.elements("extensions").flatMap { ns ->
      PluginXml.children(ns).filter { "${ns.getAttribute("defaultExtensionNs")}.${it.tagName}" == name }
        .map { PluginXml.instance(it.getAttribute("implementation")) as T }
    }

  companion object {
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}

object PluginXml {
  /**
   * Reads one plugin.xml from the classpath, while the platform gathers extensions and listeners
   * from the descriptor of every loaded plugin.
   */
  private val root by lazy {
    PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml").use {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
    }
  }
  private val instances = ConcurrentHashMap<String, Any>()

  fun elements(tag: String): List<Element> = root.getElementsByTagName(tag).let { list -> List(list.length) { list.item(it) as Element } }

  fun children(element: Element): List<Element> = element.childNodes.let { list -> List(list.length) { list.item(it) }.filterIsInstance<Element>() }

  fun instance(className: String): Any = instances.computeIfAbsent(className) { Class.forName(it).getDeclaredConstructor().newInstance() }

  fun <T> listeners(topic: Class<T>): List<T> =
    elements("listener").filter { it.getAttribute("topic") == topic.name }.map { topic.cast(instance(it.getAttribute("class"))) }
}
