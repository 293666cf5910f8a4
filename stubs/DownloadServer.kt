// Stand-in for the download server: /apk.json gives the url of /app.apk, which serves `apk`, and the MD5 of `described`.
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest

class DownloadServer(apk: ByteArray, described: ByteArray = apk) : AutoCloseable {
	private val md5 = "%032x".format(BigInteger(1, MessageDigest.getInstance("MD5").digest(described)))
	private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
		mapOf("/apk.json" to """{"url":"http://localhost:8080/app.apk","md5":"$md5"}""".toByteArray(), "/app.apk" to apk).forEach { (path, body) ->
			createContext(path) { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
		}
		start()
	}

	override fun close() = server.stop(0)
}
