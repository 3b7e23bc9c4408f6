/* Replacement for the BMW connection library's transport (not served by any registry here). */
package org.apache.etch.util

/** The car did not answer in time. */
class TimeoutException(message: String) : Exception(message)
