/*
 * Initializes the shared app configuration with the Shapes preset after base application startup.
 */
package com.zalvatra.shapesapp

import com.zalvatra.common.config.AppConfig
import com.zalvatra.common.config.AppConfigHolder

import base.BaseApplication

class App : BaseApplication()
{
    override fun onCreate()
    {
        super.onCreate()
        AppConfigHolder.init(AppConfig.Shapes)
    }
}
