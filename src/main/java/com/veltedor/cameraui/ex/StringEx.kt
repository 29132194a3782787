/*
 * Removes \ / : * ? " < > | from the string, for use in file paths.
 */
package com.veltedor.cameraui.ex

fun String.removeRestrictedSymbolsFromPath(): String =
    replace("[\\\\/:*?\"<>|]".toRegex(), "")
