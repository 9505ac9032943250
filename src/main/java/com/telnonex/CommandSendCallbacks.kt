/*
 * Base for callbacks whose success result is a string-keyed map.
 */
package com.telnonex

abstract class CommandSendCallbacks : ResultPayloadCallbacks<Map<String, Any>>() {
}
