/*
 * Lists time zones as rows showing the zone ID, its display name, a computed GMT offset and a
 * daylight-saving marker. createViewHolder and initViewHolder prepare a TimeZoneHolder with the
 * row's views, and bindView fills them for each zone.
 */
package tk.beldavio.ical.adapters;

import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.TimeZone;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.icalimportexport.premium.R;

public class TimeZoneAdapter extends ViewHolderAdapter<TimeZone, TimeZoneAdapter.TimeZoneHolder> {


    public TimeZoneAdapter(List<TimeZone> timeZoneList) {
        super(timeZoneList, R.layout.list_item_timezone);
    }

    @Override
    public void bindView(final TimeZone timeZone, final int position, final TimeZoneHolder holder) {
        holder.titleView.setText(timeZone.getID());
        holder.subtitleView.setText(timeZone.getDisplayName());

        // When the display name already contains GMT, the extra offset text would repeat it, so it
        // is hidden.
        if (holder.subtitleView.getText().toString().contains("GMT")) {
            holder.gmtOffsetView.setVisibility(View.GONE);
        } else {
            holder.gmtOffsetView.setVisibility(View.VISIBLE);
            // Dividing by 1000 gives seconds, and the sign is dropped here and restored below. A
            // raw offset of -12600000 ms gives 12600 s, which is 3 hours and 30 minutes, shown as
            // GMT-03:30.
            int offset = Math.abs(timeZone.getRawOffset() / 1000);
            int offsetHours = offset / 3600;
            int offsetMinutes = offset % 3600 / 60;
            if (timeZone.getRawOffset() < 0) {
                holder.gmtOffsetView.setText(String.format("GMT-%02d:%02d", offsetHours, offsetMinutes));
            } else {
                holder.gmtOffsetView.setText(String.format("GMT+%02d:%02d", offsetHours, offsetMinutes));
            }
        }

        // Zones with no DST savings hide the marker.
        holder.dstView.setVisibility(timeZone.getDSTSavings() == 0 ? View.GONE : View.VISIBLE);
    }

    public void initViewHolder(final View view, final TimeZoneHolder holder) {
        holder.titleView = (TextView) view.findViewById(R.id.list_item_timezone_title);
        holder.subtitleView = (TextView) view.findViewById(R.id.list_item_timezone_subtitle);
        holder.gmtOffsetView = (TextView) view.findViewById(R.id.list_item_timezone_gmtoffset);
        holder.dstView = view.findViewById(R.id.list_item_timezone_dst);
    }

    public TimeZoneHolder createViewHolder() {
        return new TimeZoneHolder();
    }

    class TimeZoneHolder {
        private TextView titleView;
        private TextView subtitleView;
        private TextView gmtOffsetView;
        private View dstView;
    }
}
