package vn.talnora.efsdk.unity

/** Unity analogue for [LogoutSuccessListener]. */
fun interface LogoutListener {
    /**
     * Shared by logout and silentLogout. It carries no arguments, so the two cannot be told apart.
     */
    fun onDone()
}
