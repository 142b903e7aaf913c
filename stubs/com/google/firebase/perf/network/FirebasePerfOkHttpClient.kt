// Stand-in for Firebase Performance's FirebasePerfOkHttpClient (com.google.firebase:firebase-perf
// 22.0.5, whose dependency tree Maven can't resolve here): runs the call and measures nothing.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {
    fun execute(call: Call): Response = call.execute()
}
