package com.veltedor.cameraui.core

data class FileName(val name: String, val extension: String) {
    companion object {
        fun parse(fullName: String) =
            FileName(fullName.substringBeforeLast('.'), fullName.substringAfterLast('.', ""))
    }
}
