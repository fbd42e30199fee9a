package vn.talnora.efsdk

import vn.talnora.efsdk.local.LocalData

interface LoginSuccessListener {
    /**
     * Fires once the login gate lets the user into the game, with the stored account.
     */
    fun onLoginSuccess(account: LocalData.Account, isRooted: Boolean)
}
