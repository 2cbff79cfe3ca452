/*
 * Exposes static wrappers around single library calls: a class-value cache lookup, building an
 * empty CompletableFuture or SNI host name, and a no-op.
 */
package okio

import java.util.concurrent.CompletableFuture

import javax.net.ssl.SNIHostName

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object NioSystemFileSystemApiHelper {

    @JvmStatic
    fun lookupCached(o: `ClassValueCtorCache$cache$1`, c: Class<*>) : Any? {
        return o.get(c)
    }

    @JvmStatic
    fun createCompletableFuture(): CompletableFuture<Any> {
        return CompletableFuture()
    }

    @JvmStatic
    fun createSniHostName(s: String): SNIHostName {
        // The JDK constructor rejects a string that is not a valid host name with
        // IllegalArgumentException.
        return SNIHostName(s)
    }

    @JvmStatic
    fun noOp() {
    }
}
