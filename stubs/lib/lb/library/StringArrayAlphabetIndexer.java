// Stand-in for the lb.library list library (StringArrayAlphabetIndexer), which is not served; written from
// RecyclerViewAdapterFactory's use. Rows are grouped by their WHOLE key (e.g. "2016-03"), one section per run
// of equal keys, in list order, so a list sorted newest-first keeps its order and labels.
package lb.library;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

public class StringArrayAlphabetIndexer implements SectionIndexer {
    /** One section: its name (the key) and the rows [start, end) it covers. */
    public static class AlphaBetSection {
        private final String name;
        private final int start;
        private int end;

        AlphaBetSection(String name, int start) {
            this.name = name;
            this.start = start;
            this.end = start + 1;
        }

        public String getName() {
            return name;
        }
    }

    private final AlphaBetSection[] sections;
    private final int[] sectionOfRow;

    public StringArrayAlphabetIndexer(String[] keys) {
        List<AlphaBetSection> list = new ArrayList<>();
        sectionOfRow = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            AlphaBetSection last = list.isEmpty() ? null : list.get(list.size() - 1);
            if (last != null && last.name.equals(keys[i])) {
                last.end = i + 1;
            } else {
                list.add(new AlphaBetSection(keys[i], i));
            }
            sectionOfRow[i] = list.size() - 1;
        }
        sections = list.toArray(new AlphaBetSection[list.size()]);
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    /** First row of the section, or -1 when there is no such section. */
    @Override
    public int getPositionForSection(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return -1;
        }
        return sections[sectionIndex].start;
    }

    /** Section holding the row, or -1 when the row is outside the list. */
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= sectionOfRow.length) {
            return -1;
        }
        return sectionOfRow[position];
    }
}
