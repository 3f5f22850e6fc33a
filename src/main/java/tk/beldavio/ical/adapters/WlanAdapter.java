/*
 * Lists scanned Wi-Fi networks in two sections, headed as connected or new depending on whether an
 * item is in the connectedItems set. The section title and each row's header both come from
 * getHeaderText. Each row's root view is itself the WlantListItem that receives the item.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.WlantListItem;
import tk.beldavio.icalimportexport.premium.R;

public class WlanAdapter extends SectionIndexAdapter<WlanItem, WlanAdapter.WlanHolder> {
    private Set<WlanItem> connectedItems = new HashSet<WlanItem>();
    private String connectedHeader;
    private String newHeader;


    public WlanAdapter(Context context) {
        super(R.layout.layout_list_item_wlan);
        this.connectedHeader = context.getString(R.string.view_networktype_wlan_scan_header_connected);
        this.newHeader = context.getString(R.string.view_networktype_wlan_scan_header_new);
    }

    public void setConnectedItems(final Set<WlanItem> connectedItems) {
        // The given set is stored as is, not copied, so later changes to it affect headers on the
        // next bind.
        this.connectedItems = connectedItems;
    }

    protected CharSequence getSectionTitle(final WlanItem item) {
        return getHeaderText(item);
    }

    protected CharSequence getHeaderText(final WlanItem item) {
        String header;
        // Membership uses the set's own contains method, so a HashSet relies on WlanItem's equals
        // and hashCode.
        if (this.connectedItems.contains(item)) {
            header = this.connectedHeader;
        } else {
            header = this.newHeader;
        }

        return header;
    }

    public void bindSectionItem(final WlanItem wlanItem, final int position, final WlanHolder holder, final boolean showHeader) {
        holder.itemView.getHeader().setVisibility(showHeader ? View.VISIBLE : View.GONE);
        if (showHeader) {
            holder.itemView.getHeader().setText(getHeaderText(wlanItem));
        }
        holder.itemView.setItem(wlanItem, false);
    }

    public void initViewHolder(final View view, final WlanHolder holder) {
        // The layout's root view must be a WlantListItem, or this cast fails.
        holder.itemView = (WlantListItem) view;
    }

    public WlanHolder createViewHolder() {
        return createHolder();
    }

    public WlanHolder createHolder() {
        return new WlanHolder();
    }

    class WlanHolder {
        private WlantListItem itemView;
    }

}
