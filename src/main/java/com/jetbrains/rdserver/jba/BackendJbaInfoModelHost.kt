/*
 * Gives backend code, per client session, access to account data and license operations by
 * forwarding them over the session's protocol to a JbaInfoModel. Each suspend method builds a
 * params object, awaits the remote call with startSuspending, and converts the reply with
 * fromModel. The two properties are live views mapped from the model's jbaAuthData, so they follow
 * its changes.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService.AgreementAcceptanceResult
import com.intellij.ui.JBAccountInfoService.JBAData
import com.intellij.ui.JBAccountInfoService.JbaServiceConfiguration
import com.intellij.ui.JBAccountInfoService.LicenseListResult
import com.intellij.ui.JBAccountInfoService.LoginMode
import com.intellij.ui.JBAccountInfoService.LoginResult
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LoginParams
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.protocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  companion object {
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
  }

  /**
   * The getter reads session.protocol on every access instead of caching the model.
   */
  private val jbaInfoModel: JbaInfoModel
    get() = session.protocol.jbaInfoModel

  /**
   * Computed at construction, so the session's protocol must already be reachable when this
   * service is created; the value is null when jbaAuthData or its jbaUser is null.
   */
  val userData: IPropertyView<JBAData?> =
    jbaInfoModel.jbaAuthData.map { it?.jbaUser?.fromModel() }

  /**
   * Null whenever no auth data is present, following the same source property as userData.
   */
  val idToken: IPropertyView<String?> =
    jbaInfoModel.jbaAuthData.map { it?.idToken }

  suspend fun getServiceConfiguration(): JbaServiceConfiguration {
    val modelResult = jbaInfoModel.getServiceConfiguration.startSuspending(Unit)
    return modelResult.fromModel()
  }

  suspend fun performLogin(
    loginMode: LoginMode,
    authProviderId: String?,
  ): LoginResult {
    val modelResult = jbaInfoModel.performLogin.startSuspending(
      LoginParams(
        loginMode = loginMode.toModel(),
        authProviderId = authProviderId,
      )
    )
    return modelResult.fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): LicenseListResult {
    val modelResult = jbaInfoModel.getAvailableLicenses.startSuspending(
      GetLicensesParams(productCode = productCode)
    )
    return modelResult.fromModel()
  }

  /**
   * IssueTrialLicenseParams is built positionally, so consentOptions must stay before productCode.
   */
  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): LicenseListResult {
    val modelResult = jbaInfoModel.issueTrialLicense.startSuspending(
      IssueTrialLicenseParams(consentOptions, productCode)
    )
    return modelResult.fromModel()
  }

  /**
   * The dry run reuses GetLicensesParams, which carries only productCode, so it has no consent
   * options.
   */
  suspend fun dryRunIssueTrialLicense(productCode: String): LicenseListResult {
    val modelResult = jbaInfoModel.issueTrialLicenseDryRun.startSuspending(
      GetLicensesParams(productCode = productCode)
    )
    return modelResult.fromModel()
  }

  suspend fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version,
  ): AgreementAcceptanceResult {
    // The accepted Version crosses the protocol as its toString form.
    val modelResult = jbaInfoModel.recordAgreementAcceptance.startSuspending(
      RecordAgreementAcceptanceParams(
        productCode = productCode,
        documentName = documentName,
        acceptedVersion = acceptedVersion.toString(),
      )
    )
    return modelResult.fromModel()
  }
}
