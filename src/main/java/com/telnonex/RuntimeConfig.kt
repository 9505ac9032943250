package com.telnonex

import com.telnonex.scd.EngineError
import com.telnonex.scd.EngineException

import java.util.HashMap

/**
 * Class used to set engine settings (buildType, region, environment).
 * Class used to store the options passed at runtime
 */
class RuntimeConfig {
    /**
     * Possible Region value
     */
    enum class Region {
        US,
        CHINA;

        companion object {
            fun fromString(value: String): Region {
                // Matching ignores case because lowercase() is locale-independent, so "CN" and
                // "Global" are accepted. Unknown text throws rather than falling back to a
                // default.
                return when (value.lowercase()) {
                    "us", "global", "united states" ->
                        return Region.US
                    "china","cn" ->
                        return Region.CHINA
                    else -> throw EngineException(
                        EngineError.NOT_VALID_REGION,
                        "Region has to be either 'United States' or 'China'"
                    )
                }
            }
        }
    }

    /**
     * Possible Environment value: Dev, Stage, Prod, Cloud Test
     * Used to generate the SDK requests URLs
     */
    enum class Environment {
        DEVELOPMENT,
        CLOUD_TEST,
        STAGE,
        PROD;

        companion object {
            fun fromString(value: String): Environment {
                // Both the spaced and the underscored spelling of cloud test are accepted.
                return when(value.lowercase()) {
                    "development", "dev" ->
                        return DEVELOPMENT
                    "cloud test", "cloud_test" ->
                        return CLOUD_TEST
                    "stage" ->
                        return STAGE
                    "production", "prod" ->
                        return PROD
                    else ->
                        throw EngineException(
                            EngineError.NOT_VALID_ENVIRONMENT,
                            "Environment has to be either 'Development', 'Stage', 'Prod', or 'Cloud Test'"
                        )
                }
            }
        }
    }

    /**
     * Possible BuildType value: Debug, Release, UNKNOWN
     * Used to pick the default logging level
     */
    enum class BuildType {
        DEBUG,
        RELEASE,
        UNKNOWN;

        companion object {
            fun fromString(value: String): BuildType {
                // UNKNOWN cannot come from a string. It stays the "not yet configured" marker that
                // setEngineSettings tests.
                return when(value.lowercase()) {
                    "debug" ->
                        return DEBUG
                    "release" ->
                        return RELEASE
                    else ->
                        throw EngineException(
                            EngineError.NOT_VALID_BUILD_TYPE,
                            "Build type has to be either 'Debug' or 'Release'"
                        )
                }
            }
        }
    }


