// Stand-in for the IPTV panel server, which can't be had here: a MockWebServer on 127.0.0.1 serving
// the app config, player_api.php and the files of stubs/ from stubs/panel.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class PanelStub : Dispatcher() {
    val data: JsonObject = JsonParser.parseString(File("stubs/panel.json").readText()).asJsonObject
    val server = MockWebServer().also { it.dispatcher = this }
    val url get() = "http://127.0.0.1:${server.port}/"

    fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    override fun dispatch(request: RecordedRequest): MockResponse {
        val query = request.requestUrl!!::queryParameter
        val user = data["user"].asJsonObject
        val body = when (val path = request.requestUrl!!.encodedPath.removePrefix("/")) {
            "api/app_config" -> config().toString().toByteArray()
            "player_api.php" -> {
                if (query("username") != user["username"].asString || query("password") != user["password"].asString) {
                    return MockResponse().setResponseCode(401)
                }
                data["catalog"].asJsonObject[query("action")]?.toString()?.toByteArray()
            }
            else -> File("stubs", path).takeIf { it.isFile }?.readBytes()
        }
        return body?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
    }

    // Relative file names in the config become URLs on this server; with no dns list, this server is the one.
    private fun config(): JsonObject {
        val config = data["config"].asJsonObject.deepCopy()
        for (key in listOf("logo", "background", "update_url")) {
            val value = config[key]?.asString ?: continue
            if (!value.startsWith("http")) config.addProperty(key, url + value)
        }
        if (!config.has("dns")) config.add("dns", JsonArray().apply { add(url) })
        return config
    }
}
