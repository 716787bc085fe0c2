package online.selvira.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.stub.StubServer

/** A fresh stub server and a repository pointed at it, as the app joins them. */
class Env {
    val stub = StubServer().start()
    val repo = newRepository()

    /**
     * Each call builds another repository on the same app context and server, so a test can check
     * what an app restart keeps.
     */
    fun newRepository() = ApiMarketplaceRepository(ApplicationProvider.getApplicationContext(), stub.baseUrl)

    /** Signs [repo] in through the stub's SMS code. */
    fun signIn(phone: String) = runBlocking {
        repo.requestPhoneOtp(phone)
        // The stub has a code for this phone once the request above is made; the !! fails the test
        // otherwise.
        repo.verifyPhoneOtp(phone, stub.codeFor(phone)!!)
    }

    /** Signs in as a seeded user. */
    fun signInAs(userId: String) = signIn(stub.users[userId]!!.getString("phone"))
}
