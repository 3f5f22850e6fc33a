/*
 * Progress callback taking a percent; the export treats 100 as done.
 */
package tk.beldavio.ical.processor;

public interface ProgressCallback {
    public void onProgress(int percent);
}
