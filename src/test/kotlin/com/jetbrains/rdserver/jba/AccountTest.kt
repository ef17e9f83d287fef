/*
 * Tests BackendJbaInfoModelHost, which serves account calls through the jbaInfoModel of a client
 * session. userData and idToken follow the model's jbaAuthData. performLogin and the other calls
 * are forwarded to the client, and their answers come back as JBAccountInfoService result types.
 * The first test relies on an example client that refuses everything. The second installs its own
 * suspend handlers on a fresh remote session.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.ui.JBAccountInfoService.*
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rdserver.core.RemoteAppSessionImpl
import com.jetbrains.rdserver.example.Host
import com.jetbrains.rdserver.example.answerAsAccountClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AccountTest {
  private fun accountHost(session: RemoteAppSessionImpl): BackendJbaInfoModelHost {
    // The host service is registered on the given session before getInstance asks for it, so each
    // test gets one on its own session.
    session.registerService(BackendJbaInfoModelHost::class.java, BackendJbaInfoModelHost::class.java)
    return BackendJbaInfoModelHost.getInstance(session)
  }

  @Test
  fun `the example client is signed out and refuses logins, licences and trials`() = runBlocking {
    answerAsAccountClient(Host.controllerSession.protocol)
    val host = accountHost(Host.controllerSession)
    assertNull(host.userData.value)
    assertNull(host.idToken.value)
    assertEquals(JbaServiceConfiguration(null), host.getServiceConfiguration())
    // The client's refusal text is carried into LoginFailed.
    assertEquals(LoginResult.LoginFailed("login refused"), host.performLogin(LoginMode.BROWSER, null))
    // With no signed-in user, listing licenses gives LoginRequired rather than a declined request.
    assertEquals(LicenseListResult.LoginRequired, host.getAvailableLicenses("IU"))
    assertEquals(LicenseListResult.RequestDeclined("trial refused"), host.issueTrialLicense("IU", emptyList()))
    assertEquals(LicenseListResult.RequestDeclined("trial refused"), host.dryRunIssueTrialLicense("IU"))
    assertEquals(AgreementAcceptanceResult.Failure("not logged in"), host.recordAgreementAcceptance("IU", "privacy", Version(1, 0)))
  }

  @Test
  fun `the user and token follow the client's sign-in, and requests reach the client as asked`() = runBlocking {
    val session = Host.remoteSession("account-test")
    val model = session.protocol.jbaInfoModel
    val asked = mutableListOf<Any>()
    // Each handler records the params it is called with and answers Success. The login reply
    // carries no email.
    model.performLogin.setSuspend { _, params -> asked.add(params); JbaInfoModel.LoginResult.Success(JbaInfoModel.User("7", "ann", null, "Ann")) }
    model.recordAgreementAcceptance.setSuspend { _, params -> asked.add(params); JbaInfoModel.AgreementResult.Success }
    val host = accountHost(session)

    // Setting jbaAuthData fills both userData and idToken at once, and null clears both.
    model.jbaAuthData.value = JbaInfoModel.AuthData("token-1", JbaInfoModel.User("7", "ann", "ann@example.org", "Ann"))
    assertEquals(JBAData("7", "ann", "ann@example.org", "Ann"), host.userData.value)
    assertEquals("token-1", host.idToken.value)
    model.jbaAuthData.value = null
    assertNull(host.userData.value)
    assertNull(host.idToken.value)

    // The result's user comes from the login reply, with a null email, not from the earlier auth
    // data.
    assertEquals(LoginResult.LoginSuccessful(JBAData("7", "ann", null, "Ann")), host.performLogin(LoginMode.TOKEN, "provider"))
    assertEquals(AgreementAcceptanceResult.Success, host.recordAgreementAcceptance("IU", "eua", Version(2, 1)))
    // The login mode is mapped to the model's enum, and Version(2, 1) reaches the client as the
    // text 2.1.
    assertEquals(listOf(LoginParams(JbaInfoModel.LoginMode.TOKEN, "provider"), RecordAgreementAcceptanceParams("IU", "eua", "2.1")), asked)
  }
}
