package vn.talnora.efsdk

/**
 * The game's delegate handed to configure. It declares no callbacks, so `object : EFSDKInterface {}`
 * is a complete implementation.
 */
interface EFSDKInterface
