// Stand-in for androidx.javascriptengine under Robolectric: hands evaluation on to GraalJS.
package androidx.javascriptengine;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

/** One isolate is one GraalJS context, built in the JVM's default time zone. */
public final class JavaScriptIsolate implements AutoCloseable {
    private final Context context = Context.newBuilder("js")
            .option("js.intl-402", "true")
            .timeZone(ZoneId.systemDefault())
            .build();
    private volatile JavaScriptConsoleCallback consoleCallback;

    JavaScriptIsolate() {
        ProxyExecutable log = args -> {
            JavaScriptConsoleCallback callback = consoleCallback;
            if (callback != null) {
                StringBuilder text = new StringBuilder();
                for (Value arg : args) {
                    if (text.length() > 0) text.append(' ');
                    text.append(arg.isString() ? arg.asString() : arg.toString());
                }
                callback.onConsoleMessage(new JavaScriptConsoleCallback.ConsoleMessage(text.toString()));
            }
            return null;
        };
        Map<String, Object> console = new HashMap<>();
        // All five console methods share one function that joins the arguments with spaces and
        // drops the level, unlike the library, whose ConsoleMessage also carries level, source and
        // line.
        for (String name : new String[] {"log", "info", "warn", "error", "debug"}) console.put(name, log);
        context.getBindings("js").putMember("console", ProxyObject.fromMap(console));
    }

    /** Evaluated at once under the lock; a result that is not a JS string gives "". */
    public synchronized ListenableFuture<String> evaluateJavaScriptAsync(String code) {
        try {
            Value result = context.eval("js", code);
            return Futures.immediateFuture(result.isString() ? result.asString() : "");
        } catch (RuntimeException e) {
            // The future fails with the raw GraalJS exception here, whereas the library reports
            // script errors as EvaluationFailedException.
            return Futures.immediateFailedFuture(e);
        }
    }

    public void setConsoleCallback(JavaScriptConsoleCallback callback) {
        consoleCallback = callback;
    }

    @Override
    public synchronized void close() {
        context.close();
    }
}
