/*
 * Holds the string-typed OpenTelemetry attribute key named component.
 */
package com.splunk.rum.common.otel.internal

import io.opentelemetry.api.common.AttributeKey

object GlobalRumConstants {
    val COMPONENT_KEY: AttributeKey<String> = AttributeKey.stringKey("component")
}
