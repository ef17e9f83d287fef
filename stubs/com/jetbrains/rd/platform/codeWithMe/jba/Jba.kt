// Stand-in for the host platform (plain; see README): converts between the account models and the account service's types.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.intellij.ui.JBAccountInfoService.*
import com.jetbrains.rd.ide.model.JbaInfoModel

/**
 * Converts protocol account models into account-service results, and login modes the other way by
 * matching enum name.
 */
fun JbaInfoModel.User.fromModel() = JBAData(id, loginName, email, presentableName)

fun JbaInfoModel.ServiceConfiguration.fromModel() = JbaServiceConfiguration(accountServerUrl)

fun LoginMode.toModel() = JbaInfoModel.LoginMode.valueOf(name)

fun JbaInfoModel.LoginResult.fromModel(): LoginResult = when (this) {
  is JbaInfoModel.LoginResult.Success -> LoginResult.LoginSuccessful(jbaUser.fromModel())
  is JbaInfoModel.LoginResult.Failure -> LoginResult.LoginFailed(errorMessage)
}

fun JbaInfoModel.LicenseListResult.fromModel(): LicenseListResult = when (this) {
  is JbaInfoModel.LicenseListResult.LicenseList -> LicenseListResult.LicenseList(licenseIds)
  JbaInfoModel.LicenseListResult.LoginRequired -> LicenseListResult.LoginRequired
  is JbaInfoModel.LicenseListResult.RequestDeclined -> LicenseListResult.RequestDeclined(errorMessage)
}

fun JbaInfoModel.AgreementResult.fromModel(): AgreementAcceptanceResult = when (this) {
  JbaInfoModel.AgreementResult.Success -> AgreementAcceptanceResult.Success
  is JbaInfoModel.AgreementResult.Failure -> AgreementAcceptanceResult.Failure(errorMessage)
}
