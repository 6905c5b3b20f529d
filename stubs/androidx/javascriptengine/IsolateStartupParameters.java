// Stand-in for androidx.javascriptengine under Robolectric: hands evaluation on to GraalJS.
package androidx.javascriptengine;

/** The heap size is kept but not applied: GraalJS cannot cap it. */
public final class IsolateStartupParameters {
    private long maxHeapSizeBytes;

    public long getMaxHeapSizeBytes() {
        return maxHeapSizeBytes;
    }

    public void setMaxHeapSizeBytes(long size) {
        maxHeapSizeBytes = size;
    }
}
