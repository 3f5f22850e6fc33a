/*
 * Shows either plain calendar events or per-event processing results in a list. Data arrives
 * through static setters or a saved job before the view exists. onViewCreated reads the arguments,
 * wires the buttons and starts LoadEventsTask, which groups the data and builds an adapter; for
 * status results it also builds filters, and applyResult installs both. The filter dialog edits a
 * copy of the selection flags, and FilterTask re-filters the full result list into the adapter. In
 * filterable mode the continue button hands the selected event ids to deliverResult; onDestroy
 * clears all static data, so the pending setters must be called again before each display.
 */
package tk.beldavio.ical.fragments.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.adapters.ListAdapter2;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.TransparentEventDisplayActivity;
import tk.beldavio.ical.adapters.ChildAwareAdapter;
import tk.beldavio.ical.adapters.ErrorListAdapter;
import tk.beldavio.ical.adapters.VEventAdapter;
import tk.beldavio.ical.fragments.CalendarFragment;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ProcessListener.OPERATION;
import tk.beldavio.ical.processor.ProcessListener.STATE;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.RecurrenceGrouper;
import tk.beldavio.icalimportexport.premium.R;

public class EventDisplayFragment extends CalendarFragment implements View.OnClickListener, AdapterView.OnItemClickListener, VEventAdapter.VEventSelectionListener {


    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.EventDisplayActivity");
    /**
     * filters and filterSelection are parallel arrays: filterSelection[i] enables filters[i]. Both
     * stay null until a status-object load completes, and the filter menu and filter view only
     * appear after that.
     */
    private EventFilter[] filters;
    private boolean[] filterSelection;

    private ListView listView;
    /**
     * These static fields carry data into the fragment before it is created and are shared by all
     * instances; onDestroy() resets them to null.
     */
    private static List<StatusObject<VEvent>> statusObjects;
    /**
     * vEvents and eventIndex come from the component path, statusObjects and statusObjectIndex
     * from the status-object path; each list/index pair comes from one RecurrenceGrouper result.
     */
    private static List<VEvent> vEvents;
    private static Multimap<Integer, StatusObject<VEvent>> statusObjectIndex;
    private static Multimap<Integer, VEvent> eventIndex;
    /**
     * Inputs set before loading; when both are set, the status objects win and the components are
     * ignored.
     */
    private static List<StatusObject<VEvent>> pendingStatusObjects;
    private static ComponentList pendingComponents;
    /**
     * Read from "extraFilterable" and false when absent; true enables selection with select all,
     * deselect all and continue, false makes item clicks open a detail dialog.
     */
    private boolean filterable;
    /**
     * When set, the status objects saved for this job replace pendingStatusObjects at load time if
     * CountingProcessListener can load them.
     */
    private Job job;
    private Dialog dialog;
    private View filterView;

    /**
     * Each helper builds its own one-key Bundle, so a caller needing both the job and the flag
     * must merge the two bundles.
     */
    public static Bundle argumentsForJob(Job job) {
        Bundle result = new Bundle();
        result.putSerializable("extraJob", job);
        return result;
    }
    public static Bundle argumentsForFilterable(boolean filterable) {
        Bundle result = new Bundle();
        // Stored as a serializable Boolean; getBoolean in onViewCreated still reads it because the
        // stored value is a Boolean.
        result.putSerializable("extraFilterable", filterable);
        return result;
    }

    /**
     * Static, so the list is shared by every instance until onDestroy clears it; it must be set
     * before the fragment's view is created.
     */
    public static void setPendingStatusObjects(List<StatusObject<VEvent>> statusObjects) {
        pendingStatusObjects = statusObjects;
    }

    public static void setPendingComponents(ComponentList components) {
        pendingComponents = components;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent host gets the short layout; the filter entry point then moves from the
        // options menu to the in-layout filter view.
        if (getActivity() instanceof TransparentEventDisplayActivity) {
            return inflater.inflate(R.layout.fragment_event_display_short, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_event_display, container, false);
        }
    }


