/*
 * Names each app's list endpoint; Shapes asks for its list under shapes.
 */
package com.zalvatra.common.config

/**
 * What differs between the apps that share this code: the endpoint of the app's video list.
 */
enum class AppConfig(val listEndpoint: String)
{
    Shapes("shapes")
}
