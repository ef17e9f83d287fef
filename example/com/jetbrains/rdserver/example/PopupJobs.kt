// The example host's intention, popup and browser jobs: the IDE's part only (see README).
package com.jetbrains.rdserver.example

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModEditOptions
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import com.jetbrains.ide.model.popups.RdPopupExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rd.ide.model.beUiModel
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor
import com.jetbrains.rdserver.ui.popup.BackendBeAbstractPopup
import com.jetbrains.rdserver.ui.popup.BackendBePopupChooserBuilder
import com.jetbrains.rdserver.ui.popup.BackendPopupModelHost
import com.jetbrains.rdserver.ui.popup.RdBalloon
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefPostData
import org.cef.network.CefRequest
import org.cef.network.CefResponse

/** Registers the plug-in's session services on [session], as the IDE does for each client. */
fun registerPopupServices(session: ClientAppSession) {
  // The popup, balloon and intention-menu jobs below call this on the session they use before
  // building anything on it; intentionMenu passes the project session's app session, because the
  // services are registered per app session.
  session.registerService(BackendFeelLuckyUiHelper::class.java, BackendFeelLuckyUiHelper::class.java)
  session.registerService(BackendPopupModelHost::class.java, BackendPopupModelHost::class.java)
}

/** An intention that prints what it is asked to do. */
open class ExampleIntention(override val text: String, private val preview: String? = null) : IntentionAction {
  /**
   * Prints the intention's text and the name of the file it was invoked on, so the execute step of
   * the intention menu shows which intention ran.
   */
  override fun invoke(project: Project, editor: Editor?, file: PsiFile) = println("  invoked '$text' on ${file.name}")
  /**
   * Gives an HTML preview only when one was passed in; otherwise it returns EMPTY, which is what
   * every example intention except "Convert to block body" answers.
   */
  override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo =
    preview?.let { IntentionPreviewInfo.Html(it) } ?: IntentionPreviewInfo.EMPTY
}

/**
 * Has no preview; only its priority differs from ExampleIntention, and printItems shows that
 * priority for "Import class".
 */
class ExamplePriorityIntention(text: String, override val priority: PriorityAction.Priority) : ExampleIntention(text), PriorityAction

/** An editor of a file of the project. */
fun exampleEditor(file: File): EditorImpl = object : EditorImpl() {
  // Gives the editor the temporary file made in intentionMenu as its file.
  override val virtualFile = VirtualFile(file)
}

/** Three intentions at the caret: an error fix, an intention with options, an inspection run. */
fun exampleIntentions() = CachedIntentions().apply {
  // Fills all three lists of the cache. The second intention is the only one given option actions,
  // so it is the item intentionMenu expects to find with a submenu.
  errorFixes += IntentionActionWithTextCaching(ExamplePriorityIntention("Import class", PriorityAction.Priority.HIGH))
  intentions += IntentionActionWithTextCaching(ExampleIntention("Convert to block body", "<b>fun f() { }</b>"),
                                               listOf(ExampleIntention("Edit intention options"), ExampleIntention("Disable")))
  // A platform intention, shown in the menu beside the two example ones.
  inspectionFixes += IntentionActionWithTextCaching(RunInspectionIntention("Run inspection on the file"))
}

/**
 * Prints one line per item: id, text, kind, priority and the texts of its submenu items; the
 * submenu's own items are printed with a deeper indent.
 */
private fun printItems(items: List<RdPopupMenuModelItem>, indent: String = "  ") = items.forEach {
  println("$indent${it.id} '${it.text.text}' kind=${it.kind} priority=${it.priority} submenu=${it.submenuItems.map { s -> s.text.text }}")
}

/**
 * runBlocking is needed because executeItem and previewItem are started with suspending calls; the
 * job runs once for the controller and once for a new guest.
 */
private fun intentionMenu(session: ClientProjectSession) = runBlocking {
  println("${session.name} (${session.type}):")
  registerPopupServices(session.appSession)
  val file = File.createTempFile("Example", ".kt").apply { deleteOnExit() }
  // The model is bound to the host's lifetime, so it stays alive for the rest of the process.
  val model = AltEnterMenu(session, exampleEditor(file)).createModel(Host.lifetime, exampleIntentions())
  // Requires createModel to have filled the items already; a null value ends the job with a
  // NullPointerException.
  val items = model.items.value!!.items
  printItems(items)
  // Runs the first item, the high-priority error fix, and prints what the call returns.
  println("  execute '${items[0].text.text}': " + model.executeItem.startSuspending(items[0].id))
  // Throws NoSuchElementException if no item has a submenu.
  val withOptions = items.first { it.hasSubmenu }
  println("  preview '${withOptions.text.text}': " + model.previewItem.startSuspending(withOptions.id))
  val request = RdPopupExpandSubmenuRequest(withOptions.id)
  // Setting the request asks the plug-in to fill request.submenu, which the next lines read; both
  // values must be set by then, or the !! throws.
  model.expandSubmenu.set(request)
  println("  submenu of '${withOptions.text.text}':")
  printItems(request.submenu.value!!.items.value!!.items, "    ")
}

