/*
 * Status code with raw body bytes; toString shows only the body's size.
 */
package com.splunk.android.common.http.model

class Response(val code: Int, val body: ByteArray) {

    override fun toString(): String = "Response(code=$code, body=${body.size} bytes)"
}
