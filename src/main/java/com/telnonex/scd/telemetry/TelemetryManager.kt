package com.telnonex.scd.telemetry

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.telnonex.Logger
import com.telnonex.RuntimeConfig
import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineEventsEmitter
import com.telnonex.scd.EngineException
import com.telnonex.scd.HttpClient
import com.telnonex.scd.WebException
import com.telnonex.scd.protocol.LogEventPacketNameId
import com.telnonex.scd.protocol.types.DeviceInfo
import com.telnonex.scd.protocol.types.LogEvent
import com.telnonex.scd.telemetry.filestorage.FilePersistentStorage
import com.telnonex.utils.SynchronizedValue
import com.telnonex.utils.Utils
import java.io.File
import java.util.Collections
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages telemetry data
 *
 * @param context application context
 * @param eventsEmitter engine event emitter
 */
class TelemetryManager (
    private val context: Context,
    private val eventsEmitter: EngineEventsEmitter
) {
    enum class DataType {
        DEVICE_HISTORY_LOG_EVENT,
        TCS_LOG_EVENT,
        HISTORICAL_TREATMENT_LOG_EVENT,
        HISTORICAL_CHARGE_LOG_EVENT,
        QUALITY_LOG_EVENT,
        DEVICE_QUALITY_DIAGNOSTIC_EVENT_BODY_IO,
        TREATMENT_LOG_EVENT_BODY_IO
    }

    /**
     * Synchronization object for data cache
     */
    private val cacheReadyNotifier = Object()

    /**
     * Synchronization object for the moment when data is prepared for cloud send
     */
    private val dataReadyToSendNotifier = Object()

    /**
     *  Data cache thred-safe
     */
    private val appendCache: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    /**
     * Data cache for devices where access token is not yet known
     */
    private val notRecognizedDevicesCache = SynchronizedValue<MutableMap<String, MutableList<LogEvent>>>(mutableMapOf())

    /**
     * The storage, where telemetry data are being stored
     */
    private val persistentStorage: PersistentStorage

    /**
     * The thread, which responsibility is to write data into storage
     */
    private val writeThread = Thread {
        writeThreadLoop()
    }

    /**
     * The thread, which responsibility is to send data to cloud
     */
    private val senderThread = Thread {
        senderThreadLoop()
    }

    /**
     * Flag for closing all data processing threads
     */
    private val closeThreadRequested: AtomicBoolean = AtomicBoolean(false)

    private var retryInterval: Long = 2500L // start with 2.5 s
    private val MAX_RETRY_INTERVAL: Long = 5 * 60 * 1000 // 5 min

    /**
     * Runs on the main looper and only wakes the sender thread. No sending happens on this thread.
     */
    private val timeoutHandler =
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(m: Message) {
                when (m.what) {
                    SEND_LOGS -> {
                        synchronized(dataReadyToSendNotifier) {
                            dataReadyToSendNotifier.notify()
                        }
                    }
                }
            }
        }

    companion object {
        /**
         * Limits both the batch written to storage and the number of records read per send.
         */
        const val RECORDS_READ_CHUNK_SIZE = 500
        /**
         * Message id used only with timeoutHandler.
         */
        const val SEND_LOGS = 42872
        const val SEND_LOGS_DELAY = 1000L
    }

    /**
     * Kotlin constructor
     */
    init {
        // If the file cannot be created, the constructor throws before any thread is started.
        val telemetryFile = File(context.filesDir, "TELEMETRY_DATA")
        if (!telemetryFile.exists()) {
            if (!telemetryFile.createNewFile()) {
                throw EngineException(EngineError.TELEMETRY_FILE_CREATION_ERROR, "Cannot create telemetry cache file.")
            }
        }
        // currently only 1 implementation of persistent storage
        persistentStorage = FilePersistentStorage(telemetryFile)

        // start processing threads
        writeThread.start()
        // Both loops start as soon as the instance is built and run until closeEverything.
        senderThread.start()
    }


    /**
     * Cache one log event for the devices where serial number is not recognized yet. Engine will cache
     * these data until access token is received.
     */
    fun fastCacheUnknownDeviceEvent(deviceId: String, logEvent: LogEvent) {
        Logger.trace("TelemetryManager::fastCacheUnknownDeviceEvent()")
        notRecognizedDevicesCache.doWithIfValid { cache ->
            //we seek traversal in maps by lower case id so we make all uppercase symbols lowercase.
            val deviceIdKey = deviceId.lowercase()
            //Get existing device cache or create a new one
            val cacheList: MutableList<LogEvent> = cache[deviceIdKey] ?: let {
                mutableListOf<LogEvent>().also {
                    cache[deviceIdKey] = it
                }
            }
            Logger.info("Added unrecognized $logEvent to the cache list for $deviceId")
            cacheList.add(logEvent)
        }
    }

    /**
     * Dump all cached data for the device which just got its access token. After that append new record to cache.
     */
    fun fastCacheEvent(deviceId: String, productDeviceId: UInt?, deviceInfo: DeviceInfo, logEvent: LogEvent) {
        Logger.trace("TelemetryManager::fastCacheRecord()")
        notRecognizedDevicesCache.doWithIfValid { cache ->
            //we seek traversal in maps by lower case id so we make all uppercase symbols lowercase.
            val deviceIdKey = deviceId.lowercase()
            //Get existing device cache or no action is required
            val cacheList: MutableList<LogEvent> = cache[deviceIdKey] ?: let {
                //When there's no cache list for this device we should do nothing.
                Logger.info("No cache list, so abandoning")
                // Returns only from the lambda. fastCacheEvent still appends the new event below.
                return@doWithIfValid
            }
            //Dump all existing logs into the cache for this device
            cacheList.forEach {
                Logger.info("Added $logEvent to the cache for $deviceId with product device id of $productDeviceId")
                appendEventToCache(it, productDeviceId, deviceInfo)
            }
            //Clear cache list
            cacheList.clear()
        }
        //Append new event to cache
        appendEventToCache(logEvent, productDeviceId, deviceInfo)
    }

    /**
     * We need to start things off for logs coming off the device to force them to be logged
     */
    fun kickFastCache(deviceId: String, productDeviceId: UInt?, deviceInfo: DeviceInfo) {
        // Same flush as fastCacheEvent, but with no new event added.
        Logger.trace("TelemetryManager::kickFastCache()")
        notRecognizedDevicesCache.doWithIfValid { cache ->
            //We seek traversal in maps by lower case id so we make all uppercase symbols lowercase.
            val deviceIdKey = deviceId.lowercase()
            //Get existing device cache or no action is required
            val cacheList: MutableList<LogEvent> = cache[deviceIdKey] ?: let {
                //When there's no cache list for this device we should do nothing.
                Logger.info("No cache list, so abandoning")
                return@doWithIfValid
            }
            //Dump all existing logs into the cache for this device
            cacheList.forEach {
                Logger.info("Adding logs to the cache for $deviceId with product device id of $productDeviceId")
                appendEventToCache(it, productDeviceId, deviceInfo)
            }
            //Clear cache list
            cacheList.clear()
        }
    }


    /**
     * Send a single event to the cloud on a background thread.
     */
    fun sendEventToCloud(jsonRecords: JSONObject) {
        val dataToSend = JSONObject()
        val eventsArray = JSONArray()
        eventsArray.put(jsonRecords)
        dataToSend.put("events", eventsArray)
        // Fire and forget: a failed send is only logged, never cached or retried.
        thread {
            try {
                HttpClient.makeEventSendRequest(dataToSend)
            } catch (exc: Exception) {
                Logger.debug("Failed to send telemetry data: ${exc.message} for events $eventsArray")
            }
        }
    }

    //Adds log event to cache
    private fun appendEventToCache(logEvent: LogEvent, productDeviceId: UInt?, deviceInfo: DeviceInfo) {
        Logger.trace("TelemetryManager::appendRecordToCache()")

        setDelayForSend()

        // Exhaustive when used as an expression, so every new LogEventPacketNameId value needs a
        // branch here.
        val data_type = when (logEvent.eventType) {
            LogEventPacketNameId.DEVICE_HISTORY_LOG_EVENT -> DataType.DEVICE_HISTORY_LOG_EVENT
            LogEventPacketNameId.TCS_HEADS_LOG_EVENT -> DataType.TCS_LOG_EVENT
            LogEventPacketNameId.HISTORICAL_TREATMENT_EVENT -> DataType.HISTORICAL_TREATMENT_LOG_EVENT
            LogEventPacketNameId.HISTORICAL_CHARGE_EVENT -> DataType.HISTORICAL_CHARGE_LOG_EVENT
            LogEventPacketNameId.QUALITY_LOG_EVENT -> DataType.QUALITY_LOG_EVENT
            LogEventPacketNameId.DEVICE_QUALITY_DIAGNOSTIC_EVENT -> DataType.DEVICE_QUALITY_DIAGNOSTIC_EVENT_BODY_IO
            LogEventPacketNameId.HISTORICAL_TREATMENT_SUMMARY_EVENT -> DataType.TREATMENT_LOG_EVENT_BODY_IO
        }

        val cacheRecord = JSONObject()

        // Example: TCS_LOG_EVENT is sent as "tcs_log_event".
        cacheRecord.put("data_type", data_type.toString().lowercase())
        // product_device_id is left out entirely when no id is known, for example when
        // getDeviceProductId returned null.
        productDeviceId?.apply {
            Logger.debug("MX: mx data will have device id ${this.toInt()}")
            // UInt.toInt wraps values above Int.MAX_VALUE, for example 4294967295u becomes -1.
            cacheRecord.put("product_device_id", this.toInt())
        }
        cacheRecord.put("product_device_type", deviceInfo.productDeviceType)
        cacheRecord.put("odm_id", deviceInfo.odmEnum)
        cacheRecord.put("serial_number", deviceInfo.bradetroDeviceSerialNumber)

        // Install id, version and connection id are added only in debug builds.
        if (RuntimeConfig.buildType == RuntimeConfig.BuildType.DEBUG) {
            val scdDiagObject = JSONObject()
            scdDiagObject.put("install_id", Utils.loadInstallId())
            scdDiagObject.put("version", RuntimeConfig.getVersion())
            scdDiagObject.put("connection_id", logEvent.connectionId)
            cacheRecord.put("scd_diagnostics", scdDiagObject)
        }
        val jsonRecords = logEvent.asTelemetryRecord()

        // Existing extra_data and debugging_info from the event are kept. Keys put below overwrite
        // entries of the same name.
        var extraData = jsonRecords.optJSONObject("extra_data")
        if (extraData == null) {
            extraData = JSONObject()
        }

        var debuggingInfo = extraData.optJSONObject("debugging_info")
        if (debuggingInfo == null) {
            debuggingInfo = JSONObject()
        }
        //adding additional meta data to cloud from device info
        debuggingInfo.put("serial_number", deviceInfo.bradetroDeviceSerialNumber)
        debuggingInfo.put("product_device_type", deviceInfo.productDeviceType)
        debuggingInfo.put("odm_id", deviceInfo.odmEnum)
        //adding additional meta data to cloud
        debuggingInfo.put("device_model", deviceModel())
        debuggingInfo.put("system_version", systemVersion())
        debuggingInfo.put("time_zone", TimeZone.getDefault().id)
        debuggingInfo.put("app_version", applicationVersion())
        debuggingInfo.put("scd_version", "4.0.0")

        extraData.put("debugging_info", debuggingInfo)
        jsonRecords.put("extra_data", extraData)

        cacheRecord.put("data", jsonRecords)
        // The write thread persists the record, and timeoutHandler later wakes the sender.
        appendCache.add(cacheRecord)

        Logger.debug("MX: q+ count = ${appendCache.size}")
        synchronized(cacheReadyNotifier) {
            cacheReadyNotifier.notify()
        }
    }

    /**
     * Get product id related to specific device and user.
     */
    fun getDeviceProductId(deviceInfo: DeviceInfo): UInt? {
        Logger.trace("TelemetryManager::getDeviceProductId()")

        // null here leaves the records without product_device_id.
        if (HttpClient.getJWTToken() == null) {
            Logger.critical("getDeviceProductId(): JWT Token in Telemetry manager not set. Telemetry wont be uploaded to cloud.")
            return null
        } else {
            try {
                return HttpClient.makeProductDeviceIdRequest(deviceInfo, this).toUInt()
            } catch (exc: EngineException) {
                Logger.debug("TelemetryManager -> JWT invalid during http request for product_device_id. Error: ${exc.errorPair}")
                // Only an invalid JWT is reported upward. Every failure returns null.
                if (exc.engineError == EngineError.JWT_TOKEN_INVALID) {
                    // there was some problem with JWT token so notify higher engine level
                    eventsEmitter.onJWTInvalidated()
                }
            } catch (exc: Exception) {
                Logger.debug("TelemetryManager -> Error during http request for product_device_id. Error: ${exc.message}")
            }

            return null
        }
    }

    /**
     * Alias for persistentStorage.readRecords
     */
    private fun readRecords(recordsCount: UInt): List<JSONObject> {
        Logger.trace("TelemetryManager::readRecords()")
        try {
            return persistentStorage.readRecords(recordsCount)
        } catch (exc: EngineException) {
            Logger.debug("Error during telemetry records reading | Error: ${exc.errorPair}")
        } catch (exc: Exception) {
            Logger.debug("Error during telemetry records reading | Error: ${exc.message}")
        }

        return mutableListOf()
    }

    /**
     * Alias for persistentStorage.deleteRecords
     */
    private fun deleteRecords(recordsCount: UInt): Boolean {
        Logger.trace("TelemetryManager::deleteRecords()")

        try {
            persistentStorage.deleteRecords(recordsCount)
            Logger.debug("MX: Removed $recordsCount records")
            return true
        } catch (exc: EngineException) {
            Logger.debug("Error during telemetry records deleting | Error: ${exc.errorPair}")
            return false
        } catch (exc: Exception) {
            Logger.debug("Error during telemetry records deleting | Error: ${exc.message}")
            return false
        }
    }

    /**
     * Thread loop function for write thread
     */
    private fun writeThreadLoop() {
        Logger.trace("TelemetryManager::writeThreadLoop()")

        var retryPending = false
        while (!closeThreadRequested.get()) {
            try {
                //Wait for any incoming data records to cache
                synchronized(cacheReadyNotifier) {
                    // Woken by appendEventToCache, by the 207 requeue in sendMixedDataToCloud and
                    // by closeEverything.
                    if ((appendCache.isEmpty() || retryPending) && !closeThreadRequested.get()) {
                        cacheReadyNotifier.wait()
                    }
                }
                retryPending = false

                while (appendCache.isNotEmpty()) {
                    val items = mutableListOf<JSONObject>()

                    // put max RECORDS_READ_CHUNK_SIZE to local list

                    for (i in 0 until RECORDS_READ_CHUNK_SIZE) {
                        // Takes from the head, so records keep arrival order. Example: 1200 queued
                        // items are stored in batches of 500, 500 and 200.
                        items.add(appendCache.removeAt(0))
                        Logger.debug("MX: -q count = ${appendCache.size}")
                        if (appendCache.isEmpty()) {
                            Logger.debug("MX: queue empty")
                            break
                        }
                    }
                    //Write elements from local list to persistent storage
                    try {
                        persistentStorage.appendRecords(items)
                    } catch (exc: Exception) {
                        // Keep the batch at the head of the cache so it is written on the next attempt
                        appendCache.addAll(0, items)
                        retryPending = true
                        throw exc
                    }
                    Logger.debug("MX: Stored ${items.size} records")
                }

            } catch (exc: EngineException) {
                Logger.debug("Error during telemetry thread records saving | Error: ${exc.errorPair}")
            } catch (exc: InterruptedException) {
                Logger.debug("Error during wait for records to write")
            } catch (exc: Exception) {
                Logger.debug("Error during telemetry thread records saving | Error: ${exc.message}")
            }
        }
    }

    /**
     * Thread loop function for telemetry data sender
     */
    private fun senderThreadLoop() {
        Logger.trace("TelemetryManager::senderThreadLoop()")

        while (!closeThreadRequested.get()) {
            // A read failure also yields an empty list, so it is handled like an empty store and
            // the thread waits.
            val mixedItems = readRecords(RECORDS_READ_CHUNK_SIZE.toUInt())
            if (mixedItems.isEmpty()) {
                // no data to send, wait
                synchronized(dataReadyToSendNotifier) {
                    try {
                        // Woken by timeoutHandler 1 s after the last appended event, or by
                        // closeEverything. New records written while the thread is busy are picked
                        // up on the next read.
                        dataReadyToSendNotifier.wait()
                    } catch (exc: InterruptedException) {
                        Logger.debug("Interrupted while waiting for records to send");
                    }
                }
            } else {
                var requeue = true
                var delete = true
                var count: Boolean? = null

                Logger.debug("MX: mixed data items to send: ${mixedItems.size}")
                val itemsArray = JSONArray()
                mixedItems.forEach {
                    itemsArray.put(it)
                }
                val dataToSend = JSONObject()
                dataToSend.put("mixed_data", itemsArray)
                // send until some positive result that not require further action
                while (requeue) {
                    count = sendMixedDataToCloud(dataToSend)

                    // Outcome table for one send. true means accepted, so delete and stop. false
                    // means failed, so keep the records and resend after the wait. null means 207,
                    // so delete the chunk and stop after one wait.
                    delete = count == null || count
                    requeue = count == null || !count

                    // try to delete until success
                    while (delete && !deleteRecords(mixedItems.size.toUInt())) {
                        // unless the end has been requested
                        if (closeThreadRequested.get()) {
                            requeue = false
                            break
                        }
                        // A failed delete is retried every second until it succeeds or close is
                        // requested. Until then the loop does not resend or read new records.
                        Thread.sleep(1000)
                    }

                    if (requeue) {
                        // test if end requested
                        if (closeThreadRequested.get()) {
                            requeue = false
                            break
                        }
                        // not requested for end so wait until resend
                        Thread.sleep(retryInterval)
                    }

                    // partially accepted data was already put back to the cache, so stop after the wait
                    if (count == null) {
                        requeue = false
                    }
                }

            }
        }
    }

    /**
     * Send telemetry data to cloud.
     */
    private fun sendMixedDataToCloud(jsonRecords: JSONObject): Boolean? {

        // Without a token the records stay in storage and are resent after retryInterval.
        if (HttpClient.getJWTToken() == null) {
            Logger.debug("sendMixedDataToCloud(): JWT Token in Telemetry manager not set. Telemetry wont be uploaded to cloud.")
            return false
        } else {
            try {
                // Debug option that forces the 503 path, which also grows the retry interval.
                if (RuntimeConfig.getOption("dev_forceMixedData503")) {
                    throw EngineException(EngineError.HTTP_REQUEST_ERROR, "503")
                }

                HttpClient.makeMixedDataSendRequest(jsonRecords)

                // Any full success brings the next backoff back to the starting interval.
                resetRetryInterval()

                return true
            } catch (ex: WebException) {
                // 207 is a partial acceptance. The body's "mixed_data" array holds the records to
                // queue again.
                if (ex.engineError == EngineError.HTTP_REQUEST_ERROR && ex.response.code == 207) {
                    val body = ex.response.body!!
                    val responseBodyStr = body.string()
                    Logger.debug("MX: 207 body: $responseBodyStr")
                    Logger.debug("MX: requeue data items due to 207")
                    val itemsArray = JSONObject(responseBodyStr).getJSONArray("mixed_data")

                    Logger.debug("MX: 207 requeue ${itemsArray.length()} records")
                    for (i in 0 until itemsArray.length()) {
                        appendCache.add(itemsArray.getJSONObject(i))
                        Logger.debug("MX: q+ count = ${appendCache.size}")
                    }

                    updateRetryInterval()

                    synchronized(cacheReadyNotifier) {
                        cacheReadyNotifier.notify()
                    }
                    // null tells senderThreadLoop that rejected items are already requeued.
                    return null
                }
            } catch (exc: EngineException) {
                if (exc.engineError == EngineError.JWT_TOKEN_INVALID) {
                    // there was some problem with JWT token so notify higher engine level
                    eventsEmitter.onJWTInvalidated()
                }

                if (exc.engineError == EngineError.HTTP_REQUEST_ERROR) {
                    Logger.debug("MX: Mixed data error response: ${exc.errorPair.message}")

                    // The status code is carried as the text of the error message, for example
                    // "503".
                    val code = Integer.parseInt(exc.errorPair.message)
                    // Only codes above 500, 408 and 207 lengthen the backoff. Any other error is
                    // resent after the current interval.
                    if (code > 500 || code == 408 || code == 207) {
                        updateRetryInterval()
                    }
                }

                Logger.debug("MX: Error during telemetry thread records uploading | Error: ${exc.errorPair}")
            } catch (exc: Exception) {
                Logger.debug("MX: Error during telemetry thread records uploading | Error: ${exc.message}")
            }

            return false
        }
    }

    /**
     * Notify threads to end
     */
    fun closeEverything() {
        Logger.trace("TelemetryManager::closeEverything()")

        // The flag is set before the notifications, so woken threads see it and leave their loops.
        // A thread that is sleeping finishes its sleep first.
        closeThreadRequested.set(true)
        synchronized(cacheReadyNotifier) {
            cacheReadyNotifier.notify()
        }
        synchronized(dataReadyToSendNotifier) {
            dataReadyToSendNotifier.notify()
        }
    }

    private fun updateRetryInterval() {
        // Growth from the 2.5 s start: 5, 10, 20, 40, 80, 160 s, then capped at 300 s.
        retryInterval *= 2
        if (retryInterval > MAX_RETRY_INTERVAL) {
            retryInterval = MAX_RETRY_INTERVAL
        }
        Logger.debug("MX: Scheduler: Next attempt will be in about ${retryInterval / 1000.0}s")
    }

    fun resetRetryInterval() {
        // Must match the starting value of retryInterval.
        retryInterval = 2500L
        Logger.debug("MX: Scheduler: reset to ${retryInterval / 1000.0}s")
    }

    private fun setDelayForSend() {
        // Debounce: removing the pending message first means a burst of appends wakes the sender
        // once, SEND_LOGS_DELAY after the last one.
        timeoutHandler.removeMessages(SEND_LOGS)
        timeoutHandler.sendEmptyMessageDelayed(SEND_LOGS, SEND_LOGS_DELAY)
    }

    fun applicationVersion(): String {
        // API 33 and later use the PackageInfoFlags overload. Older releases use the int flags
        // overload.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        val version = packageInfo.longVersionCode
        // Result is the version name followed by the version code, such as "1.2.3 45".
        return "${packageInfo.versionName} $version"
    }

    fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return "$manufacturer $model"
    }

    fun systemVersion(): String {
        val version = Build.VERSION.RELEASE
        val sdkVersion = Build.VERSION.SDK_INT
        return "Android $version SDK $sdkVersion"
    }
}