private fun guestCommands() {
  // The executor is registered as the application's ModCommandExecutor and records each command it
  // handles in executed.
  val executor = RemoteModCommandExecutor()
  Host.application.registerService(ModCommandExecutor::class.java, executor)
  val guest = Host.remoteSession("guest")
  val context = ActionContext(Host.project)
  val commands = listOf(ModUpdateSystemOptions(mapOf("editor.tabs" to 2)), ModNavigate("Main.kt", 10), ModEditOptions("Options", "tabs"))
  for ((who, clientId) in listOf("guest" to guest.clientId, "host" to ClientId.localId)) {
    for (command in commands) {
      // Cleared before each call so that single() sees only this call's record; single() throws if
      // the call left no record or more than one.
      executor.executed.clear()
      // Runs the command under the given client's id, so the executor can tell the guest from the
      // local host.
      ClientId.withClientId(clientId) { executor.executeInteractively(context, command, null) }
      println("$who interactive $command -> ${executor.executed.single()}")
      executor.executed.clear()
      ClientId.withClientId(clientId) { executor.executeInBatch(context, command) }
      println("$who batch $command -> ${executor.executed.single()}")
    }
  }
}

private fun chooserPopup(items: List<String>) {
  registerPopupServices(Host.controllerSession)
  val list = JList(items.toTypedArray())
  val builder = BackendBePopupChooserBuilder(Host.controllerSession, list)
  builder.setTitle("Choose a file")
  builder.setResizable(true)
  // Called with the chosen item when the popup chooses its selection at the end of this function.
  builder.setItemChosenCallback(Consumer<String> { println("chosen: $it") })
  builder.addListener(object : JBPopupListener {
    override fun onClosed(event: LightweightWindowEvent) = println("closed, ok=${event.isOk}")
  })
  // The cast gives access to the settings sent to the client; a different popup type throws
  // ClassCastException.
  val popup = builder.createPopup() as BackendBeAbstractPopup
  println("popup for the client: title=${popup.settings.title} resizable=${popup.settings.resizable} content=${popup.settings.content?.javaClass?.simpleName}")
  // Index 1 is the second item; with the default list that is Util.kt.
  list.selectedIndex = 1
  println("the client chooses '${list.selectedValue}'")
  popup.chooseSelected()
}

/**
 * Shows the same balloon twice: first the client hides it by firing hideWithResult, then the host
 * hides it itself, printing the client's balloon models before and after each step.
 */
private fun balloon() {
  val session = Host.controllerSession
  registerPopupServices(session)
  val balloons = session.protocol.beUiModel.beBalloons
  // The connection is never disconnected, so the listener stays subscribed for the rest of the
  // process.
  Host.application.messageBus.connect().subscribe(BalloonListener.TOPIC, object : BalloonListener {
    override fun balloonShown(balloon: Balloon) = println("shown; the client's balloons: ${balloons.keys}")
  })
  // The panel gives the relative point a component with a size to be placed against.
  val owner = JPanel().apply { setBounds(0, 0, 200, 100) }
  for (hiddenByClient in listOf(true, false)) {
    val balloon = RdBalloon(session, RdBalloonSettings(JLabel("Build finished"), "Build"))
    balloon.addListener(object : JBPopupListener {
      override fun onClosed(event: LightweightWindowEvent) = println("closed, ok=${event.isOk}; the client's balloons: ${balloons.keys}")
    })
    balloon.show(RelativePoint(owner, Point(20, 30)), Balloon.Position.below)
    // Takes the last model in the map as the one just shown.
    val model = balloons.values.last()
    println("model: title=${model.settings.title} context=${model.context.value} content=${model.content.children.map { it.javaClass.simpleName }}")
    if (hiddenByClient) { println("the client hides it with OK"); model.hideWithResult.fire(true) }
    else { println("the host hides it"); balloon.hide() }
    println("disposed: ${balloon.isDisposed()}; the client's balloons: ${balloons.keys}")
  }
}

class ExampleBrowser : CefBrowser { override val identifier = 1 }

/** A page's query handler: [takes] answers the queries it takes. */
fun cefHandler(name: String, onCancel: (String) -> Unit = { println("  $it told: query cancelled") }, takes: (String, CefQueryCallback) -> Boolean) =
  object : CefMessageRouterHandler {
    // The Boolean from takes tells the router whether this handler took the query.
    override fun onQuery(browser: CefBrowser, frame: CefFrame, queryId: Long, request: String, persistent: Boolean, callback: CefQueryCallback) =
      takes(request, callback)
    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame, queryId: Long) = onCancel(name)
  }

