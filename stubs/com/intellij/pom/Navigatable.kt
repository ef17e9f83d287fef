// Stand-in for the host platform (plain; see README).
package com.intellij.pom

interface Navigatable
