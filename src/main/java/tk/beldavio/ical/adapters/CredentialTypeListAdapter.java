/*
 * Builds the fixed list of connection types a user can pick from, one list for opening a calendar
 * and another for saving, and shows each as a row with the type's own label and icon. The
 * constructor picks the list once from forSave and hands it to the base adapter through setItems.
 * The view-holder hooks only delegate: initViewHolder looks up the two views with findViews, and
 * bindView fills them through bindType. positionOf maps a type back to its row index.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.icalimportexport.premium.R;

public class CredentialTypeListAdapter extends ViewHolderAdapter<CredentialInputAdapter.TYPE, CredentialTypeListAdapter.ViewHolder> {

    /**
     * Open targets are FILE, FTP, WEB and WEBDAV in that order. DOCUMENT is appended last only on
     * KitKat or newer, and only when DocumentConnectionHandle reports the OPEN document type as
     * available. The SDK check runs first, so the handle is not asked on older releases.
     */
    private List<CredentialInputAdapter.TYPE> buildOpenTypes(Context context) {

        List<CredentialInputAdapter.TYPE> types = new LinkedList<>();
        types.add(CredentialInputAdapter.TYPE.FILE);
        types.add(CredentialInputAdapter.TYPE.FTP);
        types.add(CredentialInputAdapter.TYPE.WEB);
        types.add(CredentialInputAdapter.TYPE.WEBDAV);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.OPEN)) {
            types.add(CredentialInputAdapter.TYPE.DOCUMENT);
        }

        return types;
    }

    /**
     * Save targets start with EMAIL and have no WEB. On KitKat or newer, DOCUMENT is added when
     * CREATE is available and DOCUMENT_SAVE when OPEN_TREE is available. Each is checked on its
     * own, so either, both or neither may appear, always in that order at the end.
     */
    private List<CredentialInputAdapter.TYPE> buildSaveTypes(Context context) {

        List<CredentialInputAdapter.TYPE> types = new LinkedList<>();
        types.add(CredentialInputAdapter.TYPE.EMAIL);
        types.add(CredentialInputAdapter.TYPE.FILE);
        types.add(CredentialInputAdapter.TYPE.FTP);
        types.add(CredentialInputAdapter.TYPE.WEBDAV);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.CREATE)) {
                types.add(CredentialInputAdapter.TYPE.DOCUMENT);
            }

            if (DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.OPEN_TREE)) {
                types.add(CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
            }
        }

        return types;
    }

    public CredentialTypeListAdapter(Context context, boolean forSave) {
        super(R.layout.list_item_protocol);
        if (forSave) {
            setItems(buildSaveTypes(context));
        } else {
            setItems(buildOpenTypes(context));
        }

    }

    public void findViews(View rootView, ViewHolder viewHolder) {

        viewHolder.labelView = (TextView) rootView.findViewById(R.id.list_item_protocol_text);
        viewHolder.iconView = (ImageView) rootView.findViewById(R.id.list_item_protocol_image);
    }

    public void bindType(CredentialInputAdapter.TYPE connectionType, int position, ViewHolder viewHolder) {

        viewHolder.labelView.setText(connectionType.getTextRes());
        viewHolder.iconView.setImageResource(connectionType.getDrawableRes());
    }

    /**
     * Scans the rows by reference equality, which is exact for enum constants. A type not in the
     * list returns 0, the same as the first row, so for a save list positionOf(WEB) yields 0.
     */
    public int positionOf(CredentialInputAdapter.TYPE type) {

        for (int i = 0; i < getCount(); i++) {
            if (getItemAt(i) == type) {
                return i;
            }
        }

        return 0;
    }

    @Override public ViewHolder createViewHolder() {
        return new ViewHolder();
    }

    @Override public void initViewHolder(View rootView, ViewHolder viewHolder) {

        findViews(rootView, viewHolder);
    }

    @Override public void bindView(CredentialInputAdapter.TYPE object, int position, ViewHolder viewHolder) {

        bindType(object, position, viewHolder);
    }

    class ViewHolder {

        private TextView labelView;
        private ImageView iconView;
    }

}
