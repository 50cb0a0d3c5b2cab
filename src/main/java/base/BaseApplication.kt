/*
 * Base Application that logs, at start, which subclass is running, since javaClass is the runtime
 * class.
 */
package base

import android.app.Application
import com.zalvatra.player.service.CrashlyticsLog

open class BaseApplication : Application()
{
    override fun onCreate()
    {
        super.onCreate()
        CrashlyticsLog.getInstance().log("${javaClass.simpleName} started")
    }
}
