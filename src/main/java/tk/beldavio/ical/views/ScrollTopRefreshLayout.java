package tk.beldavio.ical.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * This class listens to the attached list and the current scroll position and enables itself only if the list is scrolled all the way up.
 */
public class ScrollTopRefreshLayout extends SwipeRefreshLayout {

    /**
     * Constructors only pass through; the list listener is attached later, as children are added.
     */
    public ScrollTopRefreshLayout(Context context) {
        super(context);
    }

    public ScrollTopRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // try to find a list, also inside nested view groups
        attachScrollListener(child);
    }

    /**
     * Try to find a listView recursively in subviews
     *
     * @return true if a list was found and a scroll listener attached
     */
    private boolean attachScrollListener(View child) {
        boolean found = false;
        // setOnScrollListener replaces any scroll listener already set on the list.
        if (child instanceof AbsListView) {
            ((AbsListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int topRowPosition = firstVisibleItem;
                    int topRowOffset = 0;

                    // An empty list has no row to measure, so the offset stays 0 and the layout is
                    // enabled when firstVisibleItem is 0.
                    if (view != null && view.getChildCount() != 0) {
                        topRowOffset = view.getChildAt(0).getTop();
                    }

                    // A first row scrolled partly out of view has a negative top, which keeps this
                    // disabled until the list is fully at the top.
                    setEnabled((topRowPosition == 0 && topRowOffset >= 0));
                }
            });
            found = true;
        } else {
            if (child instanceof ViewGroup) {
                ViewGroup vgChild = (ViewGroup) child;
                for (int i = 0; i < vgChild.getChildCount(); i++) {
                    // The search is depth-first and stops at the first list found, so later lists
                    // get no listener.
                    if (attachScrollListener(vgChild.getChildAt(i))) {
                        return true;
                    }
                }
            }
        }
        return found;
    }
}
