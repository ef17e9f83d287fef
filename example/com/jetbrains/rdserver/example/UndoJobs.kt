// The example host's undo, file editor, navigation bar and highlighter jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.FileEditorCompositeModel
import com.jetbrains.rd.ide.model.FileEditorIdAndModel
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdNavigationBarRequest
import com.jetbrains.rd.ide.model.RdUndoFlushRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupSuppressors
import com.jetbrains.rdserver.daemon.syntax.RangeHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.fileEditors.BackendFileEditorModelCreator
import com.jetbrains.rdserver.fileEditors.applyOpenRequest
import com.jetbrains.rdserver.fileEditors.createEditorModel
import com.jetbrains.rdserver.fileEditors.getClientIdByFileEditor
import com.jetbrains.rdserver.navigation.BackendNavBarRequestProcessor
import com.jetbrains.rdserver.requests.BackendPatchEngineHost
import com.jetbrains.rdserver.requests.BackendRdRequestProcessor
import com.jetbrains.rdserver.requests.getEngine
import com.jetbrains.rdserver.undo.BackendUndoManager
import com.jetbrains.rdserver.vfs.bind
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Registers the plug-in's undo, editor and request services as the IDE would, on every session there is now. */
fun registerUndoServices() {
  // Each registration is skipped when getServiceIfCreated or the extension list already shows it.
  // Several jobs can therefore call this in one run.
  if (Host.project.getServiceIfCreated(UndoManager::class.java) == null) Host.project.registerService(UndoManager::class.java, BackendUndoManager::class.java)
  if (BackendRdRequestProcessor.EP.extensionList.none { it is BackendNavBarRequestProcessor }) BackendRdRequestProcessor.EP.registerExtension(BackendNavBarRequestProcessor())
  // Only remote sessions that exist at call time are covered. This is why undo-spy creates its
  // guest session before calling this.
  for (session in ClientSessionsManager.getAppSessions(ClientKind.REMOTE)) {
    if (session.getServiceIfCreated(BackendPatchEngineHost::class.java) == null) session.registerService(BackendPatchEngineHost::class.java, BackendPatchEngineHost::class.java)
    if (session.getServiceIfCreated(BackendMarkupSuppressors::class.java) == null) session.registerService(BackendMarkupSuppressors::class.java, BackendMarkupSuppressors::class.java)
    for (projectSession in session.projectSessions) {
      if (projectSession.getServiceIfCreated(BackendFileEditorHost::class.java) == null) projectSession.registerService(BackendFileEditorHost::class.java, BackendFileEditorHost::class.java)
    }
  }
}

/** A file editor of the example host. */
class ExampleFileEditor(override val file: VirtualFile) : FileEditor, UserDataHolder by UserDataHolderBase()

class ExampleEditorProvider(override val editorTypeId: String) : FileEditorProvider

/** Builds a plain [FileEditorModel] for the files whose names end with [suffix]. */
class ExampleModelCreator(private val suffix: String) : BackendFileEditorModelCreator {
  /**
   * The creator registered with "" accepts every file, since every name ends with "". toString
   * names the suffix, so the printed model shows which creator built it.
   */
  override fun accept(session: ClientProjectSession, file: VirtualFile, provider: FileEditorProvider) = file.name.endsWith(suffix)
  override fun createModel(session: ClientProjectSession, lifetime: Lifetime, editorWithProvider: FileEditorWithProvider) =
    object : FileEditorModel() { override fun toString() = "FileEditorModel($suffix, ${editorWithProvider.provider.editorTypeId})" }
}

/**
 * Gives each opened editor a fresh id starting at 1. The counter is shared by every job in the
 * process.
 */
private val editorIds = AtomicInteger()

/** Opens [file] in a file editor for the project session [session] through the plug-in's model creation. */
fun openExampleEditor(session: ClientProjectSession, file: VirtualFile): Pair<FileEditor, FileEditorIdAndModel> {
  // The two creators, ".png" and "", are registered only when the extension point is empty, so
  // repeated opens add them once.
  if (BackendFileEditorModelCreator.EP.extensionList.isEmpty()) listOf(".png", "").forEach { BackendFileEditorModelCreator.EP.registerExtension(ExampleModelCreator(it)) }
  val editor = ExampleFileEditor(file)
  // The client id is assigned before the model is created. getClientIdByFileEditor reads it back
  // later.
  ClientFileEditorManager.assignClientId(editor, session.clientId)
  val provider = ExampleEditorProvider("text-editor")
  // createEditorModel runs inside runBlocking, so the caller waits until the model exists.
  return editor to runBlocking {
    createEditorModel(RdFileEditorId(editorIds.incrementAndGet()), BackendFileEditorHost.getInstance(session), file, provider, Host.lifetime, FileEditorWithProvider(editor, provider), editor)
  }
}

