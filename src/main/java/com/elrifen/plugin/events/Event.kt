package com.elrifen.plugin.events

/**
 * An event handed to the handlers subscribed to its name or to its class name. Gson can read it
 * from the server's JSON.
 */
open class Event {
    open var name: String = ""
    var screenName: String? = null
}
