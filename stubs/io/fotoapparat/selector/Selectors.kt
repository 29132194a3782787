// Stand-in for Fotoapparat's lens selectors (not served): the stand-in camera has only a back lens.
package io.fotoapparat.selector

enum class LensPosition { Back }

fun back() = LensPosition.Back
