/*
 * Builds the small home-screen widget's remote view and pushes it to the launcher. The constructor
 * picks the light or dark layout from the stored theme, then sets the type icon and attaches click
 * actions for the start, configure and more buttons. Callers then chain the setters for title,
 * text and visibilities and finish with update(); nothing reaches the screen before that call.
 * When the widget info has no type, the constructor stops after choosing the layout.
 */
package tk.beldavio.ical.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import tk.beldavio.ical.TransparentMoreActivity;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.icalimportexport.premium.R;

public class WidgetViewBuilder {

	private RemoteViews remoteViews;
	private AppWidgetManager appWidgetManager;
	private WidgetInfo info;

	public WidgetViewBuilder(Context context, WidgetInfo widgetInfo, AppWidgetManager appWidgetManager, boolean updateTimestamp) {
		this.info = widgetInfo;
		remoteViews = new RemoteViews(context.getPackageName(), isDarkTheme() ?
				R.layout.widget_small_dark :
				R.layout.widget_small_light);
		this.appWidgetManager = appWidgetManager;

		// With no type there is no icon to choose, and the button actions are skipped, so an
		// unconfigured widget shows only what the caller sets.
		if (widgetInfo.getType() == null) {
			return;
		}

		applyIcon();
		bindStartIntent(context, updateTimestamp);
		bindConfigureIntent(context);
		bindMoreIntent(context);
	}

	/**
	 * Only the four listed types set an icon; any other type keeps whatever icon the layout
	 * declares.
	 */
	private void applyIcon() {
		if (isDarkTheme()) {
			if (info.getType() == Schedule.TYPE.CALDAV) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_sync_white_24dp);
			} else if (info.getType() == Schedule.TYPE.EXPORT) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_export_white_24dp);
			} else if (info.getType() == Schedule.TYPE.IMPORT) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_import_white_24dp);
			} else if (info.getType() == Schedule.TYPE.TRANSFER) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_transfer_white_24dp);
			}
		} else {
			if (info.getType() == Schedule.TYPE.CALDAV) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_sync_black_24dp);
			} else if (info.getType() == Schedule.TYPE.EXPORT) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_export_24dp);
			} else if (info.getType() == Schedule.TYPE.IMPORT) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_import_24dp);
			} else if (info.getType() == Schedule.TYPE.TRANSFER) {
				remoteViews.setImageViewResource(R.id.widget_small_icon, R.drawable.ic_planned_transfer_24dp);
			}
		}
	}

	private void bindStartIntent(Context context, boolean updateTimestamp) {
		Intent i2 = new Intent("tk.beldavio.icalimportexport.WIDGET_START");
		// The receiver of the start broadcast identifies the widget through this extra.
		i2.putExtra("startWidgetwidgetId", info.getWidgetId());
		if (updateTimestamp) {
			// The timestamp is only an extra; with FLAG_UPDATE_CURRENT it overwrites the value
			// stored in an existing PendingIntent for this widget.
			i2.putExtra("timeStamp", System.currentTimeMillis());
		}

		// Adding the widget id to a fixed base gives each widget its own PendingIntent. The start,
		// configure and more buttons use different bases, so their intents do not replace each
		// other.
		PendingIntent p2 = PendingIntent.getBroadcast(context, 1000000000 + info.getWidgetId(), i2,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_small_start, p2);
	}

	private void bindConfigureIntent(Context context) {
		Intent i2 = new Intent(context, ModifyWidgetActivity.class);
		i2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, info.getWidgetId());

		PendingIntent p2 = PendingIntent.getActivity(context, 1200000000 + info.getWidgetId(),
				i2, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_small_configure, p2);
	}

	private void bindMoreIntent(Context context) {
		Intent i2 = new Intent(context, TransparentMoreActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context such as a widget
		// click, and MULTIPLE_TASK lets it open in a separate task.
		i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		i2.putExtras(TransparentMoreActivity.createArguments(info));
		PendingIntent p2 = PendingIntent.getActivity(context, 1300000000 + info.getWidgetId(),
				i2, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_small_more, p2);
	}

	private boolean isDarkTheme() {
		return info.getTheme() == WidgetInfo.THEME_DARK;
	}

	public WidgetViewBuilder setTitle(CharSequence title) {

		remoteViews.setTextViewText(R.id.widget_small_title, title);
		return this;
	}

	public WidgetViewBuilder setText(CharSequence text) {

		remoteViews.setTextViewText(R.id.widget_small_text, text);
		return this;
	}

	public WidgetViewBuilder setConfigureVisibility(int visibility) {
		return setViewVisibility(R.id.widget_small_configure, visibility);
	}

	public WidgetViewBuilder setStartVisibility(int visibility) {
		return setViewVisibility(R.id.widget_small_start, visibility);
	}
	public WidgetViewBuilder setProgressVisibility(int visibility) {
		return setViewVisibility(R.id.widget_small_progress, visibility);
	}
	public WidgetViewBuilder setButtonContainerVisibility(int visibility) {
		return setViewVisibility(R.id.widget_small_button_container, visibility);
	}

	private WidgetViewBuilder setViewVisibility(int viewId, int visibility) {
		remoteViews.setViewVisibility(viewId, visibility);
		return this;
	}

	/**
	 * Sends all view changes made so far for this widget id; setters called afterwards are not
	 * shown until update runs again.
	 */
	public void update() {
		appWidgetManager.updateAppWidget(info.getWidgetId(), remoteViews);
	}
}
