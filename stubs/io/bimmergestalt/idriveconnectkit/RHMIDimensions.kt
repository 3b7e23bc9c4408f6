/* Replacement for the BMW connection library (not served by any registry here): the car screen's size. */
package io.bimmergestalt.idriveconnectkit

class RHMIDimensions(
    val rhmiWidth: Int,
    val rhmiHeight: Int,
    val paddingLeft: Int = 0,
    val paddingTop: Int = 0,
    val paddingRight: Int = 0,
    val paddingBottom: Int = 0,
) {
    val visibleWidth: Int get() = rhmiWidth - paddingLeft - paddingRight
    val visibleHeight: Int get() = rhmiHeight - paddingTop - paddingBottom

    companion object {
        /** From the car's capabilities; a size that the car does not report is 800x480. */
        fun create(capabilities: Map<String, String>) = RHMIDimensions(
            capabilities["hmi.display-width"]?.toIntOrNull() ?: 800,
            capabilities["hmi.display-height"]?.toIntOrNull() ?: 480,
        )
    }
}
