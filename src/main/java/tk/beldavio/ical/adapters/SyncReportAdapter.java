/*
 * Shows sync error reports as list rows. It extends ErrorListAdapter with a section header that
 * says whether an error came from import, export or a global failure, plus a delete link on each
 * row. findViews wires the holder's extra views and the shared click listener. bindStatus fills
 * those views for each report and stores the report as the link's tag, and a click hands that
 * tagged report to the ReportDeleteListener given at construction. Section titles and row headers
 * both come from getHeaderText, so they always match.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.common.collect.Multimap;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class SyncReportAdapter extends ErrorListAdapter {
    private ReportDeleteListener deleteListener;
    private String importErrorsLabel;
    private String exportErrorsLabel;
    private String globalErrorsLabel;

    public SyncReportAdapter(Multimap<Integer, StatusObject<VEvent>> errorSet, Resources resources, boolean addHeader, final ReportDeleteListener deleteListener) {
        super(errorSet, R.layout.list_item_syncerreport, addHeader);
        // The three labels are read once here, so getHeaderText needs no Resources later.
        this.importErrorsLabel = resources.getString(R.string.list_item_syncerreport_importerrors);
        this.exportErrorsLabel = resources.getString(R.string.list_item_syncerreport_exporterrors);
        this.globalErrorsLabel = resources.getString(R.string.list_item_syncerreport_global_errors);
        this.deleteListener = deleteListener;
    }

    @Override
    protected CharSequence getSectionTitle(final StatusObject<VEvent> item) {
        return getHeaderText(item);
    }

    @Override
    public ViewHolder createViewHolder() {
        return this.createHolder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void findViews(final View itemView, final ViewHolder viewHolder) {
        // This cast holds because createViewHolder returns the SyncReportHolder made by
        // createHolder.
        SyncReportHolder holder = (SyncReportHolder) viewHolder;
        holder.headerView = (TextView) itemView.findViewById(R.id.list_item_syncerreport_header);
        holder.deleteView = (TextView) itemView.findViewById(R.id.list_item_syncerreport_delete);
        // deleteClickListener is a field initializer, so it is already set once the constructor
        // has run, before any views are found.
        holder.deleteView.setOnClickListener(this.deleteClickListener);
        super.findViews(itemView, viewHolder);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindStatus(final StatusObject<VEvent> report, final int position, final ViewHolder viewHolder, final boolean showHeader) {
        SyncReportHolder holder = (SyncReportHolder) viewHolder;
        if (showHeader) {
            holder.headerView.setVisibility(View.VISIBLE);
            holder.headerView.setText(this.getHeaderText(report));
        } else {
            holder.headerView.setVisibility(View.GONE);
        }

        // The link text is picked in this order: a report with a positive event id gets a
        // local-delete text, worded for an addition when the operation is UPDATE; failing that, a
        // non-empty href gets the remote-delete text; with neither, the link is hidden. For
        // example, event id 0 with an empty href hides it.
        Resources resources = holder.deleteView.getResources();
        holder.deleteView.setVisibility(View.VISIBLE);
        if (report.getEventId() > 0) {
            if (report.getOperation() == ProcessListener.OPERATION.UPDATE) {
                holder.deleteView.setText(HtmlConverter.fromHtml(resources.getString(R.string.list_item_syncerreport_delete_local_addition)));
            } else {
                holder.deleteView.setText(HtmlConverter.fromHtml(resources.getString(R.string.list_item_syncerreport_delete_local)));
            }
        } else if (!TextUtils.isEmpty(report.getContent().getHref())) {
            holder.deleteView.setText(HtmlConverter.fromHtml(resources.getString(R.string.list_item_syncerreport_delete_remote)));
        } else {
            holder.deleteView.setVisibility(View.GONE);
        }

        // The tag is set even when the link is hidden, and it is the only way the click listener
        // learns which report a row holds.
        holder.deleteView.setTag(report);

        super.bindStatus(report, position, viewHolder, showHeader);
    }

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ClickGuard.guard(v);
            // Without a listener, a click does nothing beyond the ClickGuard call.
            if (deleteListener != null) {
                deleteListener.onDeleteClicked((StatusObject<VEvent>) v.getTag());
            }
        }
    };

    protected CharSequence getHeaderText(final StatusObject<VEvent> report) {
        // Status types outside these three cases keep the empty string, which gives an empty
        // header.
        String text = "";
        switch (report.getStatusType()) {
            case GLOBAL_EXCEPTION:
                text = this.globalErrorsLabel;
                break;
            case IMPORT:
                text = this.importErrorsLabel;
                break;
            case EXPORT:
                text = this.exportErrorsLabel;
                break;
        }

        return text;
    }

    @Override
    public ViewHolder createHolder() {
        return new SyncReportHolder();
    }

    public interface ReportDeleteListener {
        void onDeleteClicked(final StatusObject<VEvent> item);
    }

    private class SyncReportHolder extends ViewHolder {
        private TextView deleteView;
        private TextView headerView;

    }

}
