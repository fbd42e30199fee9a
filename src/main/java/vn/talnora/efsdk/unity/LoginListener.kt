package vn.talnora.efsdk.unity

/** Unity analogue for [LoginSuccessListener]. */
fun interface LoginListener {
    /**
     * userId is the account id as text, and token is the account's raw JWT.
     */
    fun onSuccess(userId: String, token: String, isPlayNow: Int, isRooted: Boolean)
}
