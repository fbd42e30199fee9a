package vn.talnora.efsdk.designsystem

/**
 * Brand identity the SDK renders.
 */
enum class Brand {
    /**
     * Constants hold no fields; each ordinal follows the declaration order.
     */
    ADNX, EFUN
}
