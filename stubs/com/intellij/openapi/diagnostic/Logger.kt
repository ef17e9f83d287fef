// Stand-in for the host platform (plain; see README): a logger that prints.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
  /**
   * One system property turns debug output on for every category at once; the platform sets the
   * level per category.
   */
  open val isDebugEnabled: Boolean get() = System.getProperty("rdserver.debug") != null
  open val isTraceEnabled: Boolean get() = isDebugEnabled

  private fun print(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: ${message ?: ""}")
    t?.printStackTrace()
  }

  fun trace(message: String?) { if (isTraceEnabled) print("TRACE", message, null) }
  fun trace(t: Throwable) { if (isTraceEnabled) print("TRACE", t.message, t) }
  fun debug(message: String?) { if (isDebugEnabled) print("DEBUG", message, null) }
  fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) print("DEBUG", message, t) }
  fun debug(t: Throwable) { if (isDebugEnabled) print("DEBUG", t.message, t) }
  fun info(message: String?) = print("INFO", message, null)
  fun info(message: String?, t: Throwable?) = print("INFO", message, t)
  fun info(t: Throwable) = print("INFO", t.message, t)
  fun warn(message: String?) = print("WARN", message, null)
  fun warn(message: String?, t: Throwable?) = print("WARN", message, t)
  fun warn(t: Throwable) = print("WARN", t.message, t)
  fun error(message: String?) = print("ERROR", message, null)
  fun error(message: String?, t: Throwable?) = print("ERROR", message, t)
  fun error(t: Throwable) = print("ERROR", t.message, t)
  fun error(message: String?, vararg details: String) = print("ERROR", message + details.joinToString(""), null)

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
fun logger(category: String): Logger = Logger.getInstance(category)
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }
inline fun Logger.debug(t: Throwable?, message: () -> String) { if (isDebugEnabled) debug(message(), t) }
inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }

/**
 * Cancellation exceptions are logged and swallowed here like any other failure; the platform's
 * version rethrows them.
 */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrElse { logger.error(it); null }
fun <T> Result<T>.getOrLogException(log: (Throwable) -> Unit): T? = getOrElse { log(it); null }