    companion object {
        /**
         * Only setEngineSettings writes these. Until it does, buildType is UNKNOWN, region is US
         * and environment is DEVELOPMENT.
         */
        var buildType: BuildType = BuildType.UNKNOWN
            private set
        var region: Region = Region.US
            private set
        var environment: Environment = Environment.DEVELOPMENT
            private set
        private val options: HashMap<String, Boolean> = hashMapOf()

        /**
         * Option keys are compared case-insensitively, so these mixed-case names match the
         * lowercased stored keys.
         */
        const val OPTION_FORCE_207 : String = "dev_forceMixedData207"
        const val OPTION_NO_AUTO_TLF : String = "noAutoTLF"
        const val OPTION_FORCE_FIRMWARE_UPDATE : String = "forceFWUpdate"
        const val CLOUD_URL_PROPERTY : String = "scd.cloudUrl"

        /**
         * Sets runtime configuration which determines subsequent behavior of SCDEngine.
         * Only the first call takes effect; later calls are ignored.
         *
         * @param buildType is the type of the app: Debug, Release, UNKNOWN
         * @param region is the region the device will operate in: US, CHINA
         * @param environment is the environment the app will work with: DEVELOPMENT, STAGE, PROD, CLOUD_TEST
         */
        fun setEngineSettings(buildType: BuildType, region: Region, environment: Environment) {
            // UNKNOWN is the gate. The first call with DEBUG or RELEASE fixes all three values for
            // good. A call that passes UNKNOWN applies region and environment but leaves the gate
            // open, so a later call can still overwrite them.
            if (RuntimeConfig.buildType == BuildType.UNKNOWN) {
                RuntimeConfig.buildType = buildType
                RuntimeConfig.region = region
                RuntimeConfig.environment = environment
            }
        }

        fun setOption(name: String, value: Boolean) : Boolean {
            Logger.debug("Setting option $name to $value")
            // The key is stored lowercased, so "forceFWUpdate" and "forcefwupdate" name the same
            // option. The method always returns true.
            this.options[name.lowercase()] = value
            return true
        }

        fun getOption(name: String) : Boolean {
            // An option that was never set reads as false.
            return this.options[name.lowercase()] ?: false
        }

        /**
         * Environment and region are read at call time, so URLs built before setEngineSettings use
         * the defaults.
         */
        private fun getEnvURL(path: String) : String {
            // The hosts below are placeholders: the cloud at scd.cloudUrl (scheme, host and port)
            // takes their place when that setting is given.
            System.getProperty(CLOUD_URL_PROPERTY)?.let { return "$it/zinc/v1/$path" }
            return when(environment) {
                Environment.PROD -> {
                    when (region) {
                        Region.CHINA ->
                            "https://nus.cloud-cn.example/zinc/v1/$path"
                        Region.US ->
                            "https://nus.cloud-us.example/zinc/v1/$path"
                    }
                }
                Environment.STAGE -> {
                    when (region) {
                        Region.CHINA ->
                            "https://stage.cloud-cn.example/zinc/v1/$path"
                        Region.US ->
                            "https://stage.cloud-us.example/zinc/v1/$path"
                    }
                }
                Environment.CLOUD_TEST -> {
                    when (region) {
                        Region.CHINA ->
                            "https://test.cloud-cn.example/zinc/v1/$path"
                        Region.US -> ""
                    }
                }
                Environment.DEVELOPMENT -> ""
            }
        }

        /**
         * Get Product Info URL
         *
         * @return the endpoint call depending on the environment set in the SDK as a string
         */
        val productInfoURL : String get() {
            return getEnvURL("productDevice")
        }

        /**
         * Send Mixed Data URL
         *
         * @return the endpoint call depending on the environment set in the SDK as a string
         */
        fun getMixedDataURL() : String {
            return getEnvURL("mixedData")
        }

        /**
         * Send Event Type URL
         *
         * @return the endpoint call depending on the environment set in the SDK as a string
         */
        fun getEventURL() : String {
            return getEnvURL("systemEvents")
        }

        /**
         * Get Firmware Download URL
         *
         * @param deviceId is the lookup parameter for the file hosted in the endpoint
         * @return the endpoint URL depending on the environment and deviceId set in the SDK
         */
        fun getFirmwareURL(deviceId: Int) : String {
            // With deviceId 42 this appends "/42" after the firmwareUpdate path.
            return getEnvURL("firmwareUpdate") + "/" + deviceId
        }

        /**
         * Get Firmware configuration file URL
         *
         * @return the endpoint call depending on the environment set in the SDK as a string
         */
        fun getFirmwareURL() : String {
            return getEnvURL("firmwareUpdate")
        }

        /**
         * Get the current version of the SDK
         *
         * @return the SDK version as a string
         */
        fun getVersion() : String {
            // Before setEngineSettings, a fixed string with no flag letters is returned.
            if (buildType == BuildType.UNKNOWN) {
                return "4.0.0NI"
            } else {
                // Flags come in this order: D for a debug build, then one environment letter (PROD
                // adds none), then C for China. DEBUG, STAGE and CHINA give "4.0.0 DSC". RELEASE,
                // PROD and US give "4.0.0 " with an empty flag part.
                val printVersionStr = StringBuilder()
                if (buildType == BuildType.DEBUG) {
                    printVersionStr.append('D')
                }
                when (environment) {
                    Environment.CLOUD_TEST -> printVersionStr.append('T')
                    Environment.STAGE -> printVersionStr.append('S')
                    Environment.DEVELOPMENT -> printVersionStr.append('V')
                    else -> {}
                }
                if (region == Region.CHINA) {
                    printVersionStr.append('C')
                }
                return "4.0.0 $printVersionStr"
            }
        }
    }
}
