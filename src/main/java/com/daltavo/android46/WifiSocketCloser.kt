/*
 * Closes a socket on a daemon thread, so the caller never waits for the close.
 */
package com.daltavo.android46

import java.net.Socket

import kotlin.concurrent.thread

object WifiSocketCloser {
    fun close(socket: Socket?) {
        socket ?: return
        // Close errors are ignored.
        thread(name = "Ledger-WiFi-close", isDaemon = true) { try { socket.close() } catch (e: Exception) {} }
    }
}
