package com.mimelio.vistilla.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries a request while the server answers `503` with an
 * `X-Vistilla-Updating` (or `X-Loom-Updating`) header, waiting 2 seconds
 * between attempts for up to 3 minutes. A one-shot body is never replayed;
 * in that case the 503 is returned to the caller.
 */
class UpdatingRetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val start = System.currentTimeMillis()
        var response = chain.proceed(chain.request())
        while (
            response.code == 503 &&
            (response.header("X-Vistilla-Updating") ?: response.header("X-Loom-Updating")) != null &&
            System.currentTimeMillis() - start < 180_000
        ) {
            val body = chain.request().body
            // A one-shot body can be written only once, so a retry could not resend it; the 503 is
            // returned instead.
            if (body != null && body.isOneShot()) return response
            // Close the discarded 503 before proceeding again so its connection is released.
            response.close()
            Thread.sleep(2000)
            response = chain.proceed(chain.request())
        }
        return response
    }
}
