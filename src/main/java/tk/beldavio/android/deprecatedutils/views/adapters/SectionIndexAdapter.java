/*
 * Groups list items into sections by a title the subclass derives from each item, for fast-scroll
 * indexing and for marking the first row of each section. setItems rebuilds three related
 * structures before passing the list on: the section of each position, the first position of each
 * section, and the titles in order of first appearance. bindView uses them to give bindSectionItem
 * a first-row flag. updateSectionHeader rebinds a header view only when the section changes, and
 * data-change notifications clear that cached section.
 */
package tk.beldavio.android.deprecatedutils.views.adapters;

import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class SectionIndexAdapter<E, VIEWHOLDER> extends ViewHolderAdapter<E, VIEWHOLDER> implements SectionIndexer {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.android.deprecatedutils.views.adapters.SectionIndexAdapter");
    private List<Integer> sectionIndexes;
    private Integer[] sectionPositions;
    private CharSequence[] sections = new String[0];
    private boolean sectionsDisabled = false;
    /**
     * Section last bound by updateSectionHeader; -1 means none, which forces the next call to
     * bind.
     */
    private int currentSection = -1;


    public SectionIndexAdapter(int viewtypes) {
        super(viewtypes);
        buildSectionIndex(new LinkedList<E>());
    }

    /**
     * With sectionsDisabled true the constructor skips building the index, and bindView always
     * passes first as false.
     */
    public SectionIndexAdapter(int viewTypes, boolean sectionsDisabled) {
        super(viewTypes);
        this.sectionsDisabled = sectionsDisabled;
        if (!sectionsDisabled) {
            buildSectionIndex(new LinkedList<E>());
        }
    }

    public SectionIndexAdapter(int... viewTypes) {
        super(viewTypes);
        buildSectionIndex(new LinkedList<E>());
    }

    @Override
    public void setItems(List<E> items) {
        // The index is built before the superclass stores the list and calls notifyDataSetChanged,
        // so views redrawn from that notification see matching sections.
        buildSectionIndex(items);
        super.setItems(items);

    }

    /**
     * A null list counts as empty. Titles are matched with equals and hashCode. Example: titles A,
     * B, A, C give sections [A, B, C], sectionIndexes [0, 1, 0, 2] and sectionPositions [0, 1, 3].
     * Sections follow first appearance, not sort order.
     */
    private void buildSectionIndex(List<E> items) {
        if (items == null) {
            items = new ArrayList<E>();
        }
        sectionIndexes = new ArrayList<Integer>(items.size());
        List<CharSequence> sectionLabels = new LinkedList<CharSequence>();
        Set<CharSequence> sectionExists = new HashSet<CharSequence>();
        for (E item : items) {
            CharSequence sectionTitle = getSectionTitle(item);
            if (!sectionExists.contains(sectionTitle)) {
                sectionExists.add(sectionTitle);
                sectionLabels.add(sectionTitle);
            }
        }
        for (E item : items) {
            sectionIndexes.add(sectionLabels.indexOf(getSectionTitle(item)));
        }
        sectionPositions = new Integer[sectionLabels.size()];

        for (int i = 0; i < sectionLabels.size(); i++) {
            // indexOf gives the first position in that section; each label came from some item, so
            // it is never -1.
            sectionPositions[i] = sectionIndexes.indexOf(i);
        }
        sections = sectionLabels.toArray(new CharSequence[sectionLabels.size()]);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Out-of-range section indexes, including negative ones, map to position 0.
        int position = sectionIndex < sectionPositions.length && sectionIndex >= 0 ? sectionPositions[sectionIndex]
                .intValue() : 0;
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions past the end fall back to section 0, while getSectionIndex reports them as -1.
        return position >= sectionIndexes.size() ? 0 : sectionIndexes.get(position).intValue();
    }

    public int getSectionIndex(int position) {
        return position >= sectionIndexes.size() ? -1 : sectionIndexes.get(position).intValue();
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    protected abstract CharSequence getSectionTitle(E item);

    @Override
    public final void bindView(E item, int position, VIEWHOLDER holder) {
        boolean first = false;
        if (!sectionsDisabled) {
            int sectionIndex = getSectionIndex(position);
            if (sectionIndex != -1) {
                // A row is first when it is the first position of its own section, e.g. position 3
                // in the A, B, A, C example.
                if (getPositionForSection(sectionIndex) == position) {
                    first = true;
                }
            } else {
                LOG.error("Position {} has no section. Sectioncount: {}", position, sections != null ? sections.length : 0);
            }
            bindSectionItem(item, position, holder, first);
        } else {
            bindSectionItem(item, position, holder, false);
        }
    }

    public abstract void bindSectionItem(E item, int position, VIEWHOLDER holder, boolean first);

    /**
     * Call this method to bind a section Header
     */
    public final void updateSectionHeader(View view, int sectionIndex, int position) {
        // Binding is skipped while the section is unchanged, so scrolling within one section does
        // not rebind the header.
        if (currentSection != sectionIndex) {
            currentSection = sectionIndex;
            bindSectionHeader(view, sectionIndex, position);
        }
    }

    /**
     * Overrides this method to bind the section header with the given data
     */
    public void bindSectionHeader(View view, int sectionIndex, int position) {
        // With no sections the header is hidden; otherwise the view must be a TextView and
        // sectionIndex a valid section.
        if (getSections() == null || getSections().length == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        TextView tv = (TextView) view;
        tv.setText(getSections()[sectionIndex].toString());
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing the cached section makes the next updateSectionHeader rebind, since the titles
        // may have changed.
        resetSectionCache();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        resetSectionCache();
        super.notifyDataSetInvalidated();
    }

    public void resetSectionCache() {
        currentSection = -1;
    }

}
