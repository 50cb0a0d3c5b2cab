/*
 * Builds the paths of stored videos inside filesDir; none of these calls creates a file.
 */
package com.zalvatra.common.utils

import android.content.Context
import java.io.File

/**
 * The video of id N is stored as N.mp4 in the app's files folder.
 */
object StorageUtils
{
    // Example: "7" gives filesDir/7.mp4, whether or not that file exists.
    fun getVideoFile(context: Context, fileName: String): File = File(context.filesDir, "$fileName.mp4")

    /** The path of the stored video, or null when it is not there. */
    fun getPathToVideoItem(context: Context, fileName: String): String? =
        getVideoFile(context, fileName).takeIf { it.isFile }?.absolutePath

    // Returns false when there was no file to delete.
    fun deleteMP4File(context: Context, fileName: String): Boolean = getVideoFile(context, fileName).delete()
}
