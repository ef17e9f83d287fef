// Stand-in for the host platform (plain; see README).
package com.jetbrains.rd.platform.codeWithMe.lux.util

/** Sets a field of this object by name, private ones and those of its superclasses too. */
fun Any.setField(name: String, value: Any?) {
  val field = generateSequence<Class<*>>(javaClass) { it.superclass }.firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
  field.isAccessible = true
  field.set(this, value)
}
