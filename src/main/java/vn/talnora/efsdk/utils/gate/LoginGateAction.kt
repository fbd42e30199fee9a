/*
 * Result of the login gate: either enter the game, or update information.
 */
package vn.talnora.efsdk.utils.gate

sealed class LoginGateAction {
    object EnterGame : LoginGateAction()
    data class UpdateInformation(val skippable: Boolean) : LoginGateAction()
}
