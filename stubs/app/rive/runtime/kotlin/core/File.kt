// Stand-in for Rive's File, Fit, Alignment and Loop (app.rive:rive-android 11.10.0 decodes files in
// a native library no desktop JVM loads): only the members this project calls. File keeps the bytes.
package app.rive.runtime.kotlin.core

class File(val bytes: ByteArray) {
    fun release() {}
}

enum class Fit { CONTAIN }

enum class Alignment { CENTER }

enum class Loop { AUTO }
