// The example host's settings, Lux and Swing-to-model jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableEP
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.util.Consumer
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.ide.model.uiautomation.*
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBeControlBinder
import com.jetbrains.rdserver.lux.util.LuxFlushAwareAlarm
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.custom.BeUIDslListRowRenderer
import com.jetbrains.rdserver.ui.converters.custom.BeUIDslRendererProvider
import com.jetbrains.rdserver.ui.converters.custom.NewItemSimplePopupPanelConverter
import com.jetbrains.rdserver.ui.converters.toBeModel
import kotlinx.coroutines.runBlocking
import java.awt.Insets
import javax.swing.*

/** A configurable with one text field; [failure] makes its apply fail. */
class ExampleConfigurable(override val displayName: String, var stored: String, private val failure: String? = null) : Configurable {
  // The field starts out holding the stored value. isModified compares the two, so typing into the
  // field is what marks the page modified.
  val field = JTextField(stored)
  // This counts every apply call, failed ones included, because it is incremented before the
  // failure check.
  var applies = 0
  override fun createComponent(): JComponent = JPanel().apply { add(JLabel(displayName)); add(field) }
  override val isModified get() = field.text != stored
  // When failure is set, apply throws ConfigurationException before stored is written. The stored
  // value is then kept, and the page still reads as modified.
  override fun apply() {
    applies++
    if (failure != null) throw ConfigurationException(failure, "Cannot save")
    stored = field.text
  }
  // Copies stored back into the field, which undoes any typing since the last successful apply.
  override fun reset() { field.text = stored }
}

/** One line per control, indented by depth: its kind and text. */
fun describeBe(control: BeControl, depth: Int = 0): String {
  // Only labels, buttons, text boxes and tree grid lines contribute text. Every other control
  // shows just its class name.
  val text = when (control) {
    is BeLabel -> control.text.value
    is BeButton -> control.text.value
    is BeTextBox -> control.text.value
    is BeTreeGridLine -> control.text + if (control.isSelected.value) " (selected)" else ""
    else -> ""
  }
  // Extras appear only when they differ from the default: a visibility other than Visible, and the
  // title of a border if there is one. Each is printed in brackets after the text.
  val extra = listOfNotNull(control.visible.value.takeIf { it != ControlVisibility.Visible }, control.border.value?.let { "border '${it.title}'" })
  // Each line is indented two spaces per depth level, so depth 1 gives "  BeLabel 'Name:'". Tree
  // grid lines are printed only under a BeTreeGrid parent; any attached elsewhere are skipped
  // together with their children.
  return "  ".repeat(depth) + control.javaClass.simpleName + (if (text.isEmpty()) "" else " '$text'") + extra.joinToString("") { " [$it]" } + "\n" +
         control.children.filter { it !is BeTreeGridLine || control is BeTreeGrid }.joinToString("") { describeBe(it, depth + 1) }
}

/**
 * Polls up to 100 times with a 20 ms sleep in between, about two seconds, then checks once more.
 * It returns false only if the condition never held, and it blocks the calling thread the whole
 * time.
 */
fun waitUntil(condition: () -> Boolean): Boolean {
  repeat(100) { if (condition()) return true; Thread.sleep(20) }
  return condition()
}

/** Registers the example's configurables: an editor, an appearance page and one whose apply fails. */
fun registerExampleConfigurables(): List<ExampleConfigurable> {
  // Keymap is given a failure message, so every apply on it throws and its stored value stays
  // "default".
  val configurables = listOf(ExampleConfigurable("Editor", "4"), ExampleConfigurable("Appearance", "dark"),
                             ExampleConfigurable("Keymap", "default", "The keymap is read-only"))
  // Each page is registered under its lowercased display name: "editor", "appearance" and
  // "keymap". These are the ids settingsJob opens. The factory returns the same instance, so the
  // job can later read the stored values the host wrote.
  configurables.forEach { c -> Configurable.APPLICATION_CONFIGURABLE.registerExtension(ConfigurableEP(c.displayName.lowercase(), c.displayName) { c }) }
  return configurables
}

/** The client opens [id] in [session] and gets its content. */
fun openConfigurable(session: RemoteSettingsSession, id: String): Pair<ConfigurableModel, ConfigurableComponent> {
  // Putting a model into configurablesModels under an id is how the client side opens a page. The
  // content component is set on the model afterwards, and the caller reads the control out of it.
  val model = ConfigurableModel().also { session.configurablesModels[id] = it }
  return model to ConfigurableComponent().also { model.contentComponent.set(it) }
}

