/*
 * Hosts the backend side of a remote settings dialog for one client session and optional project,
 * publishing a RemoteSettingsSession into the shared protocol model. bind runs a first refresh on
 * the EDT and then refreshes again whenever a plugin loads or is about to unload. A refresh either
 * creates a session or marks the current one for disposal and waits until the other side reports
 * it can be disposed. Each session maps configurable models to Swing components built lazily,
 * forwards apply, reset and modification checks to the configurables, and disposes the components
 * on apply or cancel. The log, bundle and key texts come from cached tables read through
 * decipherString.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withExplicitClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.remoteSettingsModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.system.measureTimeMillis

/**
 * One instance serves one client session; the project is null for an application-level host, and
 * its rd id forms the session key.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {

  // Here we are tracking all created configurables and their components
  private val initializedConfigurables = IdentityHashMap<Configurable, JComponent>()

  // set while a refresh is scheduled but has not started yet
  private val isRefreshRequested = AtomicBoolean(false)

  /**
   * Key into model.remoteSettingsSessions; every refresh reads and writes only this slot, so hosts
   * with different project ids do not replace each other's sessions.
   */
  private val key = RemoteSettingsSessionKey(project?.rdProjectId)

  /**
   * Read from the session protocol on each access rather than stored.
   */
  private val model: RemoteSettingsModel get() = session.protocol.remoteSettingsModel

  /**
   * Returns the cached component for this configurable instance; with createIfNeeded false a
   * missing entry yields null instead of building one.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val existingComponent = initializedConfigurables[configurable]
    if (existingComponent != null || !createIfNeeded) {
      return existingComponent
    } else {
      // Built once per configurable and kept until disposeComponents, so repeated content requests
      // reuse the same Swing tree.
      val newComponent = ConfigurableCardPanel.createConfigurableComponent(configurable)
      initializedConfigurables[configurable] = newComponent
      return newComponent
    }
  }

  /**
   * Releases the UI of every configurable that got a component, then forgets them all so the next
   * getComponent call builds fresh ones.
   */
  private fun disposeComponents() {
    initializedConfigurables.keys.forEach { configurable ->
      configurable.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * The returned Job covers only the first refresh and the subscription; later refreshes are
   * launched separately by requestRefresh.
   */
  fun bind(): Job {
    return lifetime.coroutineScope.launch {
      withContext(Dispatchers.EDT) {
        refreshRemoteSettingsModel()
      }

      // The connection is tied to a disposable nested in the lifetime, so the listener is dropped
      // when the host's lifetime ends; it is only subscribed after the first refresh has finished.
      ApplicationManager.getApplication().messageBus
        .connect(lifetime.createNestedDisposable())
        .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
          // Both plugin events change the set of available configurables, so both trigger a
          // rebuild.
          override fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
            requestRefresh()
          }

          override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
            requestRefresh()
          }
        })
    }
  }

  /**
   * Coalesces bursts of requests: only the first call while the flag is false launches a
   * coroutine, and later calls return until that coroutine starts.
   */
  private fun requestRefresh() {
    if (isRefreshRequested.compareAndSet(false, true)) {
      lifetime.coroutineScope.launch(Dispatchers.EDT) {
        // The flag is cleared before refreshing, so a request that arrives during the refresh
        // schedules one more run instead of being lost.
        isRefreshRequested.set(false)
        refreshRemoteSettingsModel()
      }
    }
  }

  /**
   * Decides per call among four cases: no session yet, a session the other side has released, a
   * session already waiting for release, or a live session that must first be asked to wind down.
   */
  private suspend fun refreshRemoteSettingsModel() {
    // Only the low 32 bits of the long literal are kept by toInt.
    val salt = 56561755920720L.toInt()
    val remoteSettingsSessions = model.remoteSettingsSessions
    val previousSession = remoteSettingsSessions[key]
    when {
      previousSession == null -> {
        LOG.trace(decrypt(1331613234, -1331617454, salt))
        val newSession = createNewSession()
        remoteSettingsSessions[key] = newSession
      }
      // The other side has finished with the old session, so it is replaced directly.
      previousSession.canBeDisposed.value -> {
        LOG.trace(decrypt(1331613237, 1331619666, salt))
        val newSession = createNewSession()
        remoteSettingsSessions[key] = newSession
      }
      // A previous refresh already asked for disposal; the watcher installed then will request
      // another refresh.
      previousSession.plannedToDispose.value -> {
        LOG.trace(decrypt(1331613239, 1331615988, salt))
      }
      else -> {
        LOG.trace(decrypt(1331613236, 1331595890, salt))
        // Marks the live session and watches canBeDisposed; once it turns true, requestRefresh
        // runs this method again and the second branch swaps in a new session.
        previousSession.plannedToDispose.set(true)

        previousSession.canBeDisposed.advise(lifetime) { canBeDisposed ->
          val lambdaSalt = 72637667105726L.toInt()
          LOG.trace(decrypt(1180175563, 1180192050, lambdaSalt) + canBeDisposed + "")
          if (canBeDisposed) {
            LOG.trace(decrypt(1180175562, 1180178817, lambdaSalt))
            requestRefresh()
          }
        }
      }
    }
  }

  /**
   * Built on the default dispatcher, away from the EDT. A client that is not the controller
   * receives a session with no configurables and no handlers.
   */
  private suspend fun createNewSession(): RemoteSettingsSession = withContext(Dispatchers.Default) {
    if (!session.isController) {
      return@withContext RemoteSettingsSession(emptyList(), emptyList())
    }
    val configurablesStorage = BackendConfigurablesStorage(project)

    // The storage supplies both the configurable and the group lists, and later resolves incoming
    // configurable ids.
    val remoteSettingsSession = RemoteSettingsSession(configurablesStorage.configurablesInfos, configurablesStorage.groupInfos)
    // Collects every configurable whose model was opened; on apply only those are checked for
    // modification.
    val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()
    val allProviders = listOf(groupProvider(configurablesStorage))
    val settings = mySettingsProvider(remoteSettingsSession, this@BackendRemoteSettingsHost, probablyChangedConfigurables, allProviders)
    // Invisible panel that serves as the data context for transferred components, answering
    // Settings.KEY with this session's settings.
    val dataContextPanel = JPanel()

    // The provider is registered only if the lifetime is still alive, and it is removed when that
    // lifetime ends.
    lifetime.bracketIfAlive({
                              DataManager.registerDataProvider(dataContextPanel) { dataId ->
                                if (Settings.KEY.`is`(dataId)) settings
                                else null
                              }
                            }, {
                              DataManager.removeDataProvider(dataContextPanel)
                            })

    // A session-wide apply checks and applies the opened configurables, then drops their
    // components so a reopened dialog starts from fresh UI.
    remoteSettingsSession.apply.advise(lifetime) {
      applyChangesIfNeed(probablyChangedConfigurables)
      probablyChangedConfigurables.clear()
      disposeComponents()
    }
    // Cancel discards the same state without applying anything.
    remoteSettingsSession.cancel.advise(lifetime) {
      probablyChangedConfigurables.clear()
      disposeComponents()
    }

    // Deferred until the first content component is built, so a session that never shows content
    // never creates the spotlights manager.
    val spotlightsManager = lazy {
      BackendSpotlightsManager(project, allProviders, remoteSettingsSession, lifetime, lifetime.coroutineScope)
    }

    // Runs once for each configurable model the other side adds, with a lifetime that ends when
    // that model is removed.
    remoteSettingsSession.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
      val configurable = configurablesStorage.getConfigurable(configurableId)
      // An unknown id is logged and answered with a label instead of a component.
      if (configurable == null) {
        showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
        return@view
      }
      probablyChangedConfigurables.add(configurable)
      initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
    }

    LOG.trace(SessionStrings.decrypt(1857201017, 1857198905, 102668755448226L.toInt()))
    remoteSettingsSession
  }

  /**
   * Wires one configurable model to its configurable. Calls into the configurable run under the
   * local client id.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    // The component is created up front, before any content request, so later requests reuse it.
    val component = withExplicitClientId(ClientId.localId) { getComponent(configurable, createIfNeeded = true) }
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      withExplicitClientId(ClientId.localId) { configurable.reset() }
    }
    // Works as a request and reply: each check signal writes the current isModified value back
    // into the model.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      configurableModel.isModified.set(withExplicitClientId(ClientId.localId) { configurable.isModified })
    }
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lifetime, contentComponentModel ->
      createComponent(contentComponentModel, configurable, component, lifetime, spotlightsManager.value, dataContextPanel)
    }
    // The top component is wired only when the configurable provides one.
    configurable.asTopComponentProvider()?.let { topComponentProvider ->
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lifetime, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, lifetime)
      }
    }
  }

  private fun showConfigurableNotFoundError(configurableId: String, configurableModel: ConfigurableModel, lifetime: Lifetime) {
    val msg = SplitBackendBundle.message(decrypt(-737453971, -737454146, 135363746795268L.toInt()), configurableId)
    LOG.error(msg)
    // Every non-null content model requested for the missing configurable gets a label with the
    // same message.
    configurableModel.contentComponent.advise(lifetime) { contentComponentModel ->
      if (contentComponentModel != null) {
        val content = BeControlConfigurableComponentContent(label(msg))
        contentComponentModel.content.set(content)
      }
    }
  }

  /**
   * Fills a content model with the configurable's Swing component wrapped for transfer to the
   * client, or with empty content when no component exists.
   */
  private fun createComponent(
    contentComponent: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    if (configurableComponent == null) {
      contentComponent.content.set(EmptyConfigurableComponentContent())
      return
    }

    // Reading spotlightsManager.value at the call site above is what first creates the lazy
    // manager.
    spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)

    // Passing the data context panel lets code inside the transferred component resolve
    // Settings.KEY.
    val component = createDirectTransferComponent(
      lifetime,
      session,
      configurableComponent,
      dataProviderComponent = dataContextPanel,
    )
    // Marks the root pane with SETTINGS_HOST_WINDOW_KEY when the component's window is a JDialog;
    // any other window, or none, is left unmarked.
    val window = SwingUtilities.getWindowAncestor(configurableComponent)
    (window as? JDialog)?.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
    contentComponent.content.set(BeControlConfigurableComponentContent(component))
  }

  /**
   * The controller model is published to the top component model before the center component is
   * built, and the provider receives a controller provider bound to the same lifetime.
   */
  private fun createComponent(
    topComponent: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime,
  ) {
    val controllerModel = TopComponentControllerModel().also { topComponent.topComponentControllerModel.set(it) }
    val centerComponent = topComponentProvider.getCenterComponent(lifetime.createComponentControllerProvider(controllerModel, this))
    val topComponentBeControl = createDirectTransferComponent(lifetime, session, centerComponent)
    topComponent.topComponent.set(topComponentBeControl)
  }

  /**
   * Runs in two timed phases: first filters the opened configurables by isModified, then applies
   * only the modified ones.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    var isModifiedErrors = 0
    val listOfActuallyChangedConfigurables = mutableListOf<UnnamedConfigurable>()
    val isModifiedCheckingTime = measureTimeMillis {
      listOfActuallyChangedConfigurables.addAll(
        probablyChangedConfigurables.filter { configurable ->
          try {
            // A Throwable from isModified is counted and logged, and that configurable counts as
            // unmodified and is not applied.
            withExplicitClientId(ClientId.localId) { configurable.isModified }
          }
          catch (e : Throwable) {
            isModifiedErrors++
            LOG.error(e)
            false
          }
        })
    }
    var errors = 0
    val applyTime = measureTimeMillis {
      listOfActuallyChangedConfigurables.forEach { configurable ->
        try {
          withExplicitClientId(ClientId.localId) { configurable.apply() }
        }
        catch (e: ConfigurationException) {
          LOG.warn(e)
          showOnApplyExceptionMessage(e, configurable)
        }
        catch (e: Throwable) {
          errors++
          LOG.error(e)
        }
      }
    }
    val salt = 18367228947369L.toInt()
    val logMessage =
      decrypt(1948810434, -1948799744, salt) + isModifiedCheckingTime +
      decrypt(1948810435, -1948781685, salt) + applyTime +
      decrypt(1948810436, 1948810522, salt) + probablyChangedConfigurables.size +
      decrypt(1948810437, -1948803896, salt) + listOfActuallyChangedConfigurables.size +
      decrypt(1948810438, -1948786963, salt) + isModifiedErrors +
      decrypt(1948810439, 1948795410, salt) + errors
    // Slow runs are logged at warn level. For example, a 40 ms check and a 1200 ms apply exceed
    // the 1000 ms apply limit and warn; 40 ms and 300 ms only trace.
    if (isModifiedCheckingTime > 100 || applyTime > 1000) {
      LOG.warn(decrypt(1948810456, -1948789321, salt) + logMessage)
    }
    else {
      LOG.trace(logMessage)
    }
  }

  /**
   * Shows a modal error built as HTML, with the configurable's display name when it is a
   * Configurable and a generic heading otherwise, followed by the exception's HTML message.
   */
  private fun showOnApplyExceptionMessage(e: ConfigurationException, configurable: UnnamedConfigurable) {
    val salt = 136299205204709L.toInt()
    val message = HtmlBuilder()
    val guessedSettingsProject =
      if (configurable is Configurable) {
        message.append(SplitBackendBundle.message(decrypt(-1581920875, 1581938648, salt), configurable.displayName)).br()
        SettingsTreeView.prepareProject(null, configurable)
      }
      else {
        message.append(SplitBackendBundle.message(decrypt(-1581920873, 1581936424, salt))).br()
        null
      }
    // Falls back to the first project session's project when no project can be inferred from the
    // configurable; with no project sessions this is null.
    val actualProject = guessedSettingsProject ?: session.projectSessions.firstOrNull()?.project
    message.append(e.messageHtml)
    @Suppress("DialogTitleCapitalization")
    Messages.showMessageDialog(
      actualProject,
      message.wrapWith(HtmlChunk.html()).toString(),
      e.title,
      Messages.getErrorIcon()
    )
  }

  // Strings of the session creation coroutine, deciphered on first use
  private object SessionStrings {
    /**
     * Key offsets of this table, indexed by the low byte of an entry's first char; they differ
     * from the companion's offsets.
     */
    private val KEY_OFFSETS = intArrayOf(
      187, 156, 149, 216, 52, 135, 213, 233, 182, 19, 87, 4, 254, 238, 148, 6,
      10, 168, 125, 0, 226, 9, 65, 50, 181, 247, 165, 75, 89, 53, 250, 228,
      112, 235, 177, 174, 199, 248, 236, 231, 2, 116, 85, 27, 16, 45, 215, 195,
      61, 237, 71, 221, 104, 91, 57, 68, 200, 186, 197, 141, 244, 251, 203, 5,
      130, 92, 58, 36, 95, 171, 109, 38, 18, 140, 97, 161, 3, 79, 178, 167,
      142, 29, 66, 239, 13, 28, 176, 173, 211, 7, 64, 227, 22, 42, 62, 113,
      152, 163, 51, 60, 82, 48, 74, 40, 229, 249, 26, 253, 127, 31, 159, 118,
      81, 76, 153, 35, 12, 189, 73, 105, 139, 242, 84, 180, 132, 94, 241, 69,
      98, 128, 137, 54, 46, 198, 188, 131, 90, 107, 194, 220, 246, 20, 151, 67,
      114, 164, 39, 63, 192, 224, 252, 162, 243, 33, 179, 218, 201, 133, 14, 219,
      212, 172, 206, 123, 184, 47, 214, 106, 59, 225, 150, 193, 99, 217, 86, 101,
      222, 23, 25, 234, 80, 232, 138, 207, 32, 122, 170, 30, 158, 72, 88, 55,
      70, 111, 78, 136, 115, 202, 21, 154, 196, 77, 1, 120, 155, 93, 205, 11,
      183, 17, 146, 119, 145, 245, 169, 56, 255, 108, 117, 175, 191, 37, 8, 83,
      210, 41, 100, 240, 96, 204, 230, 110, 185, 190, 157, 43, 15, 147, 134, 129,
      24, 209, 44, 103, 121, 124, 223, 143, 34, 160, 126, 144, 208, 102, 166, 49,
    )
    /**
     * Two slots, filled once when the object is first accessed.
     */
    private val encryptedStrings = arrayOfNulls<String>(2).also { table ->
      decodeStringChunks(table, 0, "", 29, 106, intArrayOf(41, 3, 100, 114, 70, 19, 102))
    }
    private val decryptedStrings = arrayOfNulls<String>(2)

    /**
     * Resolves strings through this table with its own table salt, separate from the companion's
     * decrypt.
     */
    fun decrypt(selector: Int, seed: Int, salt: Int): String =
      decipherString(encryptedStrings, decryptedStrings, KEY_OFFSETS, 0x12db, selector, seed, salt)
  }

  /**
   * Companion properties initialize in declaration order, so the tables must stay above
   * SETTINGS_HOST_WINDOW_KEY, whose initializer already calls decrypt; moving the key above them
   * would reach decipherString before the arrays exist.
   */
  companion object {
    private val STRING_CHUNK_MASK = intArrayOf(110, 67, 82, 109, 32, 31, 109)
    private val STRING_KEY_OFFSETS = intArrayOf(
      226, 92, 199, 236, 3, 109, 132, 107, 2, 86, 73, 77, 249, 16, 97, 214,
      115, 137, 232, 68, 245, 55, 28, 42, 184, 59, 145, 141, 79, 76, 166, 54,
      78, 108, 250, 22, 45, 5, 239, 139, 106, 177, 101, 222, 179, 49, 247, 114,
      142, 172, 121, 251, 225, 23, 111, 169, 175, 244, 89, 140, 161, 248, 112, 81,
      26, 209, 185, 99, 87, 37, 154, 157, 183, 88, 167, 136, 57, 46, 127, 160,
      14, 181, 138, 117, 69, 15, 135, 67, 229, 233, 11, 174, 212, 119, 158, 151,
      62, 238, 252, 65, 116, 94, 216, 171, 29, 9, 227, 223, 197, 246, 44, 155,
      178, 242, 190, 56, 17, 198, 182, 64, 36, 213, 38, 220, 255, 27, 202, 75,
      105, 235, 128, 130, 187, 144, 24, 234, 201, 96, 231, 152, 39, 204, 196, 218,
      148, 40, 95, 104, 194, 219, 123, 51, 159, 41, 189, 47, 217, 63, 70, 192,
      205, 237, 254, 241, 50, 186, 221, 170, 253, 200, 118, 224, 129, 210, 30, 35,
      168, 102, 134, 10, 72, 195, 153, 173, 1, 110, 149, 176, 53, 191, 34, 20,
      100, 6, 150, 126, 103, 243, 83, 133, 21, 58, 25, 165, 13, 113, 31, 124,
      208, 18, 193, 180, 82, 228, 91, 12, 8, 98, 240, 147, 230, 85, 61, 131,
      146, 203, 7, 206, 19, 125, 48, 143, 122, 43, 93, 32, 84, 215, 74, 188,
      164, 60, 207, 0, 71, 211, 162, 156, 90, 33, 66, 52, 163, 4, 120, 80,
    )
    /**
     * Filled in two passes; the second starts at the index the first returns, so their entries
     * follow each other in the same table.
     */
    private val encryptedStrings = arrayOfNulls<String>(30).also { table ->
      val next = decodeStringChunks(table, 0, "", 8, 17, STRING_CHUNK_MASK)
      decodeStringChunks(table, next, "", 11, 87, STRING_CHUNK_MASK)
    }
    /**
     * Cache parallel to encryptedStrings and of the same size; a slot holds a result once it has
     * been computed.
     */
    private val decryptedStrings = arrayOfNulls<String>(30)

    /**
     * Marker put on a dialog's root pane by createComponent to flag windows hosting transferred
     * settings components.
     */
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decrypt(471425539, -471424850, 123124298888569L.toInt()))
    private val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)

    /**
     * Resolves strings through the companion's table, key offsets and table salt.
     */
    private fun decrypt(selector: Int, seed: Int, salt: Int): String =
      decipherString(encryptedStrings, decryptedStrings, STRING_KEY_OFFSETS, 0x5761, selector, seed, salt)
  }
}

