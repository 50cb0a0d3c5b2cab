// Stand-in for the video server: serves the files of a folder by request path, answers a Range
// request with 206 and that part only, and refuses (403) a request without its x or token header.
// Start: java -cp <classpath> server.VideoServerStubKt <folder> [port]
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class VideoServerStub(private val root: File, port: Int)
{
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val headers = it.requestHeaders
                val file = File(root, it.requestURI.path)
                when {
                    headers.getFirst("x") == null && headers.getFirst("token") == null -> it.sendResponseHeaders(403, -1)
                    !file.isFile -> it.sendResponseHeaders(404, -1)
                    else -> {
                        val data = file.readBytes()
                        val range = headers.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
                        if (range == null) {
                            it.sendResponseHeaders(200, data.size.toLong())
                            it.responseBody.write(data)
                        } else {
                            val from = range.groupValues[1].toInt()
                            val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(data.size - 1) ?: (data.size - 1)
                            it.responseHeaders.add("Content-Range", "bytes $from-$to/${data.size}")
                            it.sendResponseHeaders(206, (to - from + 1).toLong())
                            it.responseBody.write(data, from, to - from + 1)
                        }
                    }
                }
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    VideoServerStub(File(args[0]), args.getOrNull(1)?.toInt() ?: 18080).start()
}