     @Override
     public void onViewCreated(View view, Bundle savedInstanceState)
     {
         super.onViewCreated(view, savedInstanceState);
         listView = (ListView) view.findViewById(R.id.fragment_event_display_list);
         final View ok = view.findViewById(R.id.fragment_event_display_continue);
         filterView = view.findViewById(R.id.fragment_event_display_filter);
         // Kept hidden until a load in a transparent host yields more than one filter.
         filterView.setVisibility(View.GONE);
         filterView.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 showFilterDialog();
             }
         });

         Bundle data = resolveBundle();
         if (data != null) {
             if (data.containsKey("extraJob")) {
                 job = (Job) data.getSerializable("extraJob");
             }

             // Re-read on every view creation; a missing key leaves filterable false.
             filterable = data.getBoolean("extraFilterable", false);
         }

         // Without selection, the continue, select-all and deselect-all controls would have no
         // adapter selection to act on, so they are hidden.
         if (!filterable) {
             ok.setVisibility(View.GONE);
             view.findViewById(R.id.fragment_event_display_selectall).setVisibility(View.GONE);
             view.findViewById(R.id.fragment_event_display_deselectall).setVisibility(View.GONE);

         } else {
             ok.setOnClickListener(this);
             view.findViewById(R.id.fragment_event_display_selectall).setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     ((VEventAdapter) listView.getAdapter()).restoreSelection();
                 }
             });

             view.findViewById(R.id.fragment_event_display_deselectall).setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     ((VEventAdapter) listView.getAdapter()).clearSelection();
                 }
             });
         }
         // Started last because the task reads job and filterable, which must be resolved first.
         new LoadEventsTask().executeNoArgs();
     }

   /**
    * Fragment arguments take precedence; otherwise the host activity's intent extras are used, and
    * null is returned when neither exists.
    */
   private Bundle resolveBundle() {
       Bundle data = null;
       if (getArguments() != null) {
           data = getArguments();
       } else {
           Intent receivedIntent = getActivity().getIntent();
           if (receivedIntent != null && receivedIntent.getExtras() != null) {
               data = receivedIntent.getExtras();
           }
       }
       return data;
   }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu needs a finished status-object load with at least two filters; with a single
        // filter there is nothing to narrow. applyResult invalidates the menu so this runs again
        // after loading.
        if (!(getActivity() instanceof TransparentEventDisplayActivity) && statusObjects != null && filters != null && filters.length > 1) {
            inflater.inflate(R.menu.menu_filter, menu);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                showFilterDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFilterDialog() {
        // The dialog works on a copy, so dismissing it without the listener firing leaves the live
        // selection untouched.
        final boolean[] copy = new boolean[filterSelection.length];
        for (int i = 0; i < filterSelection.length; i++) {
            copy[i] = filterSelection[i];
        }

        DialogFactory.showEventFilterDialog(getContext(), filters, filterSelection, copy, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The copy becomes the live selection before FilterTask starts, because the task
                // reads filterSelection in the background.
                filterSelection = copy;
                new FilterTask().executeNoArgs();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The last detail dialog is dismissed so it does not outlive its host.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();

        // Clearing the static data stops the next instance from showing stale events, but it also
        // empties the data of any other instance still alive.
        statusObjects = null;
        vEvents = null;
        eventIndex = null;
        statusObjectIndex = null;
        pendingStatusObjects = null;
        pendingComponents = null;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_display_events_title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is a StatusObject or a VEvent, depending on which adapter the load installed.
        Object item = parent.getItemAtPosition(position);


        showItemDialog(item);


    }

    private void showItemDialog(Object item) {
        ChildAwareAdapter adapter;
        if (item instanceof StatusObject) {
            StatusObject<VEvent> selectedObject = (StatusObject<VEvent>) item;
            // Content with a raw value is shown as plain text, and the single-item list dialog is
            // skipped.
            if (selectedObject.getContent() != null && selectedObject.getContent().getRawValue() != null) {
                DialogFactory.showMessageDialog(getActivity(), selectedObject.getContent().getRawValue());
                return;
            }

            // The dialog reuses the full index with a one-element list, so grouped data for the
            // clicked entry can still be looked up.
            ErrorListAdapter errorListAdapter = new ErrorListAdapter(statusObjectIndex, 0);
            adapter = errorListAdapter;
            errorListAdapter.setItems(Lists.newArrayList(new StatusObject[]{selectedObject}));


        } else {
            VEvent vEvent = (VEvent) item;
            VEventAdapter vEventAdapter = new VEventAdapter(eventIndex, 0, false, this);
            vEventAdapter.setItems(Lists.newArrayList(new VEvent[]{vEvent}));
            adapter = vEventAdapter;
        }


        // Kept so onDestroy() can dismiss it.
        dialog = DialogFactory.showEventDisplayDialog(getContext(), adapter);
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        // Only reachable in filterable mode, the only mode where the continue button gets this
        // listener and the adapter is a VEventAdapter.
        result.putExtra("selection", ((VEventAdapter) listView.getAdapter()).getSelectedIds());
        deliverResult(result);
    }

    @Override
    public void onSelectionChanged(final List<VEvent> selected, final List<VEvent> added, final List<VEvent> removed) {

        // The adapter may report changes from a background thread, and the action bar must only be
        // touched on the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            updateCountLabel(added, removed);

        } else {
            getActivityHost().runOnUiThread(new Runnable() {
                public void run() {
                    updateCountLabel(added, removed);
                }
            });

        }

    }

    private void updateCountLabel(List<VEvent> added, List<VEvent> removed) {
        if (getActivityHost() != null && getActivityHost().getSupportActionBar() != null) {
            // The subtitle is the sizes of the added and removed lists; 3 added and 1 removed
            // gives "3/1".
            getActivityHost().getSupportActionBar().setSubtitle(added.size() + "/" + removed.size());
        }
    }


    private class LoadEventsTask extends LoadingTask<Void, Pair<List<EventFilter>, ? extends ListAdapter2>> {

        private LoadEventsTask() {
            super(EventDisplayFragment.this, getLoadingPanel());
        }

        /**
         * Sources are tried in order: the saved job, then status objects, then components. With
         * none available, null is returned and applyResult finishes the activity.
         */
        protected Pair<List<EventFilter>, ? extends ListAdapter2> loadEvents(Void params) {
            if (job != null) {
                CountingProcessListener countingProcessListener = CountingProcessListener.load(getContext2(), job);
                if (countingProcessListener != null) {
                    pendingStatusObjects = countingProcessListener.getEvents();
                }
            }
            if (pendingStatusObjects != null) {
                RecurrenceGrouper.GroupedEvents<StatusObject<VEvent>> result = RecurrenceGrouper.groupStatusObjects(pendingStatusObjects);

                statusObjectIndex = result.getMap();
                statusObjects = result.getList();

                ErrorListAdapter sceAdapter = new ErrorListAdapter(statusObjectIndex);
                sceAdapter.setItems(statusObjects);

                // One filter per distinct failure state and per distinct successful operation
                List<EventFilter> filters = new LinkedList<EventFilter>();
                Set<OPERATION> operations = new HashSet<OPERATION>();
                Set<STATE> states = new HashSet<STATE>();
                for (StatusObject<VEvent> statusObject : statusObjects) {
                    OPERATION operation = statusObject.getOperation();
                    STATE state = statusObject.getState();
                    if (state != STATE.SUCCESS) {
                        if (!states.contains(state)) {
                            states.add(state);
                            String label;
                            if (state != null) {
                                label = EventDisplayFragment.this.getString(state.stringResFor(statusObject.getDirection()));
                            } else {
                                // A null state still gets its own filter, labelled "-".
                                label = "-";
                            }
                            filters.add(new StateFilter(label, state));
                        }
                    } else if (!operations.contains(operation)) {
                        operations.add(operation);
                        String label = EventDisplayFragment.this.getString(operation.stringResFor(statusObject.getDirection()));
                        filters.add(new OperationFilter(label, operation));
                    }
                }

                return new Pair<List<EventFilter>, ListAdapter2>(filters, sceAdapter);


            } else if (pendingComponents != null) {
                RecurrenceGrouper.GroupedEvents<VEvent> result = RecurrenceGrouper.groupRecurrences(pendingComponents);
                eventIndex = result.getMap();
                vEvents = result.getList();

                VEventAdapter vEventAdapter = new VEventAdapter(eventIndex, filterable, EventDisplayFragment.this);
                vEventAdapter.setItems(vEvents);


                // A null first element tells applyResult to skip all filter setup for plain
                // events.
                return new Pair<List<EventFilter>, ListAdapter2>(null, vEventAdapter);
            } else {
                // close the activity
                LOG.error("Closing evendisplayactivity as there are no statusobjects and no vevents.");
                return null;
            }
        }

        @Override
        protected Pair<List<EventFilter>, ? extends ListAdapter2> doInBackground(Void params) {
            return loadEvents(params);
        }

        protected void applyResult(Pair<List<EventFilter>, ? extends ListAdapter2> result) {
            // The base post-execute handling runs before the result is applied.
            super.onPostExecute(result);
            if (result == null) {
                getActivity().finish();
                return;
            }
            if (result.first != null) {
                filters = result.first.toArray(new EventFilter[result.first.size()]);
                filterSelection = new boolean[result.first.size()];
                // Every filter starts enabled, which matches the unfiltered list shown first.
                Arrays.fill(filterSelection, true);

                if (!(getActivity() instanceof TransparentEventDisplayActivity)) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                } else {
                    if (statusObjects != null && filters != null && filters.length > 1) {
                        filterView.setVisibility(View.VISIBLE);
                    }
                }
            }

            listView.setAdapter(result.second);
            // Item clicks open details only when selection is off, so clicks in selection mode are
            // left to the adapter.
            if (!filterable) {
                listView.setOnItemClickListener(EventDisplayFragment.this);
            }
        }

        @Override
        protected void onPostExecute(Pair<List<EventFilter>, ? extends ListAdapter2> pair) {
            applyResult(pair);
        }

        protected void handleLoadError(Exception e, Void params) {
            super.onErrorWithParam(e, params);
            // After the base error handling, the fragment is finished only when its host is a
            // BaseActivity2.
            if (getActivity() instanceof BaseActivity2) {
                finishFragment();
            }
        }

        @Override
        protected void onErrorWithParam(Exception e, Void params) {
            handleLoadError(e, params);
        }
    }

    private class FilterTask extends LoadingTask<List<StatusObject<VEvent>>, List<StatusObject<VEvent>>> {

        private FilterTask() {
            super(EventDisplayFragment.this, getLoadingPanel());
        }

        /**
         * params is ignored: each run filters the full static statusObjects list rather than the
         * current adapter contents, so enabling a filter again brings its rows back. A row is kept
         * when any enabled filter matches it. Lists.newArrayList copies the lazy Guava view into a
         * fixed list.
         */
        protected List<StatusObject<VEvent>> filterStatusObjects(List<StatusObject<VEvent>> params) {
            return Lists.newArrayList(com.google.common.collect.Collections2.filter(statusObjects, new Predicate<StatusObject<VEvent>>() {
                @Override
                public boolean apply(StatusObject<VEvent> statusObject) {
                    boolean accept = false;
                    for (int i = 0; i < filterSelection.length; i++) {
                        if (filterSelection[i] && filters[i].matches(statusObject)) {
                            accept = true;
                            break;
                        }
                    }

                    return accept;
                }
            }));
        }


        @Override
        protected List<StatusObject<VEvent>> doInBackground(List<StatusObject<VEvent>> params) {
            return filterStatusObjects(params);
        }

        protected void showFilteredResults(List<StatusObject<VEvent>> result) {
            // The base post-execute handling runs before the adapter's items are replaced with the
            // filtered list.
            super.onPostExecute(result);
            ((ListAdapter2) listView.getAdapter()).setItems(result);

        }

        @Override
        protected void onPostExecute(List<StatusObject<VEvent>> statusObjectList) {
            showFilteredResults(statusObjectList);
        }
    }

    /**
     * Every CharSequence method delegates to the label, so a filter can be used directly as its
     * display text.
     */
    public abstract class EventFilter implements CharSequence {

        private String label;

        private EventFilter(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }

        public CharSequence subSequence(int start, int end) {
            return label.subSequence(start, end);
        }

        protected abstract boolean matches(StatusObject<VEvent> statusObject);

        public int length() {
            return label.length();
        }

        public char charAt(int index) {
            return label.charAt(index);
        }
    }

    private class OperationFilter extends EventFilter {

        private OPERATION result;

        private OperationFilter(String label, OPERATION result) {
            super(label);
            this.result = result;
        }

        @Override
        protected boolean matches(StatusObject<VEvent> statusObject) {
            // Only successful rows can match. Because state filters are only built for non-success
            // states, each loaded status object matches exactly one of the built filters.
            return statusObject.getState() == STATE.SUCCESS && statusObject.getOperation() == result;
        }
    }

    private class StateFilter extends EventFilter {
        private STATE state;

        private StateFilter(String label, STATE state) {
            super(label);
            this.state = state;
        }

        @Override
        protected boolean matches(StatusObject<VEvent> statusObject) {
            // Uses == so a null state matches the "-" filter built for null states.
            return statusObject.getState() == state;
        }
    }
}
