package com.jetbrains.rdserver.options

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.Settings
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.rd.util.lifetime.Lifetime

/** The configurables of a settings session, by id. */
internal fun groupProvider(storage: BackendConfigurablesStorage): () -> Map<String, Configurable> = { storage.configurables }

/**
 * The host's [Settings] for the configurables of [remoteSession]: [Settings.find] looks them up in [providers];
 * [Settings.select] opens one on the client, and it may then be changed, so the next apply checks it.
 */
internal fun mySettingsProvider(
  remoteSession: RemoteSettingsSession,
  host: BackendRemoteSettingsHost,
  probablyChangedConfigurables: MutableSet<UnnamedConfigurable>,
  providers: List<() -> Map<String, Configurable>>,
): Settings = object : Settings() {
  override fun find(id: String): Configurable? = providers.firstNotNullOfOrNull { it()[id] }

  override fun select(configurable: Configurable) {
    val id = providers.firstNotNullOfOrNull { provider -> provider().entries.firstOrNull { it.value === configurable }?.key } ?: return
    probablyChangedConfigurables.add(configurable)
    remoteSession.selectConfigurable.fire(id)
  }
}

internal fun Configurable.asTopComponentProvider(): Configurable.TopComponentProvider? = this as? Configurable.TopComponentProvider

/** The controller a top component reports progress through, to [model] while this lifetime lives. */
internal fun Lifetime.createComponentControllerProvider(model: TopComponentControllerModel, host: BackendRemoteSettingsHost) =
  object : Configurable.TopComponentController {
    override fun showProgress(start: Boolean) {
      if (isAlive) model.showProgress.set(start)
    }
  }
