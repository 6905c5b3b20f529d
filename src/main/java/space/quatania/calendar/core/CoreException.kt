package space.quatania.calendar.core

/** Failures of the core service. */
sealed class CoreException(message: String) : Exception(message) {

    /** A `FBCore` call failed. */
    class Call(fn: String, detail: String) : CoreException("FBCore.$fn: $detail")

    /** The core was used before it was started. A programming mistake, not a user one. */
    data object NotStarted : CoreException("the core was asked before start()")

    /** This WebView cannot host a `JavaScriptSandbox`, so the core cannot run here. */
    data object Unsupported : CoreException("this phone's WebView cannot run JavaScriptSandbox")

    /** fbcore.js reports an apiVersion other than the one expected. */
    class Incompatible(found: String) : CoreException(
        "fbcore.js apiVersion $found, Kotlin expects ${CoreEngine.API_VERSION}",
    )
}
