/*
 * Tests the backend side of action updates on the example host's controller session. One test runs
 * updateActions over a mix of action kinds and counts how many dynamic ids the
 * DynamicActionsIdHolder hands out during it. The other checks how BackendActionConverter turns
 * each kind of child into an ActionItemModel.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.components.service
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionItemModel
import com.jetbrains.rdserver.example.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ActionUpdateTest {
  /**
   * JUnit builds a new test instance for each test, so the holder service is registered again
   * before each test body asks session.service for it.
   */
  private val session = Host.controllerSession.also { it.registerService(DynamicActionsIdHolder::class.java, DynamicActionsIdHolder::class.java) }

  @Test
  fun `an update's caches are visited, skipping separators, empty and frontend-only actions`() {
    val holder = session.service<DynamicActionsIdHolder>()
    // Each call creates a fresh AnAction and asks for its id, so the probe itself uses up one id.
    // The text after the first dot is read as a number, so an id ending in .5 gives 5.
    fun idsMade() = holder.getOrCreateId(AnAction()).substringAfter('.').toInt()
    val before = idsMade()
    val registered = AnAction("Hello").also { ActionManager.getInstance().registerAction("Test.Hello", it) }
    // There are five children: one registered as Test.Hello, a separator, an EmptyAction, a
    // frontend-only action and one never registered.
    val result = updateActions(registered, Separator(), EmptyAction(), FrontendOnlyAction(), AnAction("Unregistered"))
    // The cache keys are hidden strings: no entry is told apart, so nothing comes back.
    assertEquals(Triple(emptyList<Any>(), emptyList<Any>(), emptyList<Any>()), result)
    // Only the unregistered action was given a made-up id while visiting (the other new one is the probe's).
    assertEquals(before + 2, idsMade())
  }

  @Test
  fun `a child becomes a separator, its registered, merge or made-up id, and an empty action nothing`() {
    val converter = BackendActionConverter(session)
    val options = BackendActionConverter.Options()
    val group = object : ActionGroup() { override fun getChildren(e: AnActionEvent?) = emptyArray<AnAction>() }
    ActionManager.getInstance().registerAction("Test.Group", group)
    val merged = object : AnAction(), ActionWithMergeId { override val mergeId = "Merged" }
    val dynamic = AnAction()
    // The checks below cover each kind of child. An EmptyAction maps to null and a separator keeps
    // its text. A registered group keeps its registered id, and its second field is true only
    // here. A merge-id action takes its mergeId, and anything else falls back to the holder's id.
    // The last check relies on getOrCreateId returning the same id for the same instance.
    assertNull(converter.createModel(EmptyAction(), options))
    assertEquals(ActionItemModel.Separator("Tools"), converter.createModel(Separator("Tools"), options))
    assertEquals(ActionItemModel.Action("Test.Group", true), converter.createModel(group, options))
    assertEquals(ActionItemModel.Action("Merged", false), converter.createModel(merged, options))
    assertEquals(ActionItemModel.Action(session.service<DynamicActionsIdHolder>().getOrCreateId(dynamic), false), converter.createModel(dynamic, options))
  }
}
