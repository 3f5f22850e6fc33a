/*
 * Marker interface with no members, implemented by both the input and insert fragments.
 */
package tk.beldavio.ical.fragments;

public interface ContentCallback {
}
