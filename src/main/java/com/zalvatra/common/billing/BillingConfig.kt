/*
 * Lists the in-app product id each app sells; Shapes has one entry.
 */
package com.zalvatra.common.billing

/**
 * The in-app product of each app.
 */
enum class BillingConfig(val productId: String)
{
    SHAPES_INAPP("shapes_inapp")
}
