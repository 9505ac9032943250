/*
 * The string attribute key that holds a fragment's name, as fragmentName.
 */
package com.splunk.rum.integration.navigation

import io.opentelemetry.api.common.AttributeKey

object RumConstant {
    val NAVIGATION_FRAGMENT_NAME_KEY: AttributeKey<String> = AttributeKey.stringKey("fragmentName")
}
