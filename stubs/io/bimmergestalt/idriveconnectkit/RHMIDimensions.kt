/* Replacement for the BMW connection library (not served by any registry here): the car screen's size. */
package io.bimmergestalt.idriveconnectkit

/** The part of the car's screen that an app can use, and where it starts. */
class RHMIDimensions(
    val visibleWidth: Int,
    val visibleHeight: Int,
    val paddingLeft: Int = 0,
    val paddingTop: Int = 0,
) {
    companion object {
        /** From the car's capabilities; a size that the car does not report is 800x480. */
        fun create(capabilities: Map<String, String>) = RHMIDimensions(
            capabilities["hmi.display-width"]?.toIntOrNull() ?: 800,
            capabilities["hmi.display-height"]?.toIntOrNull() ?: 480,
        )
    }
}
