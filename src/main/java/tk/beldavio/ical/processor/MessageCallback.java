/*
 * Callback that reports a text message together with an integer result.
 */
package tk.beldavio.ical.processor;

public interface MessageCallback {
    void report(String text, int result);
}
