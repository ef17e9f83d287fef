// Stand-in for the host platform (plain; see README).
package com.intellij.ui

/**
 * Result types only; the platform's interface also declares account and login methods.
 */
interface JBAccountInfoService {
  data class JBAData(val id: String, val loginName: String?, val email: String?, val presentableName: String?)
  data class JbaServiceConfiguration(val accountServerUrl: String?)
  enum class LoginMode { AUTO, BROWSER, TOKEN }

  sealed class LoginResult {
    data class LoginSuccessful(val jbaUser: JBAData) : LoginResult()
    data class LoginFailed(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    data class LicenseList(val licenseIds: List<String>) : LicenseListResult()
    data object LoginRequired : LicenseListResult()
    data class RequestDeclined(val errorMessage: String) : LicenseListResult()
  }

  sealed class AgreementAcceptanceResult {
    data object Success : AgreementAcceptanceResult()
    data class Failure(val errorMessage: String) : AgreementAcceptanceResult()
  }
}