/** Types [text] into [file]'s document as one undoable command of [groupId]. */
fun typeCommand(file: VirtualFile, text: String, groupId: Any?) {
  val document = FileDocumentManager.getInstance().getDocument(file) as DocumentImpl
  val action = object : UndoableAction {
    override val affectedDocuments = arrayOf<DocumentReference?>(DocumentReference(file, document))
    // Undo removes the text only while the document still ends with it; otherwise the text is left
    // as it is. Redo appends the text.
    override fun undo() { document.text = document.text.removeSuffix(text) }
    override fun redo() { document.text += text }
  }
  // The command first applies the text through redo and then records the action. The undo manager
  // can later reverse it, and the commands are grouped by groupId.
  CommandProcessor.getInstance().executeCommand(Host.project, {
    action.redo()
    UndoManager.getInstance(Host.project).undoableActionPerformed(action)
  }, "Typing", groupId)
}

/**
 * The name becomes the temp file's suffix, so "logo.png" gives a file ending in logo.png. The file
 * is deleted when the JVM exits.
 */
fun exampleFile(name: String): VirtualFile = VirtualFile(File.createTempFile("example", name).apply { deleteOnExit() })

/** "0-5:KEYWORD,6-9:STRING" as highlighters with those ranges and keys. */
fun parseHighlighters(text: String): List<RangeHighlighter> = text.split(',').filter { it.isNotBlank() }.map { item ->
  val (range, key) = (item.split(':') + "").let { it[0] to it[1] }
  // An item without a dash, or with non-numbers, throws here. Blank items were dropped by the
  // filter above.
  val (start, end) = range.split('-').map { it.trim().toInt() }
  RangeHighlighter(start, end).also { it.textAttributesKeys = arrayOf(TextAttributesKey(key)) }
}

/**
 * Only IllegalArgumentException is caught and printed. Any other exception propagates to the job.
 */
private fun <T> refused(action: () -> T) = try { action() } catch (e: IllegalArgumentException) { println("refused: $e") }

