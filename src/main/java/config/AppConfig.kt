package config

/** The loading-dialog settings that the app fills at start-up. */
class AppConfig {
    /**
     * Every field stays zero, false or null until start-up fills it.
     */
    var enabled = false
    var cancelable = false
    var mode = 0
    var textColor = 0
    var backgroundColor = 0
    var duration = 0L
    var loadingText: String? = null
    var successText: String? = null
}
