// Stand-in for the public KiwiSDR receiver list server (rx.linkfanel.net, pointed at this machine
// by stubs/hosts): serves the list text a run gives at /kiwisdr_com.js on port 80.
package com.obmedor.remote.stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ListStandIn(private val text: String) : AutoCloseable {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/kiwisdr_com.js") MockResponse().setBody(text) else MockResponse().setResponseCode(404)
        }
        start(InetAddress.getLoopbackAddress(), 80)
    }

    override fun close() = server.shutdown()
}
