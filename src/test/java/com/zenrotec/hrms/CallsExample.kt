package com.zenrotec.hrms

import devicekeystore.AndroidKeyStoreProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Starts the app and does the Dart side's part: sends each call of the file named by -Dcalls,
 * one a line as `channel method {json arguments}`, and prints each reply on one line.
 */
@RunWith(RobolectricTestRunner::class)
class CallsExample {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        RuntimeEnvironment.getApplication().giveSigner("example release candidate".toByteArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        File(System.getProperty("calls")).readLines().filter(String::isNotBlank).forEach { line ->
            val parts = line.trim().split(' ', limit = 3)
            val arguments = parts.getOrNull(2)?.let { json -> dart(JSONObject(json)) }
            println(activity.send(parts[0], parts[1], arguments))
        }
    }

    /** A JSON array of numbers arrives as bytes, as Dart's Uint8List does. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { key -> dart(value.get(key)) }
        is JSONArray -> ByteArray(value.length()) { index -> value.getInt(index).toByte() }
        JSONObject.NULL -> null
        else -> value
    }
}
