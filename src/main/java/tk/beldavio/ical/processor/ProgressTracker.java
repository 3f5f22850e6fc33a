/*
 * Turns step counts into whole percentages and forwards one only when it rises above the last
 * value sent.
 */
package tk.beldavio.ical.processor;

public class ProgressTracker {
    private ProgressCallback listener;
    private long total = 0;
    private int lastPercent = 0;
    private long done = 0;

    public ProgressTracker(ProgressCallback listener) {
        this.listener = listener;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void step() {
        advance(1);
    }

    public void advance(long steps) {
        if (listener != null) {
            done += steps;
            // Set the total first. Example: with total 200 and done 3, 100/200 × 3 = 1.5 is cut to
            // 1 and sent once.
            int newPercent = (int) ((100f / total) * done);
            if (newPercent > lastPercent) {
                lastPercent = newPercent;
                listener.onProgress(lastPercent);
            }
        }
    }

    public void finish() {
        if (listener != null) {
            listener.onProgress(100);
        }
    }
}
