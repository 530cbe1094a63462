/*
 * Gets one result per call, and null is a normal result.
 */
package callback

/**
 * Receives the result of a contacts call on the main thread.
 */
interface ResultCallback {
    fun success(result: Any?)
}
