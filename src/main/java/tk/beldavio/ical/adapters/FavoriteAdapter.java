/*
 * Lists saved import profiles, each a CredentialInputAdapter, with a name line and a source
 * summary. All taps go through onClick, which takes the row's holder from the clicked view's tag
 * and uses its stored input adapter to confirm removal, open a rename dialog, or report the
 * profile as selected to the FavoriteListener. Removal and renaming are wired only when the
 * adapter is editable. Otherwise the remove button is hidden and the name has no click listener of
 * its own.
 */
package tk.beldavio.ical.adapters;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.ClickGuard;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlConverter;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.icalimportexport.premium.R;

public class FavoriteAdapter extends ViewHolderAdapter<CredentialInputAdapter, FavoriteAdapter.FavoriteViewHolder> implements
		OnClickListener {

	private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory
			.getLogger("tk.beldavio.ical.adapters.FavoriteAdapter");

	class FavoriteViewHolder {
		private TextView nameView;
		private TextView summaryView;
		private View removeButton;

		/**
		 * Set on each bind so onClick reaches the profile of a recycled row.
		 */
		private BasicInputAdapter adapter;

	}

	public FavoriteAdapter(List<CredentialInputAdapter> adapters, FavoriteListener listener, boolean editable) {
		super(adapters, R.layout.list_item_favorites);
		this.listener = listener;
		this.editable = editable;
	}

	private boolean editable;

	/**
	 * The summary is built by DataSourceView, then a compression note is appended when compression
	 * is enabled, followed by a line break.
	 */
	@Override
	public void bindView(final CredentialInputAdapter inputAdapter, int position,
			final FavoriteViewHolder viewHolder) {
		Resources res = viewHolder.summaryView.getResources();
		SpannableStringBuilder text = DataSourceView.buildSourceText(viewHolder.summaryView,
				inputAdapter);

		if (inputAdapter.isCompressionEnabled()) {
			text.append(HtmlConverter.fromHtml(res.getString(R.string.activity_import_dialog_compression)));
		}
		text.append("\n ");
		viewHolder.summaryView.setText(text);

		// Holder tags are needed only on views that get their own click listener, and those
		// listeners exist only when editable.
		if (editable) {
			viewHolder.removeButton.setTag(viewHolder);
			viewHolder.nameView.setTag(viewHolder);
		}

		viewHolder.adapter = inputAdapter;

		logger.trace("Profilename: [{}]", inputAdapter.getProfileName());
		// An empty profile name shows the default name string; otherwise the name is formatted
		// into the profile-name resource.
		if (TextUtils.isEmpty(inputAdapter.getProfileName())) {
			viewHolder.nameView.setText(HtmlConverter.fromHtml(res
					.getString(R.string.activity_import_dialog_favorites_profilename_default)));
		} else {
			viewHolder.nameView.setText(HtmlConverter.fromHtml(res.getString(
					R.string.activity_import_dialog_favorites_profilename,
					inputAdapter.getProfileName())));

		}
	}

	@Override
	public void initViewHolder(View convertView, FavoriteViewHolder viewHolder) {
		viewHolder.nameView = (TextView) convertView
				.findViewById(R.id.list_item_favorites_profilename);
		viewHolder.summaryView = (TextView) convertView
				.findViewById(R.id.list_item_favorites_text);

		// A tap anywhere else on the row selects the profile.
		convertView.setOnClickListener(this);

		viewHolder.removeButton = convertView.findViewById(R.id.list_item_favorites_remove);
		if (!editable) {
			viewHolder.removeButton.setVisibility(View.GONE);
		} else {
			viewHolder.removeButton.setOnClickListener(this);
			viewHolder.nameView.setOnClickListener(this);
		}
	}

	@Override
	public FavoriteViewHolder createViewHolder() {
		return new FavoriteViewHolder();
	}

	private FavoriteListener listener;

	public interface FavoriteListener {
		void onProfileChanged(CredentialInputAdapter credentialInputAdapter);

		void onProfileRemoved(CredentialInputAdapter credentialInputAdapter, FavoriteAdapter target);

		void onProfileSelected(CredentialInputAdapter credentialInputAdapter);
	}

	@Override
	public void onClick(View v) {
		ClickGuard.guard(v);
		final FavoriteViewHolder holder = (FavoriteViewHolder) v.getTag();
		final CredentialInputAdapter account = (CredentialInputAdapter) holder.adapter;
		// Dispatches on the tapped view's id. Anything other than the remove button or the name,
		// such as the row itself, counts as a selection.
		if (v.getId() == R.id.list_item_favorites_remove) {
			// Removal waits for confirmation, and the listener also receives this adapter as the
			// target.
			DialogFactory.showDeleteConfirmDialog(v.getContext(), account.getProfileName(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							listener.onProfileRemoved(account, FavoriteAdapter.this);
						}
					}, null);

		} else if (v.getId() == R.id.list_item_favorites_profilename) {
			// After a rename, the listener is told first and the list is then redrawn to show the
			// new name; cancelling changes nothing.
			DialogFactory.showFavoriteDialog(v.getContext(), account
					.getProfileName(),
					new DialogFactory.InputCallback() {

						@Override
						public void onInput(String text) {
							account.setProfileName(text);
							listener.onProfileChanged(account);
							notifyDataSetChanged();
						}

						@Override
						public void onCancel3() {
						}
					});

		} else {
			listener.onProfileSelected(account);
		}

	}
}
