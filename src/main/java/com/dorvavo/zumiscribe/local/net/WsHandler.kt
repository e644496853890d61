/*
 * Connection event callbacks. Each one defaults to a no-op, so implementers override only what
 * they need.
 */
package com.dorvavo.zumiscribe.local.net

interface WsHandler {
    fun onOpen(conn: WsConnection) {}
    fun onText(conn: WsConnection, text: String) {}
    fun onBinary(conn: WsConnection, data: ByteArray) {}
    fun onClose(conn: WsConnection) {}
}
