/*
 * A list view that draws a pinned section header over its top rows and requires an adapter that is
 * a SectionIndexAdapter. It registers itself as the real scroll listener and forwards events to
 * any listener set from outside, so each scroll first updates the header. The header is measured
 * after the list and laid out at the top. On each scroll it is filled for the first visible
 * position; on the last row of a section it is shifted up by its overlap with that row, so the
 * next header pushes it out. dispatchDraw paints it after the rows.
 */
package tk.beldavio.android.deprecatedutils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter;

public class SectionListView extends ListView implements AbsListView.OnScrollListener {
    private View pinnedHeader;
    /**
     * The outside listener; it receives each event after the header update.
     */
    private OnScrollListener scrollListener;
    private SectionIndexAdapter indexer;
    private boolean pinnedHeaderShown;
    private int pinnedHeight;
    private int pinnedWidth;

    public SectionListView(Context context) {
        super(context);
        registerSelfAsScrollListener();
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerSelfAsScrollListener();
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerSelfAsScrollListener();
    }

    /**
     * Uses super because the override below only stores the listener and would not register this
     * view.
     */
    private void registerSelfAsScrollListener() {
        super.setOnScrollListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeader != null && indexer != null) {
            // Filled for section 0 at position 0 before measuring, so the header has content to
            // size against.
            indexer.updateSectionHeader(pinnedHeader, 0, 0);
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            pinnedWidth = pinnedHeader.getMeasuredWidth();
            pinnedHeight = pinnedHeader.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeader != null) {
            // Placed at the top after each layout pass; updatePinnedHeader may then shift it for
            // the first visible row.
            pinnedHeader.layout(0, 0, pinnedWidth, pinnedHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    public void setPinnedHeaderView(View v) {
        pinnedHeader = v;
        if (pinnedHeader != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * Returns 0 for no header (a negative position or an empty list), 2 when pos is the row just
     * before the next section starts, and otherwise 1. E.g. with sections starting at 0 and 5, pos
     * 4 gives 2 and pos 2 gives 1; if getPositionForSection returns INVALID_POSITION the state
     * stays 1.
     */
    private int getHeaderState(int pos) {
        int nextHeaderSectionPos;
        if (pos < 0 || getCount() == 0) {
            return 0;
        }

        int section = indexer.getSectionForPosition(pos);

        nextHeaderSectionPos = indexer.getPositionForSection(section + 1);
        if (nextHeaderSectionPos != AbsListView.INVALID_POSITION && pos == nextHeaderSectionPos - 1) {
            return 2;
        }
        return 1;
    }

    public void updatePinnedHeader(int position) {
        if (pinnedHeader == null) {
            pinnedHeaderShown = false;
            return;
        }
        int state = getHeaderState(position);
        if (state == 0) {
            pinnedHeaderShown = false;
        } else if (state == 1) {
            int section = indexer.getSectionIndex(position);
            // A section index of -1 means no header for this position, so it is hidden.
            if (section == -1) {
                pinnedHeaderShown = false;
            } else {
                indexer.updateSectionHeader(pinnedHeader, section, position);

                // It is moved back to the top only when an earlier push has moved it.
                if (pinnedHeader.getTop() != 0) {
                    pinnedHeader.layout(0, 0, pinnedWidth, pinnedHeight);
                }

                pinnedHeaderShown = shouldDisplayHeader(position);
            }
        } else if (state == 2) {
            int section;
            int top;
            int bottom;
            int yTranslate;

            // The first child is the visible row at position, the last row of its section.
            View nextChild = getChildAt(0);

            if (nextChild != null) {
                section = indexer.getSectionIndex(position);
                if (section == -1) {
                    pinnedHeaderShown = false;
                } else {
                    bottom = nextChild.getBottom();

                    top = pinnedHeader.getHeight();

                    // E.g. a header height of 40 and a row bottom of 25 give yTranslate -15, which
                    // lifts the header by 15; once bottom reaches 40 it sits at 0.
                    if (bottom < top) {
                        yTranslate = bottom - top;
                    } else {
                        yTranslate = 0;
                    }

                    indexer.updateSectionHeader(pinnedHeader, section, position);

                    if (pinnedHeader.getTop() != yTranslate) {
                        pinnedHeader.layout(0, yTranslate, pinnedWidth, yTranslate + pinnedHeight);
                    }

                    pinnedHeaderShown = shouldDisplayHeader(position);
                }
            }
        }
    }

    /**
     * Subclasses can return false to hide the header for given positions; by default it is always
     * shown.
     */
    protected boolean shouldDisplayHeader(int position) {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the rows, so it overlays them.
        if (pinnedHeaderShown) {
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter, including null, throws; resetSectionCache runs before the list
        // receives the adapter.
        if (adapter instanceof SectionIndexAdapter) {
            indexer = (SectionIndexAdapter) adapter;
        } else {
            throw new RuntimeException("Provide SectionIndexer as adapter");
        }
        indexer.resetSectionCache();
        super.setAdapter(adapter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updatePinnedHeader(firstVisibleItem);
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

}
