/*
 * Keeps one Socket.IO connection that subscribes to a channel and hands each parsed "live" message
 * to a listener on the main thread. connect tears down any earlier socket, registers the
 * connection and event handlers, then opens the new one. When the "connect" event fires, subscribe
 * sends the stored channel. status follows the socket's own events, so after disconnect it stays
 * as it was until the "disconnect" event arrives.
 */
package com.ixtatia.mobile.websocket

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.ixtatia.mobile.retrofit.model.AiirWebsocketItem
import com.google.gson.Gson

import io.socket.client.IO
import io.socket.client.Socket

import org.json.JSONObject

class AiirWebSocket(val listener: AiirWebSocketListener) {
    interface AiirWebSocketListener {
        fun newWebSocketItem(aiirWebsocketItem: AiirWebsocketItem)
    }

    enum class Status {
        OPENING, OPEN, CLOSED
    }

    companion object {
        const val Tag = "AiirWebSocket"
    }

    var socket: Socket? = null
    val gson = Gson()

    lateinit var channel: String
    /**
     * Written by connect and by Socket.IO callbacks, which run off the main thread.
     */
    var status: Status = Status.CLOSED

    fun connect(url: String, channel: String) {
        // An earlier socket, connected, still opening or failed, is closed and loses its handlers.
        socket?.off()
        socket?.disconnect()
        this.channel = channel

        status = Status.OPENING
        val options = IO.Options()
        // forceNew gives each call its own manager. With reconnection off, a dropped link stays
        // CLOSED until connect is called again.
        options.forceNew = true
        options.reconnection = false

        socket = IO.socket(url, options)
        addConnectionSocketListeners()
        addEventSocketListeners()

        socket?.connect()
    }

    fun disconnect() {
        socket?.disconnect()
    }

    private fun subscribe() {
        val jsonObject = JSONObject()
        jsonObject.put("channel", channel)

        socket?.emit("subscribe", jsonObject)
        Log.d(Tag, "subscribe sent")
    }

    private fun addConnectionSocketListeners() {
        socket?.on("connecting") {
            status = Status.OPENING
            Log.d(Tag, "Connecting Event")
        }

        socket?.on("connect") {
            status = Status.OPEN
            Log.d(Tag, "Connect Event")

            // The subscription is sent on each connect event, using the channel set in connect
            // before this socket was created.
            subscribe()
        }

        socket?.on("connect_error") {
            status = Status.CLOSED
            Log.d(Tag, "Connect Error Event")
        }

        socket?.on("disconnect") {
            status = Status.CLOSED
            Log.d(Tag, "Disconnect Event")
        }

        socket?.on("error") { args ->
            Log.e(Tag, "Error Connecting to websocket: ${args.firstOrNull()?.toString()}")
        }
    }

    private fun addEventSocketListeners() {
        socket?.on("live") { args ->
            (args.firstOrNull() as? JSONObject)?.let {
                val item = gson.fromJson<AiirWebsocketItem>(it.toString(), AiirWebsocketItem::class.java)

                // Deliver the item to the listener on the main thread
                Handler(Looper.getMainLooper()).post {
                    listener.newWebSocketItem(item)
                }
            }
        }

        socket?.on("feed") { Log.d(Tag, "Feed Event") }
    }
}
