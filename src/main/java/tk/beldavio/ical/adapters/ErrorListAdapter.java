/*
 * Shows one list row per processed calendar event status: a colored status bar, a message about
 * what happened to the event, one-line summaries of its attendee and alarm results, and any error.
 * The parents multimap and the layout go to ChildAwareAdapter. Its cached hash per row is used to
 * look up child statuses, which appear here as moved occurrences. The formatters and the resources
 * field are created lazily from the first set-up row's context inside findViews, so the bind
 * methods rely on initViewHolder having run first. Row identity for the child lookup comes from
 * computeHash, which uses the status object's own hashCode.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import com.google.common.base.Joiner;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.formatters.DateFormatHelper;
import tk.beldavio.ical.model.models.formatters.EventDescriptionBuilder;
import tk.beldavio.ical.model.models.formatters.EventTextFormatter;
import tk.beldavio.ical.model.models.formatters.StatusContentFormatter;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class ErrorListAdapter extends ChildAwareAdapter<StatusObject<VEvent>, ErrorListAdapter.ViewHolder> {

    /**
     * Built together with eventFormatter and resources by ensureFormatters, and null until the
     * first row view is set up.
     */
    protected EventTextFormatter contentFormatter;
    protected EventDescriptionBuilder eventFormatter;
    protected Resources resources;

    /**
     * Length limit passed to both formatters. A value of 0 also makes the event and exception text
     * selectable. The three-argument constructor leaves it at 50.
     */
    private int textLimit = 50;

    /**
     * The layout is fixed to the error row and the header flag to true.
     */
    public ErrorListAdapter(com.google.common.collect.Multimap<Integer, StatusObject<VEvent>> parents, int textLimit) {
        super(parents, R.layout.list_item_error, true);
        this.textLimit = textLimit;
    }

    public ErrorListAdapter(com.google.common.collect.Multimap parents, int layoutRes, boolean showHeader) {
        super(parents, layoutRes, showHeader);
    }

    public ErrorListAdapter(com.google.common.collect.Multimap<Integer, StatusObject<VEvent>> parents) {
        this(parents, 50);
    }

    /**
     * Runs only while contentFormatter is still null, so the limit and resources are captured
     * once, at the first view. Changing textLimit later does not reach the formatters.
     */
    private void ensureFormatters(Context context) {

        if (contentFormatter == null) {
            resources = context.getResources();
            contentFormatter = new EventTextFormatter(textLimit, context.getResources());
            eventFormatter = new EventDescriptionBuilder(textLimit, context.getResources());
        }
    }

    public void findViews(View rootView, ViewHolder viewHolder) {

        ensureFormatters(rootView.getContext());

        viewHolder.eventView = (TextView) rootView.findViewById(R.id.list_item_error_vevent);
        viewHolder.alarmsView = (TextView) rootView.findViewById(R.id.list_item_error_alarms);
        viewHolder.attendeesView = (TextView) rootView.findViewById(R.id.list_item_error_attendees);
        viewHolder.exceptionView = (TextView) rootView.findViewById(R.id.list_item_error_exception);
        viewHolder.statusView = rootView.findViewById(R.id.list_item_error_status);

        // setTextIsSelectable exists only from Honeycomb on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && textLimit == 0) {
            viewHolder.eventView.setTextIsSelectable(true);
            viewHolder.exceptionView.setTextIsSelectable(true);
        }
    }

    public void bindStatus(StatusObject<VEvent> status, int position, ViewHolder viewHolder, boolean prevChanged) {

        bindStatusColor(status, viewHolder);
        bindMessage(position, status, viewHolder);
        bindAttendees(status, viewHolder);
        bindAlarms(status, viewHolder);
        bindError(status, viewHolder);
    }

    /**
     * Red when the event itself ended as neither SKIPPED nor SUCCESS. Otherwise yellow when any
     * alarm or attendee failed, otherwise green. For example, a successful event with one failed
     * alarm gets the yellow bar.
     */
    private void bindStatusColor(StatusObject<VEvent> status, ViewHolder viewHolder) {
        int statusRes;

        if (isFailure(status.getState())) {
            statusRes = R.color.status_red;
        } else if ((hasFailedAlarm(status.getAlarms())) || (hasFailedAttendee(status.getAttendees()))) {
            statusRes = R.color.status_yellow;
        } else {
            statusRes = R.color.status_green;
        }

        viewHolder.statusView.setBackgroundResource(statusRes);
    }

    /**
     * Any state other than SKIPPED and SUCCESS counts as a failure, including FAILED and
     * QUITE_FAILED.
     */
    private boolean isFailure(STATE state) {

        return state != STATE.SKIPPED && state != STATE.SUCCESS;
    }

    /**
     * A null collection counts as no failure. The scan stops at the first failed entry.
     */
    private boolean hasFailedAlarm(Iterable<StatusObject<VAlarm>> alarms) {

        if (alarms != null) {
            for (StatusObject<VAlarm> status : alarms) {
                if (isFailure(status.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as hasFailedAlarm, applied to attendee results.
     */
    private boolean hasFailedAttendee(Iterable<StatusObject<Attendee>> alarms) {

        if (alarms != null) {
            for (StatusObject<Attendee> status : alarms) {
                if (isFailure(status.getState())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds HTML in this order: an underlined bold heading, a body from the event content, then
     * the moved-occurrence list. When nothing follows the heading, it falls back to the plain
     * count.
     */
    private void bindMessage(int position, StatusObject<VEvent> status, ViewHolder viewHolder) {
        int messageRes = 0;
        StringBuilder messageBuilder = new StringBuilder();

        // A skipped event takes its heading from its state, and any other event from its
        // operation. With neither, messageRes stays 0 and no heading is written.
        if (status.getState() == STATE.SKIPPED) {
            messageRes = status.getState().stringResFor(status.getDirection());

        } else if (status.getOperation() != null) {
            messageRes = status.getOperation().stringResFor(status.getDirection());
        }

        if (messageRes != 0) {
            messageBuilder.append("<u><b>" + resources.getString(messageRes) + "</b></u><br>");
        }

        // Recorded after the heading, so the fallback below checks only whether any body text was
        // added.
        int initialLength = messageBuilder.length();

        // Only the first non-null source is used, in the order values, object, href, exception.
        StatusContent<VEvent> content = status.getContent();
        if (content.getValues() != null) {
            contentFormatter.append(messageBuilder, content.getValues());
        } else if (content.getObject() != null) {
            eventFormatter.appendDescription(messageBuilder, content.getObject());
        } else if (content.getHref() != null) {
            StatusContentFormatter.appendContent(messageBuilder, content);
        } else if (content.getException() != null) {
            messageBuilder.append(ExceptionToString.getErrorMessage(content.getException(),
                    viewHolder.eventView.getContext()));
        }

        // Children are keyed by the hash cached for this row position, whose value comes from
        // computeHash.
        int statusId = getCachedHash(position, status);
        if (content != null && hasChildren(statusId)) {
            appendMovedInfo(getChildren(statusId), messageBuilder);
        }

        // Example: a heading with no content and a count of 3 shows the bold heading followed by a
        // line reading 3.
        if (initialLength == messageBuilder.length()) {
            messageBuilder.append(status.getCount());
        }

        // The whole text is parsed as HTML once, here, so every appended piece must already be
        // HTML.
        viewHolder.eventView.setText(HtmlConverter.fromHtml(messageBuilder.toString()));
    }

    /**
     * Appends a bold moved label, then one entry per child: the original time, an arrow entity,
     * the new start and, when known, a dash and the new end. Entries are separated by commas.
     */
    private void appendMovedInfo(Collection<StatusObject<VEvent>> objects, StringBuilder builder) {

        builder.append("<br><b>");
        builder.append(resources.getString(R.string.pretty_print_event_moved));
        builder.append("</b> ");
        // This flag becomes true once an entry has been processed, so a comma goes only before the
        // second and later entries.
        boolean first = false;

        for (StatusObject<VEvent> substatus : objects) {
            // Taken before the comma, so a rollback also drops the separator.
            int start = builder.length();
            try {
                if (first) {
                    builder.append(", ");
                }

                StatusContent<VEvent> subcontent = substatus.getContent();

                // An event object supplies the recurrence id, start and end, and content values
                // supply ORIGINAL_INSTANCE_TIME, DTSTART and DTEND. If neither is set, nothing is
                // appended, but the flag below is still set.
                if (subcontent.getObject() != null) {
                    builder.append(DateFormatHelper.format(EventTools.getDateMillis(subcontent.getObject()
                            .getRecurrenceId())));
                    builder.append("&#8594;");
                    builder.append(DateFormatHelper.format(EventTools.getDateMillis(subcontent.getObject()
                            .getStartDate())));

                    if (subcontent.getObject().getEndDate() != null) {
                        builder.append("-");
                        builder.append(DateFormatHelper.format(EventTools.getDateMillis(subcontent
                                .getObject().getEndDate())));
                    }
                } else if (subcontent.getValues() != null) {
                    builder.append(DateFormatHelper.format(subcontent.getValues()
                            .getAsLong(EventColumns.ORIGINAL_INSTANCE_TIME)));
                    builder.append("&#8594;");
                    builder.append(DateFormatHelper.format(subcontent.getValues().getAsLong(
                            EventColumns.DTSTART)));
                    if (subcontent.getValues().containsKey(EventColumns.DTEND)) {
                        builder.append("-");
                        builder.append(DateFormatHelper.format(subcontent.getValues().getAsLong(
                                EventColumns.DTEND)));
                    }
                }
                // Set only after the entry is complete, so an entry rolled back by the catch does
                // not change whether the next one gets a comma.
                first = true;
            } catch (Exception e) {
                // A half-written entry is taken out again
                builder.setLength(start);
            }
        }
    }

    /**
     * Shows the localized error message, followed by whatever StatusContentFormatter.appendError
     * adds from the content and exception, rendered as HTML. Without an exception the view is
     * hidden.
     */
    private void bindError(StatusObject<VEvent> status, ViewHolder viewHolder) {

        if (status.getException() != null) {
            viewHolder.exceptionView.setVisibility(View.VISIBLE);
            Context context = viewHolder.exceptionView.getContext();
            StringBuilder builder = new StringBuilder(context.getString(
                    R.string.activity_error_list_event_error,
                    ExceptionToString.getErrorMessage(status.getException(), context)));

            StatusContentFormatter.appendError(builder, status.getContent(), status.getException());
            viewHolder.exceptionView.setText(HtmlConverter.fromHtml(builder.toString()));
        } else {
            viewHolder.exceptionView.setVisibility(View.GONE);
        }
    }

    /**
     * A null alarm list hides the view. Otherwise only results with a positive count are summed,
     * so a list whose counts are all zero still shows the view, with empty text.
     */
    private void bindAlarms(StatusObject<VEvent> status, ViewHolder viewHolder) {

        if (status.getAlarms() != null) {
            List<StatusObject<?>> statusSet = new ArrayList<StatusObject<?>>(
                    status.getAlarms().size());
            for (StatusObject<VAlarm> substatus : status.getAlarms()) {
                if (substatus.getCount() > 0) {
                    statusSet.add(substatus);
                }
            }
            viewHolder.alarmsView.setText(buildSectionIndex(statusSet));
            viewHolder.alarmsView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.alarmsView.setVisibility(View.GONE);
        }
    }

    /**
     * Same handling as bindAlarms, for attendee results.
     */
    private void bindAttendees(StatusObject<VEvent> status, ViewHolder viewHolder) {

        if (status.getAttendees() != null) {
            List<StatusObject<?>> statusSet = new ArrayList<StatusObject<?>>(
                    status.getAttendees().size());
            for (StatusObject<Attendee> substatus : status.getAttendees()) {
                if (substatus.getCount() > 0) {
                    statusSet.add(substatus);
                }
            }
            viewHolder.attendeesView.setText(buildSectionIndex(statusSet));
            viewHolder.attendeesView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.attendeesView.setVisibility(View.GONE);
        }
    }

    /**
     * Sums counts, not entries. State is checked before operation, so a FAILED insert adds to
     * failed, not to inserted. A result that is neither failed nor skipped and whose operation is
     * none of the four listed is not counted.
     */
    private String buildSectionIndex(List<StatusObject<?>> statusSet) {
        int failed = 0;
        int deleted = 0;
        int inserted = 0;
        int skipped = 0;
        int updated = 0;
        int saved = 0;

        for (StatusObject<?> substatus : statusSet) {
            if (substatus.getState() == STATE.FAILED
                    || substatus.getState() == STATE.QUITE_FAILED) {
                failed += substatus.getCount();
            } else if (substatus.getState() == STATE.SKIPPED) {
                skipped += substatus.getCount();
            } else if (substatus.getOperation() == ProcessListener.OPERATION.INSERT) {
                inserted += substatus.getCount();
            } else if (substatus.getOperation() == ProcessListener.OPERATION.UPDATE) {
                updated += substatus.getCount();
            } else if (substatus.getOperation() == ProcessListener.OPERATION.DELETE) {
                deleted += substatus.getCount();
            } else if (substatus.getOperation() == OPERATION.SAVE) {
                saved += substatus.getCount();
            }
        }

        return formatSummary(failed, deleted, inserted, skipped, updated, saved);
    }

    /**
     * Zero totals are left out, and the rest are joined in the fixed order failed, deleted,
     * inserted, skipped, updated, saved. Example: failed 2 and inserted 5 give "2 " plus the
     * failed string, a comma, then "5 " plus the inserted string. All zeros give an empty string.
     */
    private String formatSummary(int failed, int deleted, int inserted, int skipped, int updated,
                                 int saved) {
        List<String> parts = new ArrayList<String>();

        if (failed != 0) {
            parts.add(failed + " " + resources.getString(R.string.status_failed));
        }
        if (deleted != 0) {
            parts.add(deleted + " " + resources.getString(R.string.status_deleted));
        }
        if (inserted != 0) {
            parts.add(inserted + " " + resources.getString(R.string.status_inserted));
        }
        if (skipped != 0) {
            parts.add(skipped + " " + resources.getString(R.string.status_skipped));
        }
        if (updated != 0) {
            parts.add(updated + " " + resources.getString(R.string.status_updated));
        }
        if (saved != 0) {
            parts.add(saved + " " + resources.getString(R.string.status_saved));
        }

        return parts.size() == 0 ? "" : Joiner.on(", ").join(parts);
    }

    /**
     * Holds the five views of one row, found once by findViews and reused when the row is bound
     * again.
     */
    public class ViewHolder {

        protected TextView eventView;
        protected TextView alarmsView;
        protected TextView attendeesView;
        protected TextView exceptionView;
        protected View statusView;
    }

    @Override public ViewHolder createViewHolder() {
        return createHolder();
    }

    public ViewHolder createHolder() {
        return new ViewHolder();
    }

    @Override public void initViewHolder(View rootView, ViewHolder viewHolder) {

        findViews(rootView, viewHolder);
    }

    @Override public void bindSectionItem(StatusObject<VEvent> object, int position, ViewHolder viewHolder,
                                   boolean keyChanged) {

        bindStatus(object, position, viewHolder, keyChanged);
    }

    @Override protected int computeHash(StatusObject<VEvent> object) {
        return computeStatusHash(object);
    }

    /**
     * computeHash delegates here, so the status's own hashCode is the value used to find its
     * children.
     */
    protected int computeStatusHash(StatusObject<VEvent> object) {
        return object.hashCode();
    }

}
