/*
 * Stand-in for the app's update site and its mirror (app-site.example), which cannot be reached
 * here: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that serves the files of a folder
 * given at start, such as latest.json and the APKs it names, as plain files; 404 for anything else.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class UpdateSite(dir: File, port: Int = 0) : AutoCloseable {
    private val root = dir.canonicalFile
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex ->
            try {
                val f = File(root, ex.requestURI.path).canonicalFile
                if (ex.requestMethod == "GET" && f.isFile && f.path.startsWith(root.path + File.separator)) {
                    ex.sendResponseHeaders(200, f.length())
                    ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
                } else ex.sendResponseHeaders(404, -1)
            } finally { ex.close() }
        }
        start()
    }

    /** Base address to put in selbelor.update.bases, e.g. http://127.0.0.1:8123/ */
    val base = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
