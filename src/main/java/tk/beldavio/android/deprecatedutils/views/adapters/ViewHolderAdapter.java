/*
 * Adds the view holder pattern to the list adapter. For a new row, getView inflates a layout from
 * the viewTypes array, creates a holder, lets the subclass fill it from the view and stores it as
 * the view's tag. A recycled row just reads its holder back from the tag. Either way the row's
 * item, position and holder then go to bindView.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class ViewHolderAdapter<E, VIEWHOLDER> extends ListAdapter2<E> {
    private LayoutInflater inflater;
    private int[] viewTypes;

    public ViewHolderAdapter(List<E> items, int... viewTypes) {
        super(items);
        this.viewTypes = viewTypes;
    }

    public ViewHolderAdapter(List<E> items, int viewType) {
        this(items, new int[]{viewType});
    }

    public ViewHolderAdapter(int viewType) {
        this(null, viewType);
    }

    public ViewHolderAdapter(int... viewTypes) {
        this(null, viewTypes);
    }

    @Override
    public int getItemViewType(int position) {
        // Always 0 unless overridden, so only viewTypes[0] is inflated; any override must stay
        // below getViewTypeCount to index viewTypes.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Equals the number of layouts given. A count of 1 makes getView use createViewHolder and
        // initViewHolder; otherwise it uses the type-aware variants.
        return viewTypes.length;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        VIEWHOLDER VIEWHOLDER;
        if (convertView == null) {
            if (inflater == null) {
                // The inflater is created once from the first parent's context and reused for
                // later rows.
                inflater = LayoutInflater.from(parent.getContext());
            }
            int type = getItemViewType(position);
            convertView = inflater.inflate(viewTypes[type], parent, false);
            try {
                if (getViewTypeCount() == 1) {
                    VIEWHOLDER = createViewHolder();
                } else {
                    VIEWHOLDER = createViewHolderForType(type);
                }
            } catch (Exception e) {
                // Holder creation failures, checked or unchecked, surface as a RuntimeException
                // wrapping the cause.
                throw new RuntimeException(e);
            }
            if (getViewTypeCount() == 1) {
                initViewHolder(convertView, VIEWHOLDER);
            } else {
                initViewHolderWithType(convertView, VIEWHOLDER, type);
            }
            convertView.setTag(VIEWHOLDER);
        } else {
            VIEWHOLDER = (VIEWHOLDER) convertView.getTag();
        }

        bindView(getItemAt(position), position, VIEWHOLDER);
        return convertView;
    }

    public void initViewHolder(View convertView, VIEWHOLDER VIEWHOLDER) {
    }

    public void initViewHolderWithType(View convertView, VIEWHOLDER VIEWHOLDER, int type) {
    }

    public VIEWHOLDER createViewHolder() {
        // Returns null unless overridden; that null is then stored as the tag and passed to
        // bindView.
        return null;
    }

    public VIEWHOLDER createViewHolderForType(int type) {
        return null;
    }

    public abstract void bindView(E item, int position, VIEWHOLDER viewholder);

}
