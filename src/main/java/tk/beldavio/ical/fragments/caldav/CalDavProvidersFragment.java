/*
 * Shows the CalDAV providers loaded from resources and opens the next screen for the one the user
 * taps. onViewCreated fills the list through an adapter that receives this fragment, and onClick
 * reads the provider from the tapped view's tag. A provider with a warning text first needs the
 * user to confirm a dialog. openProvider then starts either the Google OAuth screen or the generic
 * connect screen.
 */
package tk.beldavio.ical.fragments.caldav;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tk.beldavio.ical.adapters.CalDavProviderAdapter;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.GoogleOAuthFragment;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

/**
 *  Lists the available CalDAV providers.
 */
public class CalDavProvidersFragment extends CalendarFragment implements View.OnClickListener {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.fragment_caldavproviders_list);
        CalDavProviderAdapter adapter = new CalDavProviderAdapter(this);
        adapter.setItems(CalDAVProvider.getProviders(getResources()));
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavproviders, container, false);
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavproviders_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    };


    @Override
    public void onClick(View view) {
        // The tag must hold a CalDAVProvider, or the cast fails.
        final CalDAVProvider provider = (CalDAVProvider) view.getTag();

        // A warning resource id of 0 means the provider has no warning, so it opens at once.
        // Otherwise it opens only from the dialog's confirm callback.
        if (provider.getWarningResId() == 0) {
            openProvider(provider);
        } else {

            DialogFactory.showConfirmDialog(getContext(), R.string.fragment_caldavproviders_dialog_experimental_title, provider.getWarningResId(),
                    R.string.fragment_caldavproviders_dialog_experimental_yes, R.string.dialog_certificate_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openProvider(provider);
                        }
                    }, null);
        }
    }

    /**
     *
     * @param provider to open the connection to.
     */
    private void openProvider(CalDAVProvider provider) {
        // OAuth providers get an empty argument bundle. Every other provider is passed to the
        // connect screen through the arguments that CalDavConnectFragment builds from it.
        if (provider.getUrlType() == CalDAVProvider.URL_TYPE.OAUTH) {
            getActivityHost().startFragment(GoogleOAuthFragment.class, new Bundle(), 0, true);
        } else {
            getActivityHost().startFragment(CalDavConnectFragment.class, CalDavConnectFragment.createProviderArguments(provider), 0, true);
        }
    }
}
