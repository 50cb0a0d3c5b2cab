/*
 * Holds the chosen AppConfig; reading config before init throws
 * UninitializedPropertyAccessException.
 */
package com.zalvatra.common.config

object AppConfigHolder
{
    lateinit var config: AppConfig
        private set

    fun init(config: AppConfig) {
        this.config = config
    }
}
