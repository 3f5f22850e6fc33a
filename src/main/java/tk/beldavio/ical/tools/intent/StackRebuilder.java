/*
 * Records an ordered list of fragment classes with one argument Bundle each, plus a flag for a
 * support dialog. Being Parcelable lets it travel as an Intent extra, and rebuild later restarts
 * the fragments in the same order. The default constructor seeds the list with the dashboard
 * fragment. addFragment calls chain and append after it. putInto and fromIntent both use the key
 * "ExtraStackRebuilder".
 */
package tk.beldavio.ical.tools.intent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.fragments.DashboardFragment;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.SupportEmailSender;

/**
 * Stores a fragment back stack inside an intent so that it can be rebuilt later.
 */
public class StackRebuilder implements Parcelable {
    public static final Parcelable.Creator CREATOR = new Creator() {
        public StackRebuilder createFromParcel(Parcel parcel) {
            return new StackRebuilder(parcel);
        }

        public StackRebuilder[] newArray(int size) {
            return new StackRebuilder[size];
        }
    };
    /**
     * classNames and extras are parallel lists: index i of each describes the same fragment, and
     * addFragment always grows both together.
     */
    private List<String> classNames = new ArrayList<String>();
    private List<Bundle> extras = new ArrayList<Bundle>();
    private boolean withSupport = false;

    public StackRebuilder() {
        addFragment(DashboardFragment.class);
    }

    /**
     * Fields must be read in the order writeToParcel writes them: the string list, the typed
     * Bundle list, then the flag as an int.
     */
    public StackRebuilder(Parcel parcel) {
        parcel.readStringList(classNames);
        parcel.readTypedList(extras, Bundle.CREATOR);
        withSupport = parcel.readInt() != 0;
    }

    public static StackRebuilder fromIntent(Intent intent) {
        if (intent.hasExtra("ExtraStackRebuilder")) {
            return intent.getParcelableExtra("ExtraStackRebuilder");
        }

        return null;
    }

    public static boolean hasIn(Intent intent) {
        return intent.hasExtra("ExtraStackRebuilder");
    }

    public StackRebuilder addFragment(Class<? extends Fragment> fragmentClass) {
        return addFragment(fragmentClass, null);
    }

    public StackRebuilder addFragment(Class<? extends Fragment> fragmentClass, Bundle extra) {
        classNames.add(fragmentClass.getName());
        // A null argument is stored as an empty Bundle, so the two lists never differ in length.
        extras.add(extra == null ? new Bundle() : extra);
        return this;
    }

    public StackRebuilder setWithSupport(boolean withSupport) {
        this.withSupport = withSupport;
        return this;
    }

    /**
     * The default constructor always adds one entry, so this works on any instance built that way.
     * An empty list would throw here.
     */
    public Bundle getLastExtras() {
        return extras.get(extras.size() - 1);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringList(classNames);
        parcel.writeTypedList(extras);
        parcel.writeInt(withSupport ? 1 : 0);
    }

    public void putInto(Intent intent) {
        intent.putExtra("ExtraStackRebuilder", this);
    }

    /**
     * Starts each recorded fragment in order with the add flag false for the first and true for
     * the rest. The current calendar is written into each stored Bundle itself. Any exception ends
     * the rebuild silently, and fragments started before it remain.
     */
    public void rebuild(StartActivity activity) {
        try {
            AndroidCalendar androidCalendar = activity.getCurrentCalendar();
            for (int i = 0; i < classNames.size(); i++) {
                String className = classNames.get(i);
                Bundle extra = extras.get(i);
                if (extra == null) {
                    extra = new Bundle();
                }
                boolean addIn = i > 0;

                if (androidCalendar != null) {
                    CalendarFragment.putBaseCalendar(extra, androidCalendar);
                }

                activity.startFragment((Class<? extends Fragment>) Class.forName(className), extra, 0, addIn);
            }

            // The support dialog opens only after every fragment has started without an exception.
            if (withSupport) {
                DialogFactory.showSupportDialog(activity, new SupportEmailSender(activity, "Support"), null);
            }
        } catch (Exception e) {
            // nothing to do
        }
    }
}