// Splits a blob of length-prefixed chunks into the table; every char is xor-ed with key ^ mask[index % 7]
private fun decodeStringChunks(table: Array<String?>, startIndex: Int, blob: String, firstChunkLength: Int, key: Int, mask: IntArray): Int {
  // Returns the next free table index so that calls can be chained.
  var index = startIndex
  var chunkLength = firstChunkLength
  // Starts at -1 because each loop turn first steps past a length char, and the first chunk has
  // none.
  var position = -1
  // With nothing to split, no slot is written and startIndex comes back unchanged.
  if (blob.isEmpty()) return index
  while (true) {
    position++
    val chars = blob.substring(position, position + chunkLength).toCharArray()
    for (charIndex in chars.indices) {
      chars[charIndex] = (chars[charIndex].code xor (key xor mask[charIndex % 7])).toChar()
    }
    table[index++] = String(chars).intern()
    // After a chunk, the next char holds the following chunk's length. For example, with a 9-char
    // blob and first length 3, chars 0 to 2 form a chunk, char 3 gives the next length, say 5,
    // chars 4 to 8 form the second chunk, and position 9 ends the loop.
    position += chunkLength
    if (position >= blob.length) return index
    chunkLength = blob[position].code
  }
}

// Deciphers a table entry once and caches it; even and odd chars use separate rolling keys
private fun decipherString(
  table: Array<String?>,
  cache: Array<String?>,
  keyOffsets: IntArray,
  tableSalt: Int,
  selector: Int,
  seed: Int,
  salt: Int,
): String {
  // Selector, call salt and table salt combine into a slot index, limited to 16 bits.
  val slot = (selector xor salt xor tableSalt) and 0xffff
  cache[slot]?.let { return it }
  // A slot outside the table or still null yields an empty string, which is not cached, so a later
  // call looks it up again.
  val chars = table.getOrNull(slot)?.toCharArray() ?: return ""
  // The first char's low byte picks an offset that is subtracted from both starting keys.
  val offset = keyOffsets[chars[0].code and 0xff]
  val mixed = seed xor salt
  // Keys are bytes, so a negative difference wraps: a low byte of 10 with offset 200 gives 10 -
  // 200 + 256 = 66.
  var evenKey = (mixed and 0xff) - offset
  if (evenKey < 0) evenKey += 256
  // The odd-position key starts from the second byte of seed xor salt.
  var oddKey = ((mixed and 0xffff) ushr 8) - offset
  if (oddKey < 0) oddKey += 256
  for (index in chars.indices) {
    if (index % 2 == 0) {
      chars[index] = (chars[index].code xor evenKey).toChar()
      // The key rotates right by 3 within 8 bits and mixes in the char just deciphered, so each
      // char depends on every earlier char of the same parity. For example, 0x81 rotates to 0x30
      // before the xor.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
    }
    else {
      chars[index] = (chars[index].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
    }
  }
  // Interned and cached, so later calls with the same slot return the same instance without
  // deciphering again.
  val result = String(chars).intern()
  cache[slot] = result
  return result
}
