package globals

import config.AppConfig

/**
 * Holds the process-wide AppConfig, which is null until something assigns it.
 */
object AppGlobals {
    var appConfig: AppConfig? = null
}
