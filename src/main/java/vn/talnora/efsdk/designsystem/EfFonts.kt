/*
 * Holds default text sizes in sp for titles, body text, buttons and captions.
 */
package vn.talnora.efsdk.designsystem

data class EfFonts(
    val titleSp: Float = 18f,
    val bodySp: Float = 14f,
    val buttonSp: Float = 15f,
    val captionSp: Float = 10f,
)
