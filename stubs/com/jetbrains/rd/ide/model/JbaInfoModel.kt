// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty

/** The client's side of the account service: its sign-in, and the calls it answers. */
class JbaInfoModel {
  val jbaAuthData = OptProperty<AuthData>()
  val getServiceConfiguration = RdCall<Unit, ServiceConfiguration>()
  val performLogin = RdCall<LoginParams, LoginResult>()
  val getAvailableLicenses = RdCall<GetLicensesParams, LicenseListResult>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, LicenseListResult>()
  val issueTrialLicenseDryRun = RdCall<GetLicensesParams, LicenseListResult>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, AgreementResult>()

  data class User(val id: String, val loginName: String?, val email: String?, val presentableName: String?)
  data class AuthData(val idToken: String, val jbaUser: User)
  data class ServiceConfiguration(val accountServerUrl: String?)
  enum class LoginMode { AUTO, BROWSER, TOKEN }

  sealed class LoginResult {
    data class Success(val jbaUser: User) : LoginResult()
    data class Failure(val errorMessage: String) : LoginResult()
  }

  sealed class LicenseListResult {
    data class LicenseList(val licenseIds: List<String>) : LicenseListResult()
    data object LoginRequired : LicenseListResult()
    data class RequestDeclined(val errorMessage: String) : LicenseListResult()
  }

  sealed class AgreementResult {
    data object Success : AgreementResult()
    data class Failure(val errorMessage: String) : AgreementResult()
  }
}

val Protocol.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class.java) { JbaInfoModel() }