private fun settingsJob(inputs: List<String>) {
  val configurables = registerExampleConfigurables()
  val sessions = Host.controllerSession.protocol.remoteSettingsModel.remoteSettingsSessions
  // bind() is joined inside runBlocking so the remote settings session exists before single() is
  // called. single() throws if there is no session or more than one.
  runBlocking { BackendRemoteSettingsHost(Host.lifetime, Host.project, Host.controllerSession).bind().join() }
  val session = sessions.values.single()
  // "missing" matches no registered id, so it shows what the client gets for an unknown page.
  for (id in listOf("editor", "appearance", "keymap", "missing")) {
    val (model, component) = openConfigurable(session, id)
    // The cast assumes the content is control content. Any other kind of content throws
    // ClassCastException here.
    val control = (component.content.value as BeControlConfigurableComponentContent).control
    print("$id:\n" + describeBe(control, 1))
    // Only editor and keymap get an edit: the first and second inputs, defaulting to "8" and
    // "emacs". Just the first text box under each of these pages is changed.
    val edit = mapOf("editor" to (inputs.getOrNull(0) ?: "8"), "keymap" to (inputs.getOrNull(1) ?: "emacs"))[id]
    if (edit != null) control.descendants().filterIsInstance<BeTextBox>().first().text.set(edit)
    // checkIsModified is fired so that the model's isModified is refreshed before it is read.
    model.checkIsModified.fire()
    println("  modified: ${model.isModified.value}")
  }
  // The print after apply shows each page's stored value, with Keymap still "default" because its
  // apply throws first. It also shows what Messages recorded as shown.
  session.apply.fire()
  println("applied: " + configurables.joinToString { "${it.displayName}=${it.stored}" } + "; shown: ${Messages.shownMessages}")
  // A plugin load is published on the application bus. waitUntil then polls until the session
  // reports that it plans to dispose itself.
  ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC)
    .pluginLoaded(object : IdeaPluginDescriptor { override val pluginId = "example" })
  println("plugin loaded: planned to dispose ${waitUntil { session.plannedToDispose.value }}")
  // Setting canBeDisposed plays the client closing the dialog. The check that follows compares by
  // identity, so it is true only once the sessions map holds a different session object.
  session.canBeDisposed.set(true)
  println("client closed the dialog: replaced ${waitUntil { sessions.values.single() !== session }}")
}

private fun luxBindJob(@Suppress("UNUSED_PARAMETER") inputs: List<String>) {
  // A nested lifetime lets the terminate call below end only this job's bindings, not
  // Host.lifetime.
  val lifetime = LifetimeDefinition(Host.lifetime)
  val editor = EditorImpl()
  // The frame holds a button and the editor's component, so bind walks both.
  val frame = JFrame().apply { contentPane.add(JPanel().apply { add(JButton("Run")); add(editor.component) }) }
  val binder = LuxBackendLocalBeControlBinder()
  val adapter = LuxComponentAdapter(frame, Host.controllerSession, Disposer.newDisposable())
  // Each returned info is one bound host component. Each line also reports whether editor painting
  // is suppressed at that moment.
  for (info in adapter.bind(lifetime, listOf(binder))) {
    println("bound: ${info.hostComponent.javaClass.simpleName} as ${info.model.model.javaClass.simpleName}, painting suppressed ${editor.isPaintingSuppressed}")
  }
  // Adding the editor component to the dialog takes it out of the frame's panel, because a Swing
  // component has a single parent.
  val dialog = JDialog(frame, true).apply { contentPane.add(editor.component) }
  // The dialog's adapter shares the first adapter's disposable. The binder is only asked whether
  // it accepts the component, and nothing is bound.
  println("editor in a modal dialog: ${binder.accept(editor.contentComponent, LuxComponentAdapter(dialog, Host.controllerSession, adapter.disposable))}")
  // An adapter with a null session shows what bind returns when there is no client session.
  println("without a session: ${binder.bind(lifetime, editor.contentComponent, LuxComponentAdapter(frame, null, adapter.disposable))}")
  // Ending the lifetime ends the bindings made above. The next line reports the editor's painting
  // flag again after that.
  lifetime.terminate()
  println("lifetime ended: painting suppressed ${editor.isPaintingSuppressed}")
}

private fun luxAlarmJob(@Suppress("UNUSED_PARAMETER") inputs: List<String>) {
  val adapter = LuxComponentAdapter(JFrame(), Host.controllerSession, Disposer.newDisposable())
  try {
    // Constructing the alarm is the start attempt. If it throws, the handler walks the cause chain
    // and prints only the innermost cause.
    LuxFlushAwareAlarm(adapter)
    println("alarm started")
  } catch (e: Throwable) {
    println("alarm cannot start: ${generateSequence(e) { it.cause }.last()}")
  }
}