private fun browserQuery() = runBlocking {
  // Three handlers are added in order: echo, failing and waiting.
  val router = BackendCefMessageRouter(null)
  val browser = ExampleBrowser()
  // Takes only requests starting with "echo " and answers success with the rest, so "echo hello"
  // answers "hello".
  router.addHandler(cefHandler("echo") { r, c -> r.startsWith("echo ").also { if (it) c.success(r.removePrefix("echo ")) } }, false)
  router.addHandler(cefHandler("failing") { r, c -> (r == "fail").also { if (it) c.failure(42, "refused") } }, true)
  // Takes "wait" but never calls the callback, so that query stays pending until it is cancelled.
  val waiting = cefHandler("waiting") { r, _ -> r == "wait" }
  router.addHandler(waiting, false)
  val frame = RdCefFrame("main", "", "https://localhost/", true)
  // "unknown" is taken by none of the handlers.
  for (request in listOf("echo hello", "fail", "unknown")) println("'$request' -> ${router.handleQuery(browser, RdCefQuery(1, request, false, frame))}")
  // async lets the pending query start, and delay(100) suspends the main coroutine so that the
  // query reaches the waiting handler before cancelPending is called.
  val pending = async { router.handleQuery(browser, RdCefQuery(2, "wait", false, frame)) }
  delay(100)
  router.cancelPending(null, waiting)
  println("'wait' cancelled by the router -> ${pending.await()}")
}

/** A local server on 127.0.0.1: /old redirects to /hello, /missing is not found, else it answers "<method> <X-User> <body>". */
fun exampleServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
  // The context "/" matches every path.
  createContext("/") { exchange ->
    val path = exchange.requestURI.path
    if (path == "/old") exchange.responseHeaders.add("Location", "/hello")
    exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
    // A missing X-User header joins as "null": GET /hello gives "GET guest " and POST /echo gives
    // "POST null a=1&b=2".
    val body = listOf(exchange.requestMethod, exchange.requestHeaders.getFirst("X-User"), exchange.requestBody.readBytes().decodeToString())
      .joinToString(" ").toByteArray()
    val status = mapOf("/old" to 302, "/missing" to 404)[path] ?: 200
    // A length of -1 tells HttpServer that no body follows, as for the 302 and 404 answers.
    exchange.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
    if (status == 200) exchange.responseBody.write(body)
    exchange.close()
  }
  // Port 0 lets the system choose a free port, read back through server.address.
  start()
}

private fun browserResource() {
  val server = exampleServer()
  try {
    val base = "http://127.0.0.1:${server.address.port}"
    val requests = listOf(
      CefRequest("$base/hello", headers = mapOf("X-User" to "guest")),
      CefRequest("$base/echo", "POST", postData = CefPostData(listOf("a=1".toByteArray(), "&b=2".toByteArray()))),
      CefRequest("$base/missing"),
      CefRequest("$base/old"),
      CefRequest("no such url"),
    )
    for (request in requests) println("${request.getMethod()} ${request.url}\n  ${fetch(request)}")
  }
  finally {
    // Stopping in finally shuts the server down even if a fetch throws.
    server.stop(0)
  }
}

/** Runs one request through the plug-in's resource handler as the browser does. */
fun fetch(request: CefRequest): String {
  val handler = BackendDefaultCefResourceHandler()
  val callback = object : CefCallback { override fun Continue() {}; override fun cancel() {} }
  // If the handler does not take the request, nothing else is asked of it.
  if (!handler.processRequest(request, callback)) return "refused"
  val response = CefResponse()
  val length = IntRef()
  // Fills the response's status, mime type and headers and the expected length.
  handler.getResponseHeaders(response, length, StringRef())
  val body = StringBuilder()
  // A four-byte buffer makes the body arrive over several reads: "GET guest " comes as 4, 4 and 2
  // bytes.
  val chunk = ByteArray(4)
  val read = IntRef()
  // Reads until readResponse returns false.
  while (handler.readResponse(chunk, chunk.size, read, callback)) body.append(String(chunk, 0, read.get()))
  handler.cancel()
  return "status=${response.status} mime=${response.mimeType} length=${length.get()} location=${response.headers["Location"]} body='$body'"
}

/**
 * Every job ignores its inputs except chooser-popup, which uses them as the list items and falls
 * back to three file names when none are given.
 */
val popupJobs: Map<String, (List<String>) -> Unit> = mapOf(
  "intention-menu" to { _ -> intentionMenu(Host.controllerProjectSession); intentionMenu(Host.projectSession(Host.remoteSession("guest"))) },
  "guest-commands" to { _ -> guestCommands() },
  "chooser-popup" to { args -> chooserPopup(args.ifEmpty { listOf("Main.kt", "Util.kt", "README.md") }) },
  "balloon" to { _ -> balloon() },
  "browser-query" to { _ -> browserQuery() },
  "browser-resource" to { _ -> browserResource() },
)
