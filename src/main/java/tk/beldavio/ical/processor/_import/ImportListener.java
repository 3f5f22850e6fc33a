package tk.beldavio.ical.processor._import;

import android.content.ContentValues;

import net.fortuna.ical4j.model.component.VEvent;

/**
 * Listener for events dispatched by an ImportConfiguration
 */
public interface ImportListener {

    public void onEvent(VEvent event);

    /**
     * Receives the ContentValues passed to ImportConfiguration.dispatchEvent(event, value).
     */
    public void onEvent(VEvent event, ContentValues values);
}
