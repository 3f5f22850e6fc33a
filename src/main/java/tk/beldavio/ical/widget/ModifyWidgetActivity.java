package tk.beldavio.ical.widget;

/**
 * Reconfigures a widget that is already on the home screen. The widget's configure button
 * (WidgetViewBuilder) and TransparentMoreActivity start it with EXTRA_APPWIDGET_ID; with a stored
 * WidgetInfo for that id, ConfigureWidgetActivity runs in its editing mode: it fills in the title,
 * theme and selection and saves the changes over the stored entry.
 * It is a component of its own because ConfigureWidgetActivity is the widget host's
 * APPWIDGET_CONFIGURE target for new widgets.
 */
public class ModifyWidgetActivity extends ConfigureWidgetActivity
{
}
