package com.welmenix.manager26.data

import com.welmenix.manager26.StubServer
import com.welmenix.manager26.ui.modules.ModuleDataKind
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The stub's own full list of a kind (sync-all), the oracle the app's lists are checked against. */
object StubData {
    fun items(shop: String, kind: ModuleDataKind): List<JSONObject> {
        val body = JSONObject().put("db_designation", shop).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("http://127.0.0.1:${StubServer.port}/api/mobile/sync-all").post(body).build()
        val json = OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
        val array = json.getJSONObject("modules").getJSONObject(kind.name).getJSONArray("items")
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    fun ids(shop: String, kind: ModuleDataKind) = items(shop, kind).map { it.getInt("id") }

    /** Clients or suppliers whose name, code or phone holds [term], as the lists search them. */
    fun matching(shop: String, kind: ModuleDataKind, term: String) = items(shop, kind)
        .filter { item -> listOf("name", "code", "phone").any { item.optString(it).contains(term, ignoreCase = true) } }
        .map { it.getInt("id") }
}
