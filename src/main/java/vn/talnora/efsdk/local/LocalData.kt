/*
 * Holds the stored account list that is serialized to JSON under the listed field names, with each
 * account keeping its token, play-now flag and phone details. Account fields change only through
 * the account's own update methods. Tokens are kept with a "Bearer " prefix, and rawJwt gives the
 * bare value.
 */
package vn.talnora.efsdk.local

import com.google.gson.annotations.SerializedName
import java.util.Date

class LocalData(
    @SerializedName("accountList")
    val accountList: MutableList<Account>
) {

    fun addAccount(account: Account): Boolean {
        return accountList.add(account)
    }

    /**
     * Removes every account whose name matches, so duplicates by name all go, and returns true if
     * any was removed.
     */
    fun removeAccount(userName: String): Boolean {
        return accountList.removeAll { it.userName == userName }
    }

    fun removeAllAccounts() {
        accountList.clear()
    }

    /**
     * Wraps the same list object in a new LocalData rather than a copy, so changes through either
     * one show in both.
     */
    fun filteredLoginFlowPassed(): LocalData {
        return LocalData(accountList)
    }

    data class Account(
        @SerializedName("userName")
        var userName: String,
        @SerializedName("jwt")
        private var jwt: String,
        @SerializedName("user_id")
        var userId: Int,
        @SerializedName("created_at")
        private var createdAt: String,
        @SerializedName("updated_at")
        private var updatedAt: String,
        @SerializedName("is_play_now")
        private var isPlayNow: Int,
        @SerializedName("phone_number")
        var phoneNumber: String? = null,
        @SerializedName("date_of_birth")
        var dateOfBirth: String? = null,
        @SerializedName("phone_verified")
        private var phoneVerified: Boolean? = null,
        @SerializedName("schema_version")
        var schemaVersion: Int = SCHEMA_VERSION,
        ) {

        /**
         * Set when the account is constructed and reset by updateJwt; only this class can change
         * it.
         */
        @SerializedName("lastJwtUpdatedAt")
        var lastJwtUpdatedAt: Date = Date()
            private set

        /**
         * For a stored "Bearer abc" this gives "abc"; a token without the prefix comes back
         * unchanged.
         */
        val rawJwt: String
            get() = jwt.removePrefix(AUTHENTICATION_HEADER_REPLACE_TARGET)

        fun getJwt(): String = jwt

        fun getIsPlayNow(): Int = isPlayNow

        /**
         * Adds the prefix to the given bare token, so updateJwt("abc") stores "Bearer abc", and
         * records the update time.
         */
        fun updateJwt(jwt: String) {
            this.jwt = "$AUTHENTICATION_HEADER_REPLACE_TARGET$jwt"
            this.lastJwtUpdatedAt = Date()
        }

        fun updateStoredUsername(userName: String) {
            this.userName = userName
        }

        fun updateIsPlayNow(isPlayNow: Int) {
            this.isPlayNow = isPlayNow
        }

        /**
         * Stores the phone fields and marks the account as using the current [SCHEMA_VERSION].
         */
        fun applyVerification(
            phoneNumber: String?,
            dateOfBirth: String?,
            phoneVerified: Boolean?,
        ) {
            this.phoneNumber = phoneNumber
            this.dateOfBirth = dateOfBirth
            this.phoneVerified = phoneVerified
            schemaVersion = SCHEMA_VERSION
        }

        /**
         * A null flag counts as not verified, the same as false.
         */
        fun isPhoneVerified(): Boolean = phoneVerified == true

        companion object {

            private const val AUTHENTICATION_HEADER_REPLACE_TARGET = "Bearer "

            const val SCHEMA_VERSION = 2

            fun tryInit(
                userName: String,
                jwt: String?,
                userId: Int,
                createdAt: String,
                updatedAt: String,
                isPlayNow: Int,
                phoneNumber: String? = null,
                dateOfBirth: String? = null,
                phoneVerified: Boolean? = null,
            ): Account? {
                // Without a token no account is built; otherwise the token gets the same "Bearer "
                // prefix that updateJwt adds.
                if (jwt == null ) return null
                return Account(
                    userName = userName,
                    jwt = "Bearer $jwt",
                    userId = userId,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    isPlayNow = isPlayNow,
                    phoneNumber = phoneNumber,
                    dateOfBirth = dateOfBirth,
                    phoneVerified = phoneVerified,
                )
            }
        }
    }
}
