// The example host's console filter, account, project view data and action update jobs (see README).
package com.jetbrains.rdserver.example

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.ide.IdeView
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.colors.CodeInsightColors
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.actions.*
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.projectView.providers.BackendProjectViewDataProvider
import kotlinx.coroutines.runBlocking
import java.awt.Color
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

val consoleErrorAttributes = TextAttributes(foregroundColor = Color.RED)
val exampleConsoleText = "Build started\nat src/Main.kt:12 ERROR boom\nnothing here"

/** Where the example's hyperlinks were navigated, and whether on the UI thread. */
val navigations = LinkedBlockingQueue<String>()

class FileLink(private val target: String) : HyperlinkInfo {
  override fun navigate(project: Project) { navigations.add("$target (UI thread: ${SwingUtilities.isEventDispatchThread()})") }
}

/** The host's console filter: `name.ext:line` is a hyperlink, `ERROR` is highlighted. */
private val exampleFilter = Filter { line, end ->
  Regex("""([\w/.-]+\.\w+:\d+)|ERROR""").findAll(line).map {
    val start = end - line.length + it.range.first
    if (it.value == "ERROR") Filter.ResultItem(start, start + 5, null, consoleErrorAttributes) else Filter.ResultItem(start, start + it.value.length, FileLink(it.value))
  }.toList().ifEmpty { null }?.let { Filter.Result(it) }
}

private val consoleSetUp by lazy {
  ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(object : ConsoleFilterProvider {
    override fun getDefaultFilters(project: Project) = arrayOf(exampleFilter)
  })
  EditorColorsManager.getInstance().globalScheme.setAttributes(TextAttributesKey("CONSOLE_ERROR_OUTPUT"), consoleErrorAttributes)
  EditorColorsManager.getInstance().globalScheme.setAttributes(CodeInsightColors.HYPERLINK_ATTRIBUTES, TextAttributes(Color.BLUE))
}

/** Registers the plug-in's console filter service as the IDE does, waits for it to bind, and asks it as the client. */
fun applyFilterAsClient(session: ClientProjectSession, text: String, kind: FilterKind = FilterKind.All): List<FilterHighlighterModelBase> {
  consoleSetUp
  session.registerService(BackendConsoleFilterHost::class.java, BackendConsoleFilterHost::class.java)
  session.service<BackendConsoleFilterHost>().also { SwingUtilities.invokeAndWait {} }
  return runBlocking { session.protocolModel.filterProviderModel.applyFilter.startSuspending(ApplyFilterContext(text, kind)) }
}

/** The account service's side of the client: nobody signed in, no licences, logins and trials refused. */
fun answerAsAccountClient(protocol: Protocol) = protocol.jbaInfoModel.run {
  getServiceConfiguration.setSuspend { _, _ -> JbaInfoModel.ServiceConfiguration(accountServerUrl = null) }
  performLogin.setSuspend { _, _ -> JbaInfoModel.LoginResult.Failure("login refused") }
  getAvailableLicenses.setSuspend { _, _ -> JbaInfoModel.LicenseListResult.LoginRequired }
  issueTrialLicense.setSuspend { _, _ -> JbaInfoModel.LicenseListResult.RequestDeclined("trial refused") }
  issueTrialLicenseDryRun.setSuspend { _, _ -> JbaInfoModel.LicenseListResult.RequestDeclined("trial refused") }
  recordAgreementAcceptance.setSuspend { _, _ -> JbaInfoModel.AgreementResult.Failure("not logged in") }
}

/** A data sink that keeps what a provider gives; lazy values are computed when read. */
class RecordingSink : DataSink {
  val values = LinkedHashMap<DataKey<*>, () -> Any?>()
  override fun <T : Any> set(key: DataKey<T>, data: T?) { values[key] = { data } }
  override fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) { values[key] = data }
  override fun <T : Any> lazyNull(key: DataKey<T>) { values[key] = { null } }
  operator fun get(key: DataKey<*>): Any? = values[key]?.invoke()
}

/** A folder `src` with `Main.kt`, in a module of the project. */
fun makeProjectFiles(): Pair<File, File> {
  val root = Files.createTempDirectory("project").toFile()
  val file = File(root, "src/Main.kt").apply { parentFile.mkdirs(); writeText("fun main() {}\n") }
  Host.project.registerService(ModuleManager::class.java, ModuleManager(listOf(Module("app", "$root/app.iml", VirtualFile(root)))))
  return file to file.parentFile
}

