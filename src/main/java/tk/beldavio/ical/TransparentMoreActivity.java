/*
 * Small overlay menu for one home-screen widget, started with a serialized WidgetInfo built by
 * createArguments. Each action button hands the widget on to another screen and finishes this one:
 * configure and status pass the widget id, while open-in-app packs a StackRebuilder into an intent
 * for StartActivity so the matching schedule screens are rebuilt there. Touches outside the themed
 * container close the menu.
 */
package tk.beldavio.ical;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.ical.fragments.caldav.CalDavOverviewFragment;
import tk.beldavio.ical.fragments.schedule.ExportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ImportScheduleFragment;
import tk.beldavio.ical.fragments.schedule.OneScheduleFragment;
import tk.beldavio.ical.fragments.schedule.ScheduleTransferFragment;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.widget.ModifyWidgetActivity;
import tk.beldavio.ical.widget.WidgetInfo;
import tk.beldavio.icalimportexport.premium.R;

public class TransparentMoreActivity extends AppCompatActivity {

    private static final String EXTRA_WIDGET_INFO = "widgetInfo";
    private WidgetInfo widgetInfo;

    /**
     * Stores the WidgetInfo under the same key onCreate reads back, so intents for this activity
     * need these extras.
     */
    public static Bundle createArguments(WidgetInfo widgetInfo) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_WIDGET_INFO, widgetInfo);
        return args;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity is already opened
        if (IntentUtils.relaunchIfReopened(this, StartActivity.class)) {
            // When relaunchIfReopened reports true, onCreate stops here with no layout or
            // listeners set.
            return;
        }

        widgetInfo = (WidgetInfo) getIntent().getSerializableExtra(EXTRA_WIDGET_INFO);

        // Without widget info there is nothing to act on, so the activity closes at once.
        if (widgetInfo == null) {
            finish();
        } else {

            setContentView(R.layout.activity_transparent_more);

            final Rect virtualRect = new Rect();

            final View container = findViewById(R.id.activity_transparent_more_container);

            // Only THEME_DARK picks the dark background; every other theme value gets the light
            // one.
            if (widgetInfo.getTheme() == WidgetInfo.THEME_DARK) {
                container.setBackgroundResource(R.drawable.transparent_more_background_dark);
            } else {
                container.setBackgroundResource(R.drawable.transparent_more_background_light);
            }

            // A touch outside the container's current visible bounds dismisses the menu; false
            // lets the touch continue to other handlers.
            getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    container.getGlobalVisibleRect(virtualRect);

                    if (!virtualRect.contains((int) event.getX(), (int) event.getY())) {
                        finish();
                    }

                    return false;
                }
            });

            findViewById(R.id.activity_transparent_more_configure).setOnClickListener(new
                                                                                              View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openConfigure();
                }
            });

            findViewById(R.id.activity_transparent_more_status).setOnClickListener(new
                                                                                           View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openStatus();
                }
            });

            findViewById(R.id.activity_transparent_more_open_in_app).setOnClickListener(new
                                                                                                 View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openInApp();
                }
            });

            findViewById(R.id.activity_transparent_more_close).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    finish();
                }
            });

        }

    }

    /**
     * Builds the fragment stack StartActivity replays after its calendars load: for TRANSFER,
     * IMPORT and EXPORT the matching schedule list fragment, then OneScheduleFragment for the
     * widget's schedule id and type; for CALDAV only the overview. Any other type adds no
     * fragments.
     */
    private void openInApp() {
        Intent intent = new Intent(this, StartActivity.class);
        StackRebuilder rebuilder = new StackRebuilder();

        switch (widgetInfo.getType()) {
            case TRANSFER:

                rebuilder.addFragment(ScheduleTransferFragment.class, null);

                rebuilder.addFragment(OneScheduleFragment.class, OneScheduleFragment
                        .createArgumentsForScheduleId(null, widgetInfo.getScheduleId(),
                                                      Schedule.TYPE.TRANSFER));

                break;

            case IMPORT:

                rebuilder.addFragment(ImportScheduleFragment.class, null);

                rebuilder.addFragment(OneScheduleFragment.class, OneScheduleFragment
                        .createArgumentsForScheduleId(null, widgetInfo.getScheduleId(),
                                                      Schedule.TYPE.IMPORT));

                break;

            case EXPORT:

                rebuilder.addFragment(ExportScheduleFragment.class, null);

                rebuilder.addFragment(OneScheduleFragment.class, OneScheduleFragment
                        .createArgumentsForScheduleId(null, widgetInfo.getScheduleId(),
                                                      Schedule.TYPE.EXPORT));

                break;

            case CALDAV:
                rebuilder.addFragment(CalDavOverviewFragment.class, null);

                break;
        }

        rebuilder.putInto(intent);

        // bring an existing instance to the front
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // If StartActivity is already running, its onNewIntent clears the fragment back stack
        // before the rebuild; otherwise its onCreate does. The menu finishes right after.
        startActivity(intent);
        finish();
    }

    /**
     * Opens ModifyWidgetActivity for this widget id and closes the menu.
     */
    private void openConfigure() {

        Intent intent = new Intent(this, ModifyWidgetActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
        startActivity(intent);
        finish();
    }

    private void openStatus() {

        // TransparentStatusActivity reads this id back with 0 as the default.
        Intent intent = new Intent(this, TransparentStatusActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetInfo.getWidgetId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // System back reports RESULT_OK, as in TransparentEventDisplayActivity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
