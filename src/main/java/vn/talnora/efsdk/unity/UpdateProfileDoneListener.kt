package vn.talnora.efsdk.unity

/** Unity analogue for [UpdateProfileListener]. */
fun interface UpdateProfileDoneListener {
    /**
     * Carries no usernames. It only signals that the profile update succeeded.
     */
    fun onDone()
}
