/*
 * Sends the engine's HTTP calls to the backend: product-info lookups for a connected device,
 * firmware metadata and file downloads, and telemetry uploads. Each call runs synchronously
 * through makeHttpRequest, which builds the request with createHTTPRequest using the shared JWT
 * token. It turns a non-2xx status into EngineException, clearing the token on 401, and a 207 with
 * a retry header into WebException. JSON endpoints also pass through
 * makeHttpRequestWithJsonResponse, which requires a statusCode of 0, and then checkIfPresentAndGet
 * reads typed fields. setJWTToken must be called before any request, since makeHttpRequest asserts
 * the token is non-null.
 */
package com.telnonex.scd

import com.telnonex.Logger
import com.telnonex.RuntimeConfig
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.DeviceInfoP2
import com.telnonex.scd.telemetry.TelemetryManager
import java.util.TimeZone
import kotlin.io.readBytes
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Holds no instance state; every member lives in the companion, so the token and all calls are
 * shared by every caller.
 */
class HttpClient {

    companion object {
        /** Functions */
        private fun createHTTPRequest(url: String, jwtToken: String, body: JSONObject?): Request {
            Logger.trace("HttpClient::createHTTPRequest()")

            val requestBuilder = Request.Builder()
            requestBuilder.addHeader("Authorization", "Bearer $jwtToken")
            val timezoneString = TimeZone.getDefault().getID()
            requestBuilder.addHeader("X-SmartPhone-TimeZoneString", timezoneString)
            requestBuilder.addHeader("SCDEngine-Version", "Android," + android.os.Build.VERSION.RELEASE + "," + RuntimeConfig.getVersion())
            // Debug option asking the server to answer with a 207
            if (RuntimeConfig.getOption("dev_forceMixedData207")) {
                requestBuilder.addHeader("fp-debug-force-error", "207")
            }
            requestBuilder.url(url)
            body?.let {
                requestBuilder.post(it.toString().toRequestBody("text/json; charset=utf-8".toMediaType()))
            }

            val request: Request = requestBuilder.build()

            Logger.debug("HttpClient::createHTTPRequest() ${request.method} ${request.url}")

            return request;
        }

        /**
         * T is reified so T::class can be matched at runtime. A missing field gives
         * EngineException naming the field, and any read failure inside the try is rethrown as
         * EngineException naming the expected type. An unsupported T ends as a plain Exception
         * thrown from the catch block.
         */
        private inline fun <reified T: Any> checkIfPresentAndGet(responseJSON: JSONObject, fieldName: String, url: String): T {
            if (!responseJSON.has(fieldName)) {
                throw EngineException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) response JSON does not have '$fieldName' field. Response: $responseJSON")
            }

            try {
                return when(T::class) {
                    Int::class -> {
                        responseJSON.getInt(fieldName) as T
                    }
                    UInt::class -> {
                        responseJSON.getInt(fieldName) as T
                    }
                    Boolean::class -> {
                        responseJSON.getBoolean(fieldName) as T
                    }
                    String::class -> {
                        responseJSON.getString(fieldName) as T
                    }
                    else -> {
                        throw Exception("Non handled type in checkIfPresentAndGet<T>(): ${T::class}")
                    }
                }
            } catch (e: Exception) {
                throw EngineException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) responded with non " +
                    when(T::class) {
                        Int::class -> {
                            "integer"
                        }
                        UInt::class -> {
                            "unsigned integer"
                        }
                        Boolean::class -> {
                            "boolean"
                        }
                        String::class -> {
                            "string"
                        }
                        else -> {
                            throw Exception("Non handled type in catch of checkIfPresentAndGet<T>(): ${T::class}")
                        }
                    } + " '$fieldName' field. Response: $responseJSON")
            }
        }

        /**
         * Uses a new OkHttpClient for each call and blocks on execute(). The returned response is
         * still open, and the caller reads its body.
         */
        private fun makeHttpRequest(url: String, body: JSONObject? = null): Response {
            Logger.trace("HttpClient::makeHttpRequest()")

            var httpClient: OkHttpClient = OkHttpClient()

            // The body is pretty-printed with a four-space indent; a GET logs "null" here.
            Logger.debug("HttpClient::makeHttpRequest() -> request to: $url | body:\n" + body?.toString(4))

            val response = httpClient.newCall(createHTTPRequest(url, jwtToken!!, body)).execute()

            // isSuccessful covers 200 to 299, so a 207 passes this check and is handled below.
            if (!response.isSuccessful) {
                response.close()
                if (response.code == 401) {
                    // Clearing the token makes the next request fail at jwtToken!! until
                    // setJWTToken is called again.
                    jwtToken = null

                    throw EngineException(EngineError.JWT_TOKEN_INVALID, "Server ($url) responded with 401. Probably JWT token is invalid")
                }

                Logger.info("Server ($url) responded with (${response.code})")

                throw EngineException(EngineError.HTTP_REQUEST_ERROR, "${response.code}")
            }

            // In case of 207 must check with header x-fp-error: retry
            if (response.code == 207) {
                // Compared in lower case, so "Retry" or "RETRY" also matches. A 207 without this
                // header is returned like any other success.
                if (response.header("x-fp-error")?.lowercase() == "retry") {
                    throw WebException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) responded with (${response.code})", response)
                }
            }

            return response
        }

        private fun makeHttpRequestWithJsonResponse(url: String, body: JSONObject? = null): JSONObject {
            Logger.trace("HttpClient::makeHttpRequestWithJsonResponse()")

            val response = makeHttpRequest(url, body)

            // ResponseBody.string() consumes the stream, so the text is read once and reused for
            // both the log and the parse.
            val bodyString = response.body?.string()
            // Falls back to the raw text when it is not a JSON object, so the log line itself
            // never throws.
            val prettyPrintedBodyString = try { JSONObject(bodyString).toString(4) } catch (e: Exception) { bodyString }
            Logger.debug("HttpClient::makeHttpRequestWithJsonResponse() -> response: ${response} | body:\n" + prettyPrintedBodyString)

            if (response.body == null) {
                throw EngineException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) responded with empty response body")
            }

            val responseJSON = try {
                JSONObject(bodyString)
            } catch (e: Exception) {
                throw WebException(EngineError.HTTP_REQUEST_ERROR, "Server responded with invalid JSON response. Response: " + bodyString, response)
            }

            // The JSON status is separate from the HTTP status: an HTTP 200 carrying
            // {"statusCode":3} still throws WebException below, with the response attached.
            val statusCode = checkIfPresentAndGet<Int>(responseJSON, "statusCode", url)

            if (statusCode != 0) {
                throw WebException(
                    EngineError.HTTP_REQUEST_ERROR,
                    "Server ($url) responded with non zero 'statusCode' field ($statusCode). Response: "
                        + responseJSON.toString(4),
                    response)
            }

            return responseJSON;
        }

        /**
         * Posts the device description to productInfoURL and returns the checked JSON reply.
         * Identifiers are sent as strings. Byte-sized fields are masked with 0xFF to keep the low
         * eight bits, so a value read as -1 goes out as 255.
         */
        fun getDeviceProductInfo(deviceInfo: DeviceInfo, telemetryManager: TelemetryManager): JSONObject {
            Logger.trace("HttpClient::getDeviceProductInfo()")

            val requestBody = JSONObject()

            requestBody.put("product_device_type", deviceInfo.productDeviceType.toString())

            requestBody.put("odm", deviceInfo.odmEnum)

            requestBody.put("serial_number", deviceInfo.bradetroDeviceSerialNumber.toString())

            requestBody.put("chip_id", deviceInfo.bluetoothChipManufacturerId.toString())

            requestBody.put("chip_model", deviceInfo.bluetoothChipModelNumber.toString())

            // Bootloader versions are sent only for DeviceInfoP2; other device info omits these
            // three keys.
            if (deviceInfo is DeviceInfoP2) {
                requestBody.put("bootloader_version_major", deviceInfo.bootMajorVersion.toInt() and 0xFF)

                requestBody.put("bootloader_version_minor", deviceInfo.bootMinorVersion.toInt() and 0xFF)

                requestBody.put("bootloader_version_revision", deviceInfo.bootPatchVersion.toInt() and 0xFF)
            }

            requestBody.put("device_class", deviceInfo.deviceClass.toInt() and 0xFF)

            requestBody.put("device_name", deviceInfo.bradetroDeviceName)

            // When the forceFWUpdate option is set, all three firmware version fields report 0 in
            // place of the device's own version.
            val forceFWUpdate = RuntimeConfig.getOption("forceFWUpdate");

            if (forceFWUpdate) {
                requestBody.put("firmware_version_major", 0x00)
            }
            else {
                requestBody.put("firmware_version_major", deviceInfo.majorVersion.toInt() and 0xFF)
            }

            if (forceFWUpdate) {
                requestBody.put("firmware_version_minor", 0x00)
            }
            else {
                requestBody.put("firmware_version_minor", deviceInfo.minorVersion.toInt() and 0xFF)
            }

            if (forceFWUpdate) {
                requestBody.put("firmware_version_revision", 0x00)
            }
            else {
                requestBody.put("firmware_version_revision", deviceInfo.patchVersion.toInt() and 0xFF)
            }

            requestBody.put("model_number", deviceInfo.bradetroDeviceModelNumber)

            // A fixed literal, separate from RuntimeConfig.getVersion() used in the request
            // header.
            requestBody.put("scd_version", "4.0.0")

            requestBody.put("app_version", telemetryManager.applicationVersion())

            requestBody.put("device_model", telemetryManager.deviceModel())

            requestBody.put("system_version", telemetryManager.systemVersion())

            // The time zone ID is sent here in the body as well as in the
            // X-SmartPhone-TimeZoneString header.
            requestBody.put("time_zone", java.util.TimeZone.getDefault().getID())

            return makeHttpRequestWithJsonResponse(RuntimeConfig.productInfoURL, requestBody)
        }

        /**
         * Makes the same POST as makeProductDeviceIdRequest but also requires a boolean
         * firmware_update_available field; either missing field throws EngineException.
         */
        fun makeDeviceFirmwareAvailabilityRequest(deviceInfo: DeviceInfo, telemetryManager: TelemetryManager): DeviceFirmwareAvailabilityResponse {
            Logger.trace("HttpClient::makeDeviceFirmwareAvailabilityRequest()")

            val responseJSON = getDeviceProductInfo(deviceInfo, telemetryManager)

            // The URL is passed only so error messages name the endpoint.
            val firmwareUpdateAvailable = checkIfPresentAndGet<Boolean>(responseJSON, "firmware_update_available", RuntimeConfig.productInfoURL)

            val productDeviceId = checkIfPresentAndGet<Int>(responseJSON, "product_device_id", RuntimeConfig.productInfoURL)

            return DeviceFirmwareAvailabilityResponse(firmwareUpdateAvailable, productDeviceId)
        }

        /**
         * Makes the same product-info POST and keeps only product_device_id.
         */
        fun makeProductDeviceIdRequest(deviceInfo: DeviceInfo, telemetryManager: TelemetryManager): Int {
            Logger.trace("HttpClient::makeProductDeviceIdRequest()")

            val responseJSON = getDeviceProductInfo(deviceInfo, telemetryManager)

            Logger.debug("Telemetry product device Id response: " + responseJSON.toString(4))

            val productDeviceId = checkIfPresentAndGet<Int>(responseJSON, "product_device_id", RuntimeConfig.productInfoURL)

            return productDeviceId
        }

        /**
         * A non-null id asks for that product's firmware. Null uses the base firmware URL with a
         * fixed query string, which the DFU recovery path relies on. Both are GETs because the
         * body is null.
         */
        private fun makeNormalOrDFUFirmwareFileUrlRequest(productDeviceId: Int? = null): FirmwareUpdateService.FirmwareMetaData {
            Logger.trace("HttpClient::makeNormalOrDFUFirmwareFileUrlRequest()")

            var firmwareURL: String =
                if (productDeviceId != null) {
                    RuntimeConfig.getFirmwareURL(productDeviceId)
                }
                else {
                    RuntimeConfig.getFirmwareURL() + "/?product_device_type=lumispa2&odm_id=1"
                }

            Logger.debug("Firmware update url: $firmwareURL")

            val responseJSON = makeHttpRequestWithJsonResponse(firmwareURL, null)

            // firmwareURL is the endpoint that was queried, while firmwareUrl below is the file
            // location taken from the reply and later passed to downloadFirmwareFile.
            val md5 = checkIfPresentAndGet<String>(responseJSON, "firmware_md5", firmwareURL)

            val firmwareUrl = checkIfPresentAndGet<String>(responseJSON, "firmware_url", firmwareURL)

            val firmwareVersionMajor = checkIfPresentAndGet<Int>(responseJSON, "firmware_version_major", firmwareURL)

            val firmwareVersionMinor = checkIfPresentAndGet<Int>(responseJSON, "firmware_version_minor", firmwareURL)

            val firmwareVersionRevision = checkIfPresentAndGet<Int>(responseJSON, "firmware_version_revision", firmwareURL)

            // toUInt reinterprets the bits, so a negative version such as -1 becomes 4294967295.
            return FirmwareUpdateService.FirmwareMetaData(md5, firmwareUrl, firmwareVersionMajor.toUInt(), firmwareVersionMinor.toUInt(), firmwareVersionRevision.toUInt())
        }

        public fun makeFirmwareFileUrlRequest(productDeviceId: Int): FirmwareUpdateService.FirmwareMetaData {
            Logger.trace("HttpClient::makeFirmwareFileUrlRequest()")

            return makeNormalOrDFUFirmwareFileUrlRequest(productDeviceId)
        }

        public fun makeDFURecoveryFirmwareFileUrlRequest(): FirmwareUpdateService.FirmwareMetaData {
            Logger.trace("HttpClient::makeDFURecoveryFirmwareFileUrlRequest()")

            return makeNormalOrDFUFirmwareFileUrlRequest(null)
        }

        /**
         * Goes through makeHttpRequest, so the download gets the same bearer token and status
         * handling as the JSON calls. The whole file is read into memory.
         */
        public fun downloadFirmwareFile(url: String): ByteArray {
            val response = makeHttpRequest(url)

            if (response.body == null) {
                throw EngineException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) responded with empty response body")
            }

            var firmwareFile = response.body!!.byteStream().readBytes()

            // A zero-length body is treated as a failed download and raises WebException with the
            // response attached.
            if (firmwareFile.isEmpty()) {
                throw WebException(EngineError.HTTP_REQUEST_ERROR, "Server ($url) responded with empty byte stream", response)
            }

            return firmwareFile
        }

        /**
         * Returns nothing; failure shows only as an exception from makeHttpRequest, and a 207
         * without the retry header is just logged.
         */
        public fun makeMixedDataSendRequest(mixedData: JSONObject) {
            Logger.trace("HttpClient::makeMixedDataSendRequest()")

            val response = makeHttpRequest("${RuntimeConfig.getMixedDataURL()}", mixedData)
            // The response JSON is parsed only for the log line; a missing body or non-JSON text
            // is logged as it is.
            val json = response.body?.string()
            val loggedBody = try { JSONObject(json).toString(4) } catch (e: Exception) { json }
            Logger.debug("MX: Mixed data response: ${response.code} - ${loggedBody}")
        }

        /**
         * Unlike makeMixedDataSendRequest, this requires a JSON body: a missing body or non-JSON
         * text throws out of this method after the request has succeeded.
         */
        public fun makeEventSendRequest(events: JSONObject) {
            Logger.trace("HttpClient::makeEventSendRequest()")

            val response = makeHttpRequest("${RuntimeConfig.getEventURL()}", events)
            val json = response.body!!.string()
            val jsonObject = JSONObject(json)
            Logger.debug("Telemetry event response: ${response.code} - ${jsonObject.toString(4)}")
        }

        /** JWT Token */
        private var jwtToken: String? = null

        fun setJWTToken(token: String) {
            this.jwtToken = token
        }

        /**
         * Returns null before the first setJWTToken call or after a 401 has cleared the token.
         */
        fun getJWTToken(): String? {
            return jwtToken;
        }

        /** Response objects */
        class DeviceFirmwareAvailabilityResponse constructor(firmwareUpdateAvailable: Boolean, productDeviceId: Int) {
            val firmwareUpdateAvailable: Boolean
            val productDeviceId: Int

            init {
                this.firmwareUpdateAvailable = firmwareUpdateAvailable
                this.productDeviceId = productDeviceId
            }
        }
    }
}
