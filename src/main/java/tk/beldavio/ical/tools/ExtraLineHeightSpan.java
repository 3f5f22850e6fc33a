/*
 * Line height span that makes each line it covers taller by a fixed number of pixels. It adds the
 * space below the baseline by raising both descent and bottom in the font metrics.
 */
package tk.beldavio.ical.tools;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class ExtraLineHeightSpan implements LineHeightSpan {
    private final int extraHeight;

    public ExtraLineHeightSpan(int uh) {
        extraHeight = uh;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end,
                             int spanstartv, int v, Paint.FontMetricsInt fm) {
        // Add the extra space below the baseline
        fm.bottom += extraHeight;
        fm.descent += extraHeight;
    }
}
