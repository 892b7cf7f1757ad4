/*
 * Whole-buffer encryption where open must reverse seal, as commit checks.
 */
package com.daltavo.android46

interface QueueCipher {
    fun seal(bytes: ByteArray): ByteArray
    fun open(bytes: ByteArray): ByteArray
}
