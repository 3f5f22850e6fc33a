/*
 * A row view showing one WLAN network's name and MAC, with a header that starts hidden and a
 * button whose clicks go to a FilterItemListener. A row with no item asks the listener to add a
 * network; a row bound through setItem asks to remove its item.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.icalimportexport.premium.R;

public class WlantListItem extends LinearLayout {

    private TextView     headerView;

    private WlanItem     item;

    private TextView     titleView;

    private ImageView    removeButton;

    /**
     * Implemented by the owner of the rows: onAddRequested fires for rows without an item,
     * onRemoveRequested for bound rows.
     */
    public interface FilterItemListener {
        public void onAddRequested();


        public void onRemoveRequested(WlanItem item);
    }


    public WlantListItem(Context context) {
        super(context);
        initView();
    }


    public WlantListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public WlantListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_wlan, this);

        titleView = (TextView) findViewById(R.id.list_item_wlan_text);
        removeButton = (ImageView) findViewById(R.id.list_item_wlan_button);
        headerView = (TextView) findViewById(R.id.list_item_wlan_header);

        // Starts hidden; getHeader exposes it so callers can fill and show it.
        headerView.setVisibility(GONE);
    }


    public void setFilterItemListener(final FilterItemListener listener) {
        // item is read at click time, not when the listener is set, so binding an item later still
        // takes effect. A null listener makes clicks do nothing.
        removeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (item == null) {
                        listener.onAddRequested();
                    }
                    else {
                        listener.onRemoveRequested(item);
                    }
                }
            }

        });
    }


    public void setItem(WlanItem item, boolean removable) {
        // Name and MAC are formatted into a string resource and parsed as HTML, so markup in that
        // resource is rendered.
        titleView.setText(HtmlConverter.fromHtml(titleView.getResources().getString(
                R.string.view_networktype_item_wlan, item.getName(), item.getMac())));

        this.item = item;

        // A row that is not removable has no button at all, so it sends neither request.
        if (removable) {
            removeButton.setVisibility(VISIBLE);
            removeButton.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
        }
        else {
            removeButton.setVisibility(GONE);
        }
    }


    public TextView getHeader() {
        return headerView;
    }

}
