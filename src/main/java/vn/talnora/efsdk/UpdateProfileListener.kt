package vn.talnora.efsdk

interface UpdateProfileListener {
    /**
     * The names are equal when the update did not change the username.
     */
    fun onUpdateProfileSuccess(oldUsername: String, newUsername: String)
}