/** The example's new-item panel: a name field and, when [kinds] are given, a list of them. */
fun newItemPanel(kinds: List<String>, applied: MutableList<String>): NewItemSimplePopupPanel = object : NewItemSimplePopupPanel() {
  val name = JTextField("Name")
  // The list always preselects index 0. On an empty list JList ignores that index, so
  // selectedValue is null.
  val list = JList(kinds.toTypedArray()).apply { selectedIndex = 0 }
  init {
    // The fields are added only when there are kinds, so the empty panel has no children of its
    // own.
    if (kinds.isNotEmpty()) { add(name); add(JScrollPane(list)) }
    // Applying appends the name and the selected kind, for example "Shape (Class)".
    applyAction = Consumer { applied.add("${name.text} (${list.selectedValue})") }
  }
}

private fun newItemPopupJob(inputs: List<String>) {
  // The converter is registered so that toBeModel turns the panel into a model through it.
  RdConverter.EP_NAME.registerExtension(RdConverter.Bean(NewItemSimplePopupPanel::class.java, NewItemSimplePopupPanelConverter()))
  val lifetime = Host.lifetime
  val applied = mutableListOf<String>()
  // With no inputs, the kinds default to Class, Interface and Enum.
  val model = newItemPanel(inputs.ifEmpty { listOf("Class", "Interface", "Enum") }, applied).toBeModel(TrackOptions(Host.controllerSession), lifetime)
  print(describeBe(model))
  val textBox = model.descendants().filterIsInstance<BeTextBox>().first()
  // The move-up shortcut is invoked only if the text box has one. Enter is required by !!, which
  // throws NullPointerException if the text box lacks it.
  textBox.customShortcuts[CommonShortcuts.getMoveUp()]?.invoke()
  textBox.text.set("Shape")
  textBox.customShortcuts[CommonShortcuts.ENTER]!!()
  // applied.last() throws NoSuchElementException if Enter added nothing.
  println("up, then Enter: created ${applied.last()}")
  print("empty panel: " + describeBe(newItemPanel(emptyList(), applied).toBeModel(TrackOptions(Host.controllerSession), lifetime)))
}

private fun rowRendererJob(inputs: List<String>) {
  // The renderer is inverted unless the first input is exactly "off", and that includes the case
  // of no input.
  BeUIDslListRowRenderer.isInverted = inputs.firstOrNull() != "off"
  // The same row is rendered once for the owner and once for the controller. withClientId lets the
  // provider pick its renderer for that client.
  for (session in listOf(Host.ownerSession, Host.controllerSession)) {
    val renderer = ClientId.withClientId(session.clientId) { BeUIDslRendererProvider().getLcrRenderer<String> { it.text("row ${it.value}") } }
    // Renders the value "a" at index 0, unselected and without focus.
    val row = renderer.getListCellRendererComponent(JList(arrayOf("a")), "a", 0, false, false) as JComponent
    print("${session.name}: ${renderer.javaClass.simpleName}\n" + describeBe(row.toBeModel(TrackOptions(session), Host.lifetime), 1))
  }
}

private fun toModelJob(inputs: List<String>) {
  val options = TrackOptions(Host.controllerSession)
  // The mnemonic is placed on the first character only when there is text. An empty input leaves
  // no mnemonic.
  val label = JLabel(inputs.firstOrNull() ?: "Name:").apply { if (text.isNotEmpty()) displayedMnemonicIndex = 0 }
  // The hidden button shows the visibility extra, and the titled panel below shows the border
  // title.
  val button = JButton("Hidden").apply { isVisible = false }
  val panel = JPanel().apply { border = IdeaTitledBorder("Options", 4, Insets(8, 0, 0, 0)); add(JCheckBox("Enabled")) }
  for (component in listOf(label, button, panel)) print(describeBe(component.toBeModel(options, Host.lifetime)))
  var clicks = 0
  val dialogButton = JButton("OK").apply { addActionListener { clicks++ } }
  // The modal dialog is built but never shown. The click is fired on the converted model, and the
  // print checks whether the listener ran before fire returned.
  val dialog = JDialog(null as JFrame?, true).apply { contentPane.add(dialogButton) }
  (dialogButton.toBeModel(options, Host.lifetime) as BeButton).click.fire()
  println("client clicked OK in a modal dialog: done at once ${clicks == 1}")
}

/**
 * Maps each job name to its private function.
 */
val settingsJobs: Map<String, (List<String>) -> Unit> = mapOf(
  "settings" to ::settingsJob,
  "lux-bind" to ::luxBindJob,
  "lux-alarm" to ::luxAlarmJob,
  "new-item-popup" to ::newItemPopupJob,
  "row-renderer" to ::rowRendererJob,
  "to-model" to ::toModelJob,
)
