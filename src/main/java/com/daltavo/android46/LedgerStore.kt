package com.daltavo.android46

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys are sorted so equal objects give the same string whatever their insertion order:
 * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
 */
fun canonical(value: Any?): String = when (value) {
    JSONObject.NULL, null -> "null"
    is JSONObject -> value.keys().asSequence().sorted().joinToString(
        prefix = "{",
        postfix = "}",
        separator = ",",
    ) { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
    is JSONArray -> (0 until value.length()).joinToString(
        prefix = "[",
        postfix = "]",
        separator = ",",
    ) { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    is Boolean, is Number -> value.toString()
    else -> error("Unsupported JSON value")
}

fun copyValue(value: Any?): Any? = when (value) {
    is JSONObject -> JSONObject().also { copy -> value.keys().forEach { key -> copy.put(key, copyValue(value.get(key))) } }
    is JSONArray -> JSONArray().also { copy -> for (index in 0 until value.length()) copy.put(copyValue(value.get(index))) }
    else -> value
}

/**
 * Throws if the value is not a JSONObject.
 */
fun copyJson(value: JSONObject): JSONObject = copyValue(value) as JSONObject

/**
 * Emits the same text as canonical() in small pieces, so the full document never has to sit in
 * memory as one string.
 */
fun writeCanonical(
    value: Any?,
    write: (String) -> Unit,
) {
    when (value) {
        is JSONObject -> {
            write("{")
            value.keys().asSequence().sorted().forEachIndexed { index, key ->
                if (index > 0) write(",")
                write(JSONObject.quote(key))
                write(":")
                writeCanonical(value.get(key), write)
            }
            write("}")
        }
        is JSONArray -> {
            write("[")
            for (index in 0 until value.length()) {
                if (index > 0) write(",")
                writeCanonical(value.get(index), write)
            }
            write("]")
        }
        else -> write(canonical(value))
    }
}

fun jsonDigest(value: JSONObject): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Streaming the canonical text keeps the digest equal to sha256(jsonBytes(value)) for the same
    // object.
    writeCanonical(value) { digest.update(it.toByteArray()) }
    return digest.digest().joinToString("") { "%02x".format(it) }
}

fun jsonFits(value: JSONObject, limit: Int): Boolean {
    var size = 0L
    // Stops at the first piece that pushes the running byte count past the limit, by throwing
    // IllegalArgumentException. The function never returns false.
    writeCanonical(value) { text ->
        size += text.toByteArray().size
        require(size <= limit) { "Inventory exceeds 128 MiB." }
    }
    return true
}

fun jsonBytes(value: JSONObject): ByteArray = canonical(value).toByteArray()

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun jsonArray(value: JSONArray): List<JSONObject> =
    (0 until value.length()).map { value.getJSONObject(it) }
