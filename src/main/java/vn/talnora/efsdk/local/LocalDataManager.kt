/*
 * Keeps one in-memory LocalData, loaded once from encrypted preferences. Each mutating method
 * edits that shared instance and then calls saveIfNeeded, which writes the JSON only when it
 * differs from what was last loaded or saved. At most one account is allowed: reading the account
 * while the list holds more clears the list.
 */
package vn.talnora.efsdk.local

import android.content.Context
import com.google.gson.Gson
import vn.talnora.efsdk.EFSDK
import vn.talnora.efsdk.lib.CryptoPrefsKit

object LocalDataManager {

    private const val LOCAL_DATA_PREFS_KEY = "localdata_62816478212"

    private val context: Context? by lazy {
        EFSDK.shared().currentContext
    }


    /**
     * Needs a non-null context at first use, because context!! throws otherwise.
     */
    private val localDataCryptoPrefsKit: CryptoPrefsKit<LocalData> by lazy {
        CryptoPrefsKit<LocalData>(
            context = context!!,
            valuePrefsKey = LOCAL_DATA_PREFS_KEY,
            gson = Gson(),
            clazz = LocalData::class.java,
        )
    }

    /**
     * Falls back to an empty list when nothing is stored or the stored JSON has a syntax error.
     */
    private val localData: LocalData by lazy {
        localDataCryptoPrefsKit.run { load() ?: LocalData(accountList = mutableListOf()) }
    }

    /**
     * Throws when there is no single stored account, including when getAccountFromList has just
     * cleared several.
     */
    fun updateJwt(jwt: String) {
        val account = getAccountFromList() ?: throw IllegalStateException("IllegalStateException")
        account.updateJwt(jwt)
        saveIfNeeded()
    }

    fun updateStoredUsername(userName: String) {
        val account = getAccountFromList() ?: throw IllegalStateException("IllegalStateException")
        account.updateStoredUsername(userName)
        saveIfNeeded()
    }

    fun updateIsPlayNow(isPlayNow: Int) {
        val account = getAccountFromList() ?: throw IllegalStateException("IllegalStateException")
        account.updateIsPlayNow(isPlayNow)
        saveIfNeeded()
    }

    fun removeAccount(userName: String) {
        localData.removeAccount(userName)
        saveIfNeeded()
    }

    fun accountIsPlayNow(): Boolean {
        // Reads the first account directly, without the single-account check that
        // getAccountFromList applies.
        val account = localData.accountList.firstOrNull()
        return account != null && account.getIsPlayNow() != 0
    }

    fun checkIsLogin(): Boolean {
        return getAccountFromList() != null
    }

    fun addAccountToList(newAccount: LocalData.Account) {
        // Dropping any account with the same name first keeps names unique in the list.
        localData.removeAccount(newAccount.userName)
        localData.addAccount(newAccount)
        saveIfNeeded()
    }


    fun getAccountFromList(): LocalData.Account? {// only one stored account is allowed; more than one clears the list
        val accountList = localData.accountList
        return if (accountList.size > 1) {
            localData.removeAllAccounts()
            saveIfNeeded()
            null
        } else {
            accountList.firstOrNull()
        }
    }

    private fun saveIfNeeded() {
        val filteredLoginFlowPassed = localData.filteredLoginFlowPassed()
        localDataCryptoPrefsKit.saveIfNeeded(filteredLoginFlowPassed)
    }

    // 儲存使用者憑證到加密的 sharedPrefs
    fun saveCredential(value: String){
        // Kept under its own key in the same encrypted file, apart from the account JSON and its
        // save cache.
        localDataCryptoPrefsKit.save("user_credential", value)
    }

    // 讀取加密的使用者憑證
    fun loadCredential(): String{
        return localDataCryptoPrefsKit.load("user_credential")
    }

    // 移除加密的使用者憑證
    fun removeCredential(){
        localDataCryptoPrefsKit.remove("user_credential")
    }
}
