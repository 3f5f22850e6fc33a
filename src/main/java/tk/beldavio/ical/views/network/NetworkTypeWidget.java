/*
 * Lets the user pick between all networks and a WLAN-only mode, and edit a list of pinned WLAN
 * networks shown as rows under the mode spinner. The spinner position is the NETWORK_TYPE ordinal,
 * and updateFilterItems rebuilds the rows from pinnedNetworks whenever that list changes. Child 0
 * of the filter container is never bound here, so its item stays null and its button requests an
 * add; each later child shows one pinned network and requests its removal. Adding opens a scan
 * dialog backed by listAdapter, which refreshNetworks fills from the current WLAN connection.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.adapters.WlanAdapter;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public class NetworkTypeWidget extends LinearLayout implements WlantListItem.FilterItemListener {

    public enum NETWORK_TYPE {

        ALL, WLAN, NONE;

    }

    /**
     * Holds only the current WLAN connection; refreshNetworks clears it and adds at most one
     * entry.
     */
    private List <WlanItem>      connectedNetworks = new LinkedList<>();

    private ViewGroup            filterContainer;

    /**
     * Owned list behind the filter rows: entry i is shown by filter container child i + 1.
     * getPinnedNetworks returns it directly, so callers see and can change the live list.
     */
    private ArrayList <WlanItem> pinnedNetworks    = new ArrayList<>();

    private Spinner              typeSpinner;

    private WlanAdapter          listAdapter;

    private WifiManager          wifiManager;


    public NetworkTypeWidget(Context context) {
        super(context);
        initView();
    }


    public NetworkTypeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public NetworkTypeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    private void initView() {
        setOrientation(VERTICAL);

        LayoutInflater.from(getContext()).inflate(R.layout.view_networktype, this);

        filterContainer = (ViewGroup) findViewById(R.id.view_networktype_filtercontainer);

        typeSpinner = (Spinner) findViewById(R.id.view_networktype_type);

        // Created once and shared by every scan dialog; refreshNetworks replaces its contents.
        listAdapter = new WlanAdapter(getContext());

        // Entries must stay in NETWORK_TYPE ordinal order, since setNetworkType selects by ordinal
        // and getNetworkType indexes values() by position.
        ArrayAdapter <CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, new CharSequence[] {
                    getContext().getString(R.string.view_networktype_type_all),
                    getContext().getString(R.string.view_networktype_type_wlan) });

        typeSpinner.setAdapter(adapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView <?> parent, View view, int position, long id) {
                // Position 0 is ALL, where no filter applies, so the pinned rows are hidden.
                filterContainer.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }


            @Override
            public void onNothingSelected(AdapterView <?> parent) {}
        });

        updateFilterItems();

        // Looked up through the application context rather than this view's context; only
        // refreshNetworks uses it.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        connectedNetworks.clear();
    }


    public void setNetworkType(NETWORK_TYPE type, List <WlanItem> pinnedNetworks) {

        // NONE has no spinner entry, so it is shown as ALL.
        if (type == NETWORK_TYPE.NONE) {
            type = NETWORK_TYPE.ALL;
        }

        // The caller's list is copied, so later changes to it do not reach this widget.
        this.pinnedNetworks.clear();

        this.pinnedNetworks.addAll(pinnedNetworks);

        typeSpinner.setSelection(type.ordinal());

        updateFilterItems();
    }


    public NETWORK_TYPE getNetworkType() {

        // NONE comes only from this view's own visibility, never from the spinner.
        return getVisibility() == View.GONE ? NETWORK_TYPE.NONE
                : NETWORK_TYPE.values()[typeSpinner.getSelectedItemPosition()];
    }


    public ArrayList <WlanItem> getPinnedNetworks() {
        return pinnedNetworks;
    }


    private void updateFilterItems() {
        // Every child, including the add row at index 0, must be a WlantListItem or this cast
        // fails.
        for (int i = 0; i < filterContainer.getChildCount(); i++) {
            WlantListItem item = (WlantListItem) filterContainer.getChildAt(i);
            item.setFilterItemListener(this);
        }

        // Keeps exactly one row per pinned network after the add row. Example: with 3 children and
        // 1 pinned network, i = 0 binds child 1, then i = 1 removes child 2 and steps back, and
        // the loop ends at i = 1. With 1 child and 2 pinned, each pass appends a row and binds it.
        for (int i = 0; (i < filterContainer.getChildCount() - 1) || i < pinnedNetworks.size(); i++) {
            if (i >= pinnedNetworks.size()) {
                // If there are more item in the filter container than in pinnedNetworks
                filterContainer.removeViewAt(i + 1);
                // Removal shifts later children down, so the same index must be checked again.
                i--;
            }
            else {
                if (i >= filterContainer.getChildCount() - 1) {// If there are more pinnedNetworks
                    // than items in the
                    // filter container.
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_wlan,
                            filterContainer, true);
                }

                // A freshly appended row sits at index i + 1, because every earlier row already
                // exists.
                WlantListItem item = (WlantListItem) filterContainer.getChildAt(i + 1);

                item.setItem(pinnedNetworks.get(i), true);

                item.setFilterItemListener(this);
            }
        }
    }


    @Override
    public void onAddRequested() {
        // The dialog gets the live pinned list and the shared adapter; a chosen item is appended
        // and the rows rebuilt.
        DialogFactory.showWlanScanDialog(getContext(), listAdapter, pinnedNetworks,
                new DialogFactory.WlanItemCallback() {

                    @Override
                    public void onItemSelected(WlanItem item) {
                        pinnedNetworks.add(item);

                        updateFilterItems();
                    }

                });

        // Runs right after the dialog is opened, refilling the adapter that dialog was given.
        refreshNetworks();
    }


    private void refreshNetworks() {
        WifiInfo connection = wifiManager.getConnectionInfo();

        connectedNetworks.clear();

        // A null or empty BSSID is treated as no connection, leaving the list empty.
        if (connection != null && !TextUtils.isEmpty(connection.getBSSID())) {
            String ssid = connection.getSSID();

            // The platform wraps UTF-8 SSIDs in double quotes; for "\"Home\"" this yields Home.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            connectedNetworks.add(new WlanItem(ssid, connection.getBSSID()));
        }

        ArrayList <WlanItem> allNetworks = new ArrayList<>(connectedNetworks);

        // Pinned networks first, those ordered by name
        Collections.sort(allNetworks, new Comparator<WlanItem>() {

            @Override
            public int compare(WlanItem entry1, WlanItem entry2) {
                // Membership uses contains, so it depends on how WlanItem defines equality.
                boolean item1Contained = pinnedNetworks.contains(entry1);
                boolean item2Contained = pinnedNetworks.contains(entry2);

                if (item1Contained && item2Contained) {
                    return entry1.getName().compareTo(entry2.getName());
                }
                else {
                    return item1Contained ? -1 : 1;
                }
            }
        });

        // The pinned networks are passed as a new HashSet, so later edits to pinnedNetworks do not
        // change that set.
        listAdapter.setConnectedItems(new HashSet<>(pinnedNetworks));
        listAdapter.setItems(allNetworks);
    }


    @Override
    public void onRemoveRequested(final WlanItem item) {
        // Removal happens only on confirmation, matches by equality, and is followed by a rebuild
        // of the rows.
        DialogFactory.showDeleteConfirmDialog(getContext(), item.getName(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                pinnedNetworks.remove(item);

                updateFilterItems();
            }

        }, null);
    }
}
