/*
 * Base list adapter over an optional list of items. A null list reports zero items, and setItems
 * swaps the list and notifies observers so attached views redraw.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListAdapter2<E> extends BaseAdapter {
    private List<E> items;


    public ListAdapter2(List<E> items) {
        this.items = items;
    }

    public ListAdapter2() {
        this(null);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot rather than an item.
        return position;
    }

    protected E getItemAt(int position) {
        return items.get(position);
    }

    public void setItems(List<E> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