/** The data the plug-in gives for a client's project view selection of [files]. */
fun projectViewData(session: ClientProjectSession, files: List<File>): RecordingSink {
  session.registerService(ClientPermissionManager::class.java, ClientPermissionManager::class.java)
  val given = mapOf(BackendDataKeys.PROJECT_SESSION to session, BackendDataKeys.PROJECT_VIEW_SELECTION to BackendProjectViewSelection(files.map { VirtualFile(it) }))
  return RecordingSink().also {
    BackendProjectViewDataProvider().dataSnapshot(it, object : DataSnapshot {
      @Suppress("UNCHECKED_CAST") override fun <T : Any> get(key: DataKey<T>) = given[key] as T?
    })
  }
}

val exampleGuestProjectSession by lazy { Host.projectSession(Host.remoteSession("guest")) }

class FrontendOnlyAction : AnAction("Frontend only"), ActionRemoteBehaviorSpecification {
  override val behavior = ActionRemoteBehavior.FrontendOnly
}

class ExampleGroup(private val children: List<AnAction>) : ActionGroup("Example group") {
  override fun getChildren(e: AnActionEvent?) = children.toTypedArray()
}

/** Updates a registered group and its children as the IDE does, and hands the update's caches to the plug-in. */
fun updateActions(vararg children: AnAction) = runBlocking {
  val group = ExampleGroup(children.toList()).also { ActionManager.getInstance().registerAction("Example.Group", it) }
  val session = Host.controllerSession
  session.registerService(DynamicActionsIdHolder::class.java, DynamicActionsIdHolder::class.java)
  val update = SuspendingUpdateSession()
  update.children(group).forEach { update.presentationSuspend(it) }
  dumpUpdateSessionCaches(update, session, BackendActionConverter(session), BackendActionConverter.Options(), group)
}

private fun textOf(args: List<String>) = if (args.isEmpty()) exampleConsoleText else args.joinToString("\n")

val consoleJobs: Map<String, (List<String>) -> Unit> = mapOf(
  // console-filter [line...]: the client asks the filters for the lines (default: an example text)
  "console-filter" to { args ->
    val text = textOf(args)
    val models = applyFilterAsClient(Host.controllerProjectSession, text)
    println("client receives ${models.size} item(s)")
    models.forEach { println("  \"${text.substring(it.start, it.end)}\" $it") }
  },
  // console-navigate [line...]: the client clicks the first hyperlink the filters found
  "console-navigate" to { args ->
    val text = textOf(args)
    val session = Host.controllerProjectSession
    val link = applyFilterAsClient(session, text).filterIsInstance<FilterHyperlinkModel>().firstOrNull()
    if (link != null) session.protocolModel.filterProviderModel.navigate.fire(FilterNavigationContext(text, FilterKind.All, link))
    println(if (link == null) "no hyperlink in the text" else "client clicks $link\nnavigated to: ${navigations.poll(10, TimeUnit.SECONDS)}")
  },
  // account [productCode]: the account service's answers through the plug-in
  "account" to { args ->
    val product = args.firstOrNull() ?: "IU"
    val session = Host.controllerSession
    answerAsAccountClient(session.protocol)
    session.registerService(BackendJbaInfoModelHost::class.java, BackendJbaInfoModelHost::class.java)
    val host = BackendJbaInfoModelHost.getInstance(session)
    println("user: ${host.userData.value}, id token: ${host.idToken.value}")
    runBlocking {
      println("service configuration: ${host.getServiceConfiguration()}")
      println("login: ${host.performLogin(LoginMode.BROWSER, null)}")
      println("licenses of $product: ${host.getAvailableLicenses(product)}")
      println("trial: ${host.issueTrialLicense(product, emptyList())}")
      println("trial dry run: ${host.dryRunIssueTrialLicense(product)}")
      println("agreement: ${host.recordAgreementAcceptance(product, "privacy", Version(1, 0))}")
    }
  },
  // project-view-data [path...]: a controller's and a guest's selection (default: a new project's src/Main.kt and src)
  "project-view-data" to { args ->
    val files = if (args.isEmpty()) makeProjectFiles().toList() else args.map { File(it).absoluteFile }
    for ((name, session) in listOf("controller" to Host.controllerProjectSession, "guest" to exampleGuestProjectSession)) {
      val data = projectViewData(session, files)
      println("$name, file write access ${ClientPermissionManager.getInstance(session).hasFileWriteAccess()}:")
      data.values.forEach { (key, value) ->
        val v = value()
        println("  $key = " + if (v is Array<*>) v.contentToString() else if (v is IdeView) "directories " + v.directories.contentToString() else v)
      }
    }
  },
  // action-update: a group of a registered action, a separator, an empty, a frontend-only and an unregistered action
  "action-update" to {
    val registered = AnAction("Hello").also { ActionManager.getInstance().registerAction("Example.Hello", it) }
    val (presentations, children, inline) = updateActions(registered, Separator(), EmptyAction(), FrontendOnlyAction(), AnAction("Unregistered"))
    println("presentations: $presentations\nchildren: $children\ninline actions: $inline")
  },
)
