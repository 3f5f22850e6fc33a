/*
 * Lists CalDAV providers by name and website. A tap on the row container goes to the listener
 * given to the constructor. The open-link button is handled by the adapter itself, which opens the
 * provider's website. Both views carry the bound provider as their tag.
 */
package tk.beldavio.ical.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.icalimportexport.premium.R;

public class CalDavProviderAdapter extends ViewHolderAdapter<CalDAVProvider, CalDavProviderAdapter.ProviderViewHolder> implements
		OnClickListener {

	private OnClickListener clickListener;

	public CalDavProviderAdapter(OnClickListener clickListener) {
		super(R.layout.list_item_caldavprovider);
		this.clickListener = clickListener;
	}

	@Override
	public void bindView(CalDAVProvider item, int position, ProviderViewHolder viewHolder) {
		viewHolder.container.setTag(item);
		viewHolder.openUrlButton.setTag(item);

		viewHolder.nameView.setText(item.getName());

		// A provider without a website has both the link text and the button hidden, so onClick is
		// only reached from rows that show a website.
		if (TextUtils.isEmpty(item.getWebsite())) {
			viewHolder.openUrlButton.setVisibility(View.GONE);
			viewHolder.urlView.setVisibility(View.GONE);
		} else {
			viewHolder.openUrlButton.setVisibility(View.VISIBLE);
			viewHolder.urlView.setVisibility(View.VISIBLE);
			viewHolder.urlView.setText(item.getWebsite());
		}

	}

	@Override
	public void initViewHolder(View convertView, ProviderViewHolder viewHolder) {
		viewHolder.container = convertView.findViewById(R.id.list_item_caldavprovider_container);
		viewHolder.nameView = (TextView) convertView.findViewById(R.id.list_item_caldavprovider_name);
		viewHolder.urlView = (TextView) convertView.findViewById(R.id.list_item_caldavprovider_url);

		viewHolder.openUrlButton = convertView.findViewById(R.id.list_item_caldavprovider_openurl);
		viewHolder.openUrlButton.setOnClickListener(this);

		viewHolder.container.setOnClickListener(clickListener);
	}

	@Override
	public ProviderViewHolder createViewHolder() {
		return new ProviderViewHolder();
	}

	/**
	 * Reads the provider from the tag set in bindView and opens its website through IntentUtils.
	 */
	@Override
	public void onClick(View v) {
		CalDAVProvider provider = (CalDAVProvider) v.getTag();
		IntentUtils.openUri(v.getContext(), provider.getWebsite());
	}

	class ProviderViewHolder {
		private View container;
		private TextView nameView;
		private TextView urlView;
		private View openUrlButton;
	}

}
