/*
 * Defines analytics property keys as string constants in a companion object, so no instance is
 * needed.
 */
package vn.talnora.efsdk.utils

class AnalyticsProperties {
    companion object {
        const val GameServer = "game_server"

        //ADNX Properties
        const val ADNX_ROLE_NAME = "role_name"
        const val ADNX_ROLE_ID = "role_id"
        const val ADNX_ACCOUNT_ID = "account_id"
    }
}
