package vn.talnora.efsdk

interface LogoutSuccessListener {
    /**
     * Fires after the stored account and credential have been removed.
     */
    fun onLogoutSuccess()
}
