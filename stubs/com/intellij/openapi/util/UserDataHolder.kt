// Stand-in for the host platform (plain; see README).
package com.intellij.openapi.util

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
}
