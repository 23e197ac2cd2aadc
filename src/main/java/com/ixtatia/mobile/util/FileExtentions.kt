/*
 * Copies an input stream's bytes into this file, overwriting it, and closes both streams even on
 * failure.
 */
package com.ixtatia.mobile.util

import java.io.File
import java.io.InputStream

fun File.copyInputStreamToFile(inputStream: InputStream) {
    inputStream.use { input ->
        this.outputStream().use { fileOut ->
            input.copyTo(fileOut)
        }
    }
}
