// Stand-in for androidx.javascriptengine under Robolectric: hands evaluation on to GraalJS.
package androidx.javascriptengine;

import android.content.Context;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class JavaScriptSandbox implements AutoCloseable {
    public static final String JS_FEATURE_ISOLATE_MAX_HEAP_SIZE = "JS_FEATURE_ISOLATE_MAX_HEAP_SIZE";
    public static final String JS_FEATURE_CONSOLE_MESSAGING = "JS_FEATURE_CONSOLE_MESSAGING";

    public static boolean isSupported() {
        return true;
    }

    public static ListenableFuture<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return Futures.immediateFuture(new JavaScriptSandbox());
    }

    /** GraalJS cannot cap the heap, so only console messaging is supported. */
    public boolean isFeatureSupported(String feature) {
        return JS_FEATURE_CONSOLE_MESSAGING.equals(feature);
    }

    public JavaScriptIsolate createIsolate(IsolateStartupParameters parameters) {
        return new JavaScriptIsolate();
    }

    @Override
    public void close() {
    }
}
