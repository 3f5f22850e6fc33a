/*
 * Predicate that keeps every entry that is not a file, including directories, plus files whose
 * name ends with the suffix, matched case-sensitively.
 */
package tk.beldavio.ical.tools.dialog;

public class SuffixFilter implements com.google.common.base.Predicate<LocalFileWrapper> {
    private String suffix;

    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean apply(LocalFileWrapper input) {
        return (!input.isFile()) || (input.getName().endsWith(suffix));
    }
}
