// Stand-in for the host platform (plain; see README).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Delivers each message to the topic's subscribers at once, in the caller's thread. */
class MessageBus {
  private val subscribers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()

  /**
   * A subscriber that throws stops delivery to those after it, unlike the platform's bus, which
   * delivers to all before rethrowing.
   */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) method.invoke(this, *(args ?: emptyArray()))
      else subscribers[topic]?.forEach { method.invoke(it, *(args ?: emptyArray())) }.let { null }
    })

  fun connect(): MessageBusConnection = MessageBusConnection()
  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection().also { com.intellij.openapi.util.Disposer.register(parent, it) }

  inner class MessageBusConnection : Disposable {
    private val mine = ArrayList<Pair<Topic<*>, Any>>()
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscribers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
      mine.add(topic to handler)
    }
    override fun dispose() { mine.forEach { (topic, handler) -> subscribers[topic]?.remove(handler) } }
  }
}
