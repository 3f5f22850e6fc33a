/*
 * Lets the user choose a calendar input and checks that it can be used before passing it on.
 * Without stream processing, a CalendarLoader fully loads and parses the calendar. With stream
 * processing, a background task only checks that the input has content. finishImport then hands
 * the input adapter on. In root mode it opens FinishImportScheduleFragment (in a schedule) or
 * InsertFragment; otherwise it returns the adapter to the host as a result. The arguments bundle
 * carries the root-mode flag, the one-click flag and an optional input provider. The favorite view
 * holds the current adapter, and Preferences remembers the last manually used one.
 */
package tk.beldavio.ical.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.fragments.schedule.FinishImportScheduleFragment;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._import.ImportConfiguration;
import tk.beldavio.ical.tasks.CalendarLoader;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.premium.R;

/**
 * Only the OK button is wired to this click listener; the favorite view handles its own menu items
 * and activity results.
 */
public class InputFragment extends CalendarFragment
		implements View.OnClickListener, ContentCallback {

	/**
	 * boolean indicating if this fragment runs in root mode or not
	 */

	private boolean rootMode;

	/**
	 * The only view whose click starts an import.
	 */
	private View okButton;

	/**
	 * From the "isOneClick" argument; when set and an input provider was passed, the import starts
	 * in onViewCreated without a click, and the flag is forwarded to the next fragment.
	 */
	private boolean oneClickMode;
	/**
	 * When checked, the calendar is not parsed here; only content presence is checked, and
	 * InsertFragment is told to stream. It is hidden in a schedule, but its checked state is still
	 * read.
	 */
	private HelpCheckBox streamProcessingBox;
	private Preferences preferences;
	private InternetFavoriteView favoriteView;

	/**
	 * Same bundle as buildArguments plus the "isOneClick" flag; without this key the flag reads as
	 * false.
	 */
	public static Bundle buildArgumentsWithOneClick(boolean isRootmode, AndroidCalendar topLevelCalendar, boolean inSchedule,
			BasicInputAdapter inputProvider,
			boolean isOneclick) {
		Bundle arguments = InputFragment.buildArguments(isRootmode, topLevelCalendar, inSchedule, inputProvider);
		arguments.putBoolean("isOneClick", isOneclick);
		return arguments;
	}
	/**
	 * A null input provider leaves out the "inputprovider" key, so updateResult falls back to the
	 * adapter saved in Preferences.
	 */
	public static Bundle buildArguments(boolean isRootmode, AndroidCalendar topLevelCalendar, boolean inSchedule,
			BasicInputAdapter inputProvider) {
		Bundle arguments = new Bundle();

		arguments.putBoolean("isroot", isRootmode);
		if (inputProvider != null) {
			arguments.putSerializable("inputprovider", inputProvider);
		}
		arguments.putAll(CalendarFragment.calendarArgsInSchedule(topLevelCalendar, inSchedule));
		return arguments;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_input, container, false);
	}

	@Override
	protected String getTitle() {
		return getString(R.string.fragment_input_title);
	}

	@Override
	protected String getSubtitle() {
		return null;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bundle.getBoolean yields false for a missing key, so plain buildArguments bundles mean
		// normal, non-root-specific defaults.
		this.oneClickMode = getArguments().getBoolean("isOneClick");
		// get root mode information
		this.rootMode = getArguments().getBoolean("isroot");
		// get shared preferences
		this.preferences = Preferences.getInstance(getActivity().getApplicationContext());

		this.favoriteView = (InternetFavoriteView) view.findViewById(R.id.fragment_input_group_internet);

		// Must run before updateResult, which pushes an adapter into this view.
		this.favoriteView.setup(getActivityHost(), this, getLoadingPanel());

		// initialize button
		this.okButton = view.findViewById(R.id.fragment_input_ok);

		// this is the ok (accept) button
		this.okButton.setOnClickListener(this);

		this.streamProcessingBox = (HelpCheckBox) view.findViewById(R.id.fragment_input_streamprocessing);
		// Stream processing is not offered inside a schedule.
		if (isInSchedule()) {
			this.streamProcessingBox.setVisibility(View.GONE);
		}

		// restore the given or the previously used input adapter
		updateResult();
	}

	/**
	 * An adapter passed in the arguments takes priority over the last saved one. Only the passed
	 * adapter can trigger a one-click import; a saved adapter just prefills the view.
	 */
	private void updateResult() {
		if (this.getArguments() != null && this.getArguments().containsKey("inputprovider")) {
			this.favoriteView.setBasicInputAdapter(
					(CredentialInputAdapter) this.getArguments().getSerializable("inputprovider"));

			if (this.oneClickMode) {
				// Passing true makes the import use the host's loading view instead of this
				// fragment's panel, and skips saving the adapter to Preferences.
				this.startImport(true);
			}
		} else {
			CredentialInputAdapter adapter = this.preferences.getLastInputAdapter();
			if (null != adapter) {
				this.favoriteView.setBasicInputAdapter(adapter);
			}
		}
	}

	@Override
	public void onClick(View v) {
		ClickGuard.guard(v);
		if (v == this.okButton) {
			this.startImport(false);
		}
	}

	/**
	 * With no adapter chosen, nothing happens. The loader is always built, but it only runs on the
	 * non-streaming path; the streaming path replaces it with a content check.
	 */
	private void startImport(final boolean oneClick) {
		final CredentialInputAdapter inputAdapter = this.favoriteView.getBasicInputAdapter();

		if (inputAdapter != null) {
			// Drops any calendar cached by an earlier load, so the chosen input is read anew.
			CalendarLoader.clearCache();
			CalendarLoader loader = new CalendarLoader(this, oneClick ? this.getActivityHost()
					.getLoadingView() : this.getLoadingPanel(),
					new ImportConfiguration().setUseErrorRecovery(!isInSchedule())) {

				@Override
				public void onResult(Object result) {
					onCalendarLoaded((Calendar) result);
				}

				public void onCalendarLoaded(Calendar calendar) {
					// In one-click mode the loader's default result handling is skipped; the
					// loading view is instead hidden after a delay in finishImport, or left for
					// InsertFragment to hide.
					if (!oneClick) {
						super.onResult(calendar);
					}
					// Executes when calendar was successfully loaded and parsed.

					finishImport(calendar, inputAdapter, getLoadingView(), oneClick);
				}
			};

			// Streaming path: no calendar is parsed, so finishImport receives null, which
			// InsertFragment reads as "use stream processing".
			if (this.streamProcessingBox.isChecked()) {

				new LoadingTask(this, oneClick ? this.getActivityHost().getLoadingView() : getLoadingPanel()) {
					@Override
					protected Object doInBackground(Object args) {
						return checkConnection((Void) args);

					}

					@Override
					protected void onResult(Object result) {
						handleResult((Boolean) result);
					}

					protected Boolean checkConnection(Void args) {
						// Opens a connection handle for the input against the top calendar and
						// asks whether it has content.
						return inputAdapter.getConnectionHandle(getContext2(),
								InputFragment.this
								.getTopCalendar()).hasContent(this.getContext2());
					}

					protected void handleResult(Boolean result) {
						// A missing or empty input is reported through the task's error handling
						// as a FileNotFoundException.
						if (!result) {
							this.onError(new FileNotFoundException());
						} else {
							// In one-click mode the host's loading view stays up and is passed to
							// finishImport.
							if (!oneClick) {
								InputFragment.this.getLoadingPanel().hide();
							}
							finishImport(null, inputAdapter, oneClick ? InputFragment.this.getActivityHost()
									.getLoadingView() : InputFragment.this.getLoadingPanel(), oneClick);
						}
					}

				}.executeNoArgs();
			} else {
				loader.execute(inputAdapter);
			}
		}
	}

	/**
	 * Continues after the input was loaded: opens the next fragment or returns the input adapter
	 */
	private void finishImport(net.fortuna.ical4j.model.Calendar calendar, CredentialInputAdapter inputAdapter,
			final LoadingPanel loadingView,
			boolean oneClick) {
		// Set once InsertFragment is started, so the loading view is left visible; InsertFragment
		// hides the host's view itself when told to use the main loading panel.
		boolean waiter = false;
		// Only manual imports are remembered for the next start.
		if (!oneClick) {
			// save the input adapter to the preferences, to restore it on the next start
			this.preferences.setLastInput(inputAdapter);
		}

		// Filled and delivered only in the non-root branch.
		Intent result = new Intent();

		if (this.rootMode) {

			if (isInSchedule()) {
				// Inside a schedule the adapter goes to the schedule's final step with the
				// fragment's one-click mode.
				openFragment(FinishImportScheduleFragment.class,
						FinishImportScheduleFragment.newArgsWithOneClick(this.getTopCalendar(), inputAdapter,
								this.oneClickMode),
						0,
						true);
			} else {
				// Only the adapter is passed on, not the parsed calendar. For example, a null
				// calendar from the streaming path gives streamProcessing true. oneClickMode
				// becomes InsertFragment's oneClickCall, and this call's oneClick becomes its
				// useMainLoadingPanel flag.
				boolean streamProcessing = calendar == null;
				startFragment(InsertFragment.class,
						InsertFragment.buildArgumentsWithOneClick(inputAdapter, this.getTopCalendar(), this.oneClickMode,
								oneClick,
								streamProcessing),
						0,
						true);
				waiter = true;
			}
		} else {
			// if not in root mode, deliver the inputprovider directly to the
			// host as activity requestResult
			result.putExtra("inputprovider", inputAdapter);
			this.deliverResult(result);
		}

		// For one-click calls not handed to InsertFragment, the host's loading view is hidden 300
		// ms later.
		if (oneClick && !waiter) {
			long delay = 300;

			loadingView.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadingView.hide();
				}

			}, delay);
		}
	}

	@Override
	public void onDestroy() {
		// Frees the loader's static cache when this fragment goes away.
		CalendarLoader.clearCache();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1023 belongs to the favorite view. Code 8950 with RESULT_OK closes this
		// fragment. Any other code goes to the base class.
		if (requestCode == 1023) {
			this.favoriteView.onActivityResult(resultCode, data);
		} else if (requestCode == 8950 && resultCode == Activity.RESULT_OK) {
			this.finishFragment();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.favoriteView.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The favorite view gets the first chance at the item; the base class only sees items it
		// did not consume.
		return this.favoriteView.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
