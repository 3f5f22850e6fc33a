/*
 * Shows calendar events grouped in sections. Each row has the event description and counts of
 * attendees and alarms, plus a checkbox when the adapter is selectable. Events are linked to their
 * moved occurrences through ChildAwareAdapter's hash-keyed children, keyed by
 * EventTools.getEventHash. In selectable mode, setItems selects every event and its children and
 * snapshots that state. After that, checkbox changes edit selectedEvents and changedEvents, and
 * each change, restore or clear reports the lists to the VEventSelectionListener. Formatters are
 * built lazily from the first view's Context, so initViews must run before any binding.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.ical.model.models.formatters.DateFormatHelper;
import tk.beldavio.ical.model.models.formatters.EventDescriptionBuilder;
import tk.beldavio.ical.model.models.formatters.EventTextFormatter;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class VEventAdapter extends ChildAwareAdapter<VEvent, VEventAdapter.VEventHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected EventTextFormatter textFormatter;
    protected Resources resources;
    protected EventDescriptionBuilder descriptionBuilder;
    private int displayMode;
    private boolean selectable;
    private VEventSelectionListener selectionListener;
    /**
     * Holds the checked events plus the children of checked events; getSelectedIds reads this
     * list.
     */
    private List<VEvent> selectedEvents = new ArrayList<VEvent>();
    /**
     * Holds checked top-level events; children are added only to selectedEvents, never here.
     */
    private List<VEvent> changedEvents = new ArrayList<VEvent>();
    /**
     * These are snapshots taken in setItems that restoreSelection copies back; initialChanges is
     * also passed to the listener as its third argument.
     */
    private List<VEvent> initialSelection = new ArrayList<VEvent>();
    private List<VEvent> initialChanges = new ArrayList<VEvent>();

    public VEventAdapter(final Multimap<Integer, VEvent> events, final int displayMode, final boolean selectable,
                         final VEventSelectionListener listener) {
        super(events, R.layout.list_item_vevent, true);
        this.displayMode = displayMode;
        this.selectable = selectable;
        this.selectionListener = listener;
    }

    public VEventAdapter(final Multimap<Integer, VEvent> events, final boolean selectable, final VEventSelectionListener listener) {
        // Uses a display mode of 50 for both formatters.
        this(events, 50, selectable, listener);
    }

    private void ensureFormatters(final Context context) {
        // Only the formatter is tested, but all three fields are assigned together, so one check
        // covers them. Later calls with other contexts keep the first Resources.
        if (this.textFormatter == null) {
            this.resources = context.getResources();
            this.textFormatter = new EventTextFormatter(this.displayMode, context.getResources());
            this.descriptionBuilder = new EventDescriptionBuilder(this.displayMode, context.getResources());
        }
    }

    @Override
    public void setItems(List<VEvent> events) {
        super.setItems(events);
        // When selectable, every item starts selected and counted as changed. The lists are added
        // to, not cleared, so each call extends them.
        if (this.selectable) {
            selectedEvents.addAll(events);
            changedEvents.addAll(events);
            initialChanges.addAll(events);
            // Children are collected in a separate list because adding to selectedEvents while
            // iterating it would throw ConcurrentModificationException.
            List<VEvent> selected = new ArrayList<VEvent>();
            for (VEvent event : selectedEvents) {
                int hash = EventTools.getEventHash(event);
                if (this.hasChildren(hash)) {
                    for (VEvent child : this.getChildren(hash)) {
                        selected.add(child);
                    }
                }
            }
            if (selected.size() > 0) {
                selectedEvents.addAll(selected);
            }
            // The snapshot includes the children, so restoreSelection brings back the full initial
            // state.
            this.initialSelection.addAll(selectedEvents);
        }
    }

    public void initViews(final View view, final VEventHolder holder) {
        this.ensureFormatters(view.getContext());

        holder.eventText = (TextView) view.findViewById(R.id.list_item_vevent_vevent);
        holder.alarmsText = (TextView) view.findViewById(R.id.list_item_vevent_alarms);
        holder.attendeesText = (TextView) view.findViewById(R.id.list_item_vevent_attendees);
        holder.checkBox = (CheckBox) view.findViewById(R.id.list_item_vevent_checkbox);
        holder.container = view.findViewById(R.id.list_item_vevent_container);

        // Only selectable lists react to clicks. A tap on the container toggles the checkbox
        // through onClick, which then fires onCheckedChanged.
        if (this.selectable) {
            holder.checkBox.setOnCheckedChangeListener(this);
            holder.container.setOnClickListener(this);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // setTextIsSelectable exists only from API 11, and text is made selectable only in display
        // mode 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && this.displayMode == 0) {
            holder.eventText.setTextIsSelectable(true);
        }
    }

    public void bindEvent(final VEvent event, final int position, final VEventHolder holder, final boolean addHeader) {
        this.bindEventText(position, event, holder);
        this.bindAttendees(event, holder);
        this.bindAlarms(event, holder);
        if (this.selectable) {
            holder.checkBox.setTag(event);
            // Detaching the listener before setChecked stops a recycled row's state refresh from
            // firing onCheckedChanged and changing the selection.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(ViewUtils.contains(this.selectedEvents, event));
            holder.checkBox.setOnCheckedChangeListener(this);
        }
    }

    private void bindEventText(final int position, final VEvent event, final VEventHolder holder) {
        StringBuilder description = new StringBuilder();
        this.descriptionBuilder.appendDescription(description, event);

        // Children are looked up by the hash cached for this position, and only a non-empty child
        // collection adds the moved section.
        int parentHash = this.getCachedHash(position, event);
        if (this.hasChildren(parentHash)) {
            Collection<VEvent> children = this.getChildren(parentHash);
            if (children != null && children.size() > 0) {
                appendMovedInfo(children, description);
            }
        }

        holder.eventText.setText(HtmlConverter.fromHtml(description.toString()));
    }

    private void appendMovedInfo(Collection<VEvent> children, StringBuilder description) {
        // Appends a bold moved label, then one entry per child: original recurrence date, an
        // arrow, the new start and, if present, the new end. Entries are joined by commas, as in
        // d1→d2-d3, d4→d5.
        description.append("<br><b>");
        description.append(this.resources.getString(R.string.pretty_print_event_moved));
        description.append("</b> ");
        boolean append = false;
        for (VEvent child : children) {
            try {
                // Each entry is built separately so a date that fails to format leaves no partial
                // text. The comma flag is set only after an entry succeeds, so skipped children
                // never cause a leading comma.
                StringBuilder entry = new StringBuilder();
                if (append) {
                    entry.append(", ");
                }
                entry.append(DateFormatHelper.format(EventTools.getDateMillis(child.getRecurrenceId())));
                // &#8594; is the HTML entity for a right arrow, which fromHtml renders.
                entry.append("&#8594;");
                entry.append(DateFormatHelper.format(EventTools.getDateMillis(child.getStartDate())));
                if (child.getEndDate() != null) {
                    entry.append("-");
                    entry.append(DateFormatHelper.format(EventTools.getDateMillis(child.getEndDate())));
                }
                description.append(entry);
                append = true;
            } catch (final Exception ex) {
                // Moved occurrences whose dates cannot be formatted are skipped
            }
        }
    }

    private void bindAlarms(final VEvent event, final VEventHolder holder) {
        // Rows with no alarms hide the count instead of showing 0.
        if (event.getAlarms() != null && event.getAlarms().size() > 0) {
            holder.alarmsText.setText(Integer.toString(event.getAlarms().size()));
            holder.alarmsText.setVisibility(View.VISIBLE);
        } else {
            holder.alarmsText.setVisibility(View.GONE);
        }
    }

    private void bindAttendees(final VEvent event, final VEventHolder holder) {
        PropertyList attendeeList = event.getProperties("ATTENDEE");
        if (attendeeList != null && attendeeList.size() > 0) {
            holder.attendeesText.setText(Integer.toString(attendeeList.size()));
            holder.attendeesText.setVisibility(View.VISIBLE);
        } else {
            holder.attendeesText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // The container's tag is expected to hold its VEventHolder. Toggling the checkbox here
        // goes through onCheckedChanged, just like a direct tap.
        VEventHolder holder = (VEventHolder) v.getTag();
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
    }

    public VEventHolder createViewHolder() {
        return new VEventHolder();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The event comes from the tag set in bindEvent, and its children are found by the same
        // hash that setItems uses.
        VEvent event = (VEvent) buttonView.getTag();
        Collection<VEvent> children = null;
        int hash = EventTools.getEventHash(event);
        if (this.hasChildren(hash)) {
            children = this.getChildren(hash);
        }

        // Checking an event not yet selected adds it to both lists and its children to
        // selectedEvents only. Every other case removes the event from both lists and its children
        // from selectedEvents.
        if (isChecked && !ViewUtils.contains(this.selectedEvents, event)) {
            this.selectedEvents.add(event);
            this.changedEvents.add(event);
            if (children != null) {
                for (VEvent child : children) {
                    this.selectedEvents.add(child);
                }
            }
        } else {
            ViewUtils.removeItem(event, this.selectedEvents);
            ViewUtils.removeItem(event, this.changedEvents);

            if (children != null) {
                for (VEvent child : children) {
                    ViewUtils.removeItem(child, this.selectedEvents);
                }
            }
        }

        // The listener is called on every change, so it must be non-null whenever the adapter is
        // selectable.
        this.selectionListener.onSelectionChanged(this.selectedEvents, this.changedEvents, this.initialChanges);
    }

    public void restoreSelection() {
        // Clearing before copying keeps entries from being duplicated; notifyDataSetChanged then
        // rebinds the checkboxes and reports the restored state.
        this.selectedEvents.clear();
        this.changedEvents.clear();
        this.selectedEvents.addAll(this.initialSelection);
        this.changedEvents.addAll(this.initialChanges);
        this.notifyDataSetChanged();
    }

    public void clearSelection() {
        this.selectedEvents.clear();
        this.changedEvents.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Non-selectable adapters skip the listener, so restore, clear and data changes notify it
        // only in selectable mode.
        if (this.selectable) {
            this.selectionListener.onSelectionChanged(this.selectedEvents, this.changedEvents, this.initialChanges);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void initViewHolder(final View view, final VEventHolder holder) {
        this.initViews(view, holder);
    }

    protected int getEventKey(final VEvent event) {
        return EventTools.getEventHash(event);
    }

    @Override
    public void bindSectionItem(final VEvent item, final int position, final VEventHolder holder, final boolean addHeader) {
        this.bindEvent(item, position, holder, addHeader);
    }

    public int[] getSelectedIds() {
        // The ids are event hashes in selection order with children included, so the array length
        // equals the size of selectedEvents.
        int[] ids = new int[this.selectedEvents.size()];
        int i = 0;
        for (VEvent event : this.selectedEvents) {
            ids[i++] = EventTools.getEventHash(event);
        }
        return ids;
    }

    @Override
    protected int computeHash(final VEvent item) {
        return this.getEventKey(item);
    }

    public interface VEventSelectionListener {
        void onSelectionChanged(List<VEvent> selected, List<VEvent> changed, List<VEvent> initialSelection);
    }

    public class VEventHolder {
        protected TextView eventText;
        protected TextView alarmsText;
        protected TextView attendeesText;
        private CheckBox checkBox;
        private View container;
    }
}
