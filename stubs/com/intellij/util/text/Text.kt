// Stand-in for the host platform (plain; see README).
package com.intellij.util.text

/** Gives each name once: a name already given gets the first free number appended. */
class UniqueNameGenerator {
  private val given = HashSet<String>()

  fun generateUniqueName(name: String): String {
    var candidate = name
    var number = 1
    while (!given.add(candidate)) candidate = name + number++
    return candidate
  }
}
