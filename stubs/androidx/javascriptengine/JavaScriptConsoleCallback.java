// Stand-in for androidx.javascriptengine under Robolectric: hands evaluation on to GraalJS.
package androidx.javascriptengine;

public interface JavaScriptConsoleCallback {
    void onConsoleMessage(ConsoleMessage message);

    final class ConsoleMessage {
        private final String message;

        ConsoleMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
