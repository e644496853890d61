/*
 * The server calls these once per parsed request, for a plain answer or a WebSocket handler.
 */
package com.dorvavo.zumiscribe.local.net

/** What the server asks for each request. */
interface Handler {
    fun http(req: Request): Response

    /** The handler for a WebSocket upgrade, or null to refuse it (403). */
    fun websocket(req: Request): WsHandler?
}
