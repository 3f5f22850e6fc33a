/*
 * Shows the result of one sync run as a list and lets the user delete events named in it. One of
 * two factories puts either a collector plus calendar info, or a single exception, into the
 * arguments. onViewCreated reads them, turns them into StatusObject rows, groups them with
 * RecurrenceGrouper and binds a SyncReportAdapter to a sectioned list, or to a plain list for a
 * bare exception. A delete click asks for confirmation and then runs EventRemover. It removes the
 * event locally or on the server, clears the calendar's ctag and sync token, and drops the row
 * from the shared items list.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.adapters.SyncReportAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.RecurrenceGrouper;
import tk.beldavio.ical.tools.calendar.CalendarManager;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.ical.tools.provider.CalendarScopedAccessor;
import tk.beldavio.ical.tools.provider.ProviderAccessor;
import tk.beldavio.icalimportexport.premium.R;

public class SyncerReportFragment extends Fragment implements SyncReportAdapter.ReportDeleteListener
{
	private final static Logger LOG = LoggerFactory
		.getLogger(SyncerReportFragment.class);
	/**
	 * Flat list of report rows built in onViewCreated; EventRemover removes deleted rows from it
	 * and hands it back to the adapter.
	 */
	private List<StatusObject<VEvent>> items;
	private SyncReportAdapter adapter;
	private LoadingPanel loadingView;
	private ProviderAccessor contentClient;
	/**
	 * Looked up or created from the CalendarInfo argument, and only in collector mode.
	 */
	private AndroidCalendar calendar;

	/**
	 * Writes empty strings into the ctag and sync-token columns of this calendar's row and only
	 * logs whether any row changed; a failed update is not raised.
	 */
	private void updateCtagAndSyncToken()
	{
		if (new QueryBuilder(AndroidCalendar.CONTENT_URI,
			calendar.getId())
			.putValue(AndroidCalendar.CTAG_COLUMN, "")
				.putValue(AndroidCalendar.SYNC_TOKEN_COLUMN, "")
					.build()
					.update(contentClient) > 0)
		{
			LOG.info(
				"Updating ctag and sync token of: {} succeeded",
				calendar.getDisplayName());
		}
		else
		{
			LOG.info("Updating ctag and sync token of: {} failed",
				calendar.getDisplayName());
		}
	}

	/**
	 * Builds a CalDAV client from the username and password stored for the account field, which
	 * onViewCreated sets.
	 */
	private CalDavSardineImpl createCalDavSardine()
	{
		AccountHelper accountHelper = new AccountHelper(getContext());
		return CalDavSardineFactory.createSardine(getContext(),
			accountHelper.getUsername(account),
			accountHelper.getPassword(account));
	}

	/**
	 * The presence of the "collector" key is what makes onViewCreated choose collector mode; both
	 * values must be serializable.
	 */
	public static Fragment newCollectorFragment(ErrorCollector.Collector collector, CalendarInfo calendarInfo)
	{
		Bundle args = new Bundle();
		args.putSerializable("collector", collector);
		args.putSerializable("calendarInfo", calendarInfo);

		SyncerReportFragment fragment = new SyncerReportFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Stores only the exception under "exc". onViewCreated finds no "collector" key, switches to
	 * exception mode and shows a single global-exception row.
	 */
	public static Fragment newExceptionFragment(Exception e)
	{
		Bundle args = new Bundle();
		args.putSerializable("exc", e);

		SyncerReportFragment fragment = new SyncerReportFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_syncerreport, container,
			false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		try
		{
			boolean exceptionMode = false;
			loadingView = (LoadingPanel) view.findViewById(R.id.loading);

			// The account comes from the hosting activity, so the cast requires a
			// SyncerReportActivity host; a failed cast lands in the catch below.
			account = ((SyncerReportActivity) getActivity()).getAccount();

			// Local reads, deletes and the ctag update all go through this accessor, scoped to the
			// account's name and type.
			contentClient = new CalendarScopedAccessor(
				ProviderAccessor.forResolver(getContext()
					.getContentResolver()), account.name,
				account.type);

			if (getArguments().containsKey("collector"))
			{
				calendar = CaldavHelper.getOrCreateCalendar(getContext(), account,
					(CalendarInfo) getArguments().getSerializable(
						"calendarInfo"));

				items = collectStatuses((ErrorCollector.Collector) getArguments()
					.getSerializable("collector"));
			}
			else
			{
				items = createExceptionStatuses((Exception) getArguments()
					.getSerializable("exc"));
				exceptionMode = true;
			}

			ListView listView;
			// Collector mode uses the sectioned list with a pinned header row; the other list view
			// in the layout is hidden so only one shows.
			if (!exceptionMode)
			{
				SectionListView sectionListView = (SectionListView) view
					.findViewById(R.id.fragment_syncerreport_sectionlistview);
				listView = sectionListView;

				sectionListView
					.setPinnedHeaderView(LayoutInflater.from(getActivity()).inflate(
						R.layout.list_item_syncerreport_header,
						listView, false));

				view.findViewById(R.id.fragment_syncerreport_listview)
					.setVisibility(View.GONE);
			}
			else
			{
				listView = (ListView) view
					.findViewById(R.id.fragment_syncerreport_listview);
				view.findViewById(
					R.id.fragment_syncerreport_sectionlistview)
					.setVisibility(View.GONE);
			}

			// Rows are grouped by recurrence before binding: the adapter gets the grouping map,
			// and its items are the grouped list, not the flat items list.
			RecurrenceGrouper.GroupedEvents<StatusObject<VEvent>> groupedEvents = RecurrenceGrouper
				.groupStatusObjects(items);

			adapter = new SyncReportAdapter(groupedEvents.getMap(),
				getResources(), exceptionMode, this);
			adapter.setItems(groupedEvents.getList());

			listView.setAdapter(adapter);
		} catch (Exception e)
		{
			DialogFactory.showErrorDialog(getActivity(), e,
				new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					getActivity().finish();
				}
			});
		}
	}

	/**
	 * Rows come in this order: the global exception if there is one, then every import status,
	 * then every export status; a null listener adds nothing.
	 */
	private List<StatusObject<VEvent>> collectStatuses(ErrorCollector.Collector collector)
	{
		List<StatusObject<VEvent>> items = new ArrayList<StatusObject<VEvent>>();

		addGlobalException(items, collector.getException());

		if (collector.getImportListener() != null)
		{
			addListenerStatuses(CountingProcessListener.STATUSTYPE.IMPORT, items,
				collector.getImportListener());
		}

		if (collector.getExportListener() != null)
		{
			addListenerStatuses(CountingProcessListener.STATUSTYPE.EXPORT, items, collector.getExportListener());
		}

		return items;
	}

	/**
	 * A null exception adds nothing; otherwise one row wrapping it is added and typed
	 * GLOBAL_EXCEPTION.
	 */
	private void addGlobalException(List<StatusObject<VEvent>> items,
		Exception exc)
	{
		if (exc != null)
		{
			StatusObject<VEvent> globalException = new StatusObject<VEvent>(
				1, 0L, new StatusContent<VEvent>(exc), null, null, null);
			globalException
				.setStatusType(CountingProcessListener.STATUSTYPE.GLOBAL_EXCEPTION);
			items.add(globalException);
		}
	}

	private void addListenerStatuses(
		CountingProcessListener.STATUSTYPE statusType, List<StatusObject<VEvent>> items, CountingProcessListener listener)
	{
		// Each status from the listener is tagged with the given direction, replacing any type it
		// already had, before it joins the list.
		for (StatusObject<VEvent> status : listener.getEvents())
		{
			status.setStatusType(statusType);
			items.add(status);
		}
	}

	private List<StatusObject<VEvent>> createExceptionStatuses(Exception e)
	{
		List<StatusObject<VEvent>> items = new ArrayList<StatusObject<VEvent>>();
		addGlobalException(items, e);

		return items;
	}

	@Override
	public void onDeleteClicked(final StatusObject<VEvent> statusObject)
	{
		// Deletion starts only when the user confirms in the dialog; the row's StatusObject is
		// handed to EventRemover as it is.
		DialogFactory.showDeleteEventDialog(getActivity(),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
					int which)
				{
					new EventRemover().execute(statusObject);
				}
			});
	}

	private Account account;

	/**
	 * Task behind a confirmed delete: doInBackground removes the event and returns the same
	 * StatusObject, which onResult uses to drop its row.
	 */
	public class EventRemover extends LoadingTask
	{
		@Override
		protected Object doInBackground(Object param)
		{
			return deleteEvent((StatusObject<VEvent>) param);
		}

		@Override
		protected void onResult(Object result)
		{
			removeItem((StatusObject<VEvent>) result);
		}

		private EventRemover()
		{
			super(SyncerReportFragment.this, loadingView);
		}

		/**
		 * Picks one target. A positive local event id deletes the event in the device calendar;
		 * otherwise a non-empty href sends a delete to the server. With neither, nothing is
		 * removed, but the ctag and sync token are still cleared and the row still disappears.
		 */
		protected StatusObject<VEvent> deleteEvent(
			final StatusObject<VEvent> statusObject)
		{
			if (statusObject.getEventId() > 0)
			{
				LOG.info("Removing event locally…");
				deleteLocalEvent(statusObject.getEventId());
			}
			else if (!TextUtils
				.isEmpty(statusObject.getContent().getHref()))
			{
				LOG.info("Removing event from server: {}", statusObject
					.getContent().getHref());
				deleteRemoteEvent(account,
					statusObject.getContent().getHref());
			}

			updateCtagAndSyncToken();

			return statusObject;
		}

		/**
		 * The null checks skip list updates when setup failed before the list or adapter existed.
		 * The flat items list, minus the row, replaces the adapter's items; LoadingTask's own
		 * onResult runs next, then the deleted dialog.
		 */
		protected void removeItem(StatusObject<VEvent> statusObject)
		{
			if (items != null && adapter != null)
			{
				items.remove(statusObject);
				adapter.setItems(items);
			}

			super.onResult(statusObject);

			DialogFactory.showEventDeletedDialog(getContext());
		}

		private void deleteLocalEvent(long eventId)
		{
			// Deletes the event row and every row whose original id points to it, so the exception
			// instances of a recurring event go too. A zero count is logged as an error, and the
			// change notification is sent either way.
			int delete = new QueryBuilder(EventColumns.CONTENT_URI)
				.whereAlso(EventColumns.ID, Long.valueOf(eventId))
					.orWhere(EventColumns.ORIGINAL_ID, eventId)
						.delete(contentClient);

			if (delete > 0)
			{
				LOG.info("Removing event from local calendar: {}, delete count: {}", eventId, delete);
			}
			else
			{
				LOG.error("Removing event from local calendar: {}, failed.", eventId, delete);
			}
			CalendarManager.notifyChanged(getContext());
		}

		private void deleteRemoteEvent(Account account, String href)
		{
			// A fresh CalDAV client is built for each delete, and the href is converted to a URI
			// before the delete request.
			CalDavSardineImpl sardine = createCalDavSardine();
			sardine.deleteEvent(CalendarUris.createUri(href), "*");
		}
	}
}