val undoJobs: Map<String, (List<String>) -> Unit> = mapOf(
  // undo [word...]: types each word as a command, then sends the client's undo, redo, flush and a mismatching undo
  "undo" to { inputs ->
    registerUndoServices()
    val session = Host.controllerSession
    val file = exampleFile(".txt")
    // This editor id is the one the undo and redo requests name.
    val editorId = openExampleEditor(Host.controllerProjectSession, file).second.fileEditorId
    val fileId = file.bind(session)
    val words = inputs.ifEmpty { listOf("hello", "world") }
    // Words after the first get a leading space. "hello" then "world" leaves the document "hello
    // world", in two commands of groups word0 and word1.
    words.forEachIndexed { i, word -> typeCommand(file, (if (i > 0) " " else "") + word, "word$i") }
    val engine = getEngine(session)
    val projectId = getOrCreateRdProjectId(Host.project)
    val undoManager = UndoManager.getInstance(Host.project) as BackendUndoManager
    val document = FileDocumentManager.getInstance().getDocument(file)
    fun send(label: String, request: Any) {
      // The sent list is cleared so that each label shows only the pushes caused by its own
      // request.
      engine.sent.clear()
      refused { runBlocking { engine.requests.startSuspending(request) } }
      // getStackSize is asked with a null editor: true for the undo stack, false for the redo
      // stack.
      println("$label: pushed ${engine.sent}; document '${document.text}'; undo ${undoManager.getStackSize(null, true)}, redo ${undoManager.getStackSize(null, false)}")
    }
    val n = words.size
    // With the default two words, the undo request carries 1,1 and 1,1, and the redo request
    // carries 2,2 and 0,0. Later, the request with 9s is the one labelled as having other sizes.
    send("undo", RdUndoRedoRequest(projectId, editorId, true, listOf(fileId), listOf(n - 1, n - 1), listOf(1, 1)))
    send("redo", RdUndoRedoRequest(projectId, editorId, false, listOf(fileId), listOf(n, n), listOf(0, 0)))
    // A "!" of group "same" is typed before the flush and again after it. The print after the
    // second one shows the undo stack size, to see whether the flush kept them apart.
    typeCommand(file, "!", "same")
    send("flush", RdUndoFlushRequest(projectId))
    typeCommand(file, "!", "same")
    println("another '!' of the same group after the flush: undo ${undoManager.getStackSize(null, true)}")
    send("undo with other sizes", RdUndoRedoRequest(projectId, editorId, true, listOf(fileId), listOf(9, 9), listOf(9, 9)))
    // Id -1 is never issued, because the editor counter starts at 1.
    send("unknown editor", RdUndoRedoRequest(projectId, RdFileEditorId(-1), true, listOf(fileId), listOf(0), listOf(0)))
  },
  // undo-spy [groupId...]: runs a command for each group id (a number as an Int) and prints what each remote client got
  "undo-spy" to { inputs ->
    Host.remoteSession("guest").also { Host.projectSession(it) }
    // The guest session is created before registration, so the guest also gets the services.
    registerUndoServices()
    val file = exampleFile(".txt")
    // Numeric group ids are passed as Int, so "42" becomes 42 while "typing" stays a String.
    inputs.ifEmpty { listOf("typing", "42") }.forEach { typeCommand(file, "x", it.toIntOrNull() ?: it) }
    // Prints, for each remote session, what its engine was sent.
    for (session in ClientSessionsManager.getAppSessions(ClientKind.REMOTE)) {
      println("${session.name}:")
      getEngine(session).sent.forEach { println("  $it") }
    }
  },
  // editor-model [fileName...]: opens each file for the controller, sets an open request, and prints the client of each editor
  "editor-model" to { inputs ->
    registerUndoServices()
    // The default names include a ".png" file and a plain text file. The printed model shows which
    // creator built each one.
    for (name in inputs.ifEmpty { listOf("notes.txt", "logo.png") }) {
      val (editor, idAndModel) = openExampleEditor(Host.controllerProjectSession, exampleFile(name))
      // The lookup by id is checked by identity against the editor that was opened.
      val found = BackendFileEditorHost.getInstance(Host.controllerProjectSession).getEditor(idAndModel.fileEditorId) === editor
      println("$name: ${idAndModel.fileEditorId} ${idAndModel.model}, editor found by id: $found, client ${getClientIdByFileEditor(editor)}")
    }
    val composite = FileEditorCompositeModel()
    applyOpenRequest(composite, OpenWithFocusRequest(true))
    println("open request: ${composite.openWithFocus.value}")
    // This editor was never given a client id, so the print shows the lookup for an editor with
    // none.
    println("editor with no client: ${getClientIdByFileEditor(ExampleFileEditor(exampleFile("x")))}")
  },
  // nav-bar: sends the client's navigation bar request, then one that no processor takes
  "nav-bar" to { _ ->
    registerUndoServices()
    val engine = getEngine(Host.controllerSession)
    runBlocking { engine.requests.startSuspending(RdNavigationBarRequest()) }
    println("navigation bar request processed, pushed ${engine.sent}")
    // No processor takes a plain string. refused prints the error only if it is an
    // IllegalArgumentException.
    refused { runBlocking { engine.requests.startSuspending("unknown request") } }
  },
  // highlighter-diff OLD NEW: ranges as "start-end:KEY,..."; prints the highlighters only in the old and only in the new
  "highlighter-diff" to { inputs ->
    val old = parseHighlighters(inputs.getOrElse(0) { "0-5:KEYWORD,6-9:STRING,10-12:NUMBER" })
    // In the defaults, 0-5 KEYWORD is in both lists and 6-9 changes its key from STRING to
    // COMMENT. 10-12 appears only in the old list and 13-15 only in the new.
    val new = parseHighlighters(inputs.getOrElse(1) { "0-5:KEYWORD,6-9:COMMENT,13-15:STRING" })
    val (removed, added) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))
    // Each highlighter prints as start-end followed by its keys' external names. A highlighter
    // without keys prints "null".
    fun List<RangeHighlighter>.show() = joinToString { "${it.startOffset}-${it.endOffset}:${it.textAttributesKeys?.joinToString { k -> k.externalName }}" }
    println("only in old: ${removed.show()}")
    println("only in new: ${added.show()}")
  },
)
