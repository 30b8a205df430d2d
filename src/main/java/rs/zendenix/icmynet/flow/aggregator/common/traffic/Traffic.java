package rs.zendenix.icmynet.flow.aggregator.common.traffic;

import java.util.Comparator;
import java.util.List;

import rs.zendenix.icmynet.flow.aggregator.common.traffic.elements.SingleCounter;

/**
 * Base abstract class for all specific traffic types.
 *
 */
public abstract class Traffic {

    protected abstract class VolumeComparator implements Comparator<SingleCounter> {
        public abstract long getVolume(SingleCounter counter);

        /**
         * Order is reversed: a larger volume compares as less, so selection places the highest
         * volumes first.
         */
        public int compare(SingleCounter o1, SingleCounter o2) {
            long v1 = getVolume(o1);
            long v2 = getVolume(o2);
            if (v1 < v2) {
                return 1;
            }
            if (v1 > v2) {
                return -1;
            }
            return 0;
        }

    }

    public abstract List<SingleCounter> getRelatedCounters(String identifier);

    protected int selectTopKeepCounters(SingleCounter[] counters, int keep, VolumeComparator comparator) {
        // Partitions the whole array so that its first keep positions hold the top keep counters.
        return select(counters, 0, counters.length, keep, comparator);
    }

    /**
     * QuickSelect function, partitions counters so that entries ordered first by the
     * comparator end up in front of position lo + k.
     * @param counters
     * @param lo
     * @param hi
     * @param k
     * @return
     */
    protected int select(SingleCounter[] counters, int lo, int hi, int k, VolumeComparator comparator) {
        int n = hi - lo;
        if (n < 2) {
            return lo;
        }

        // The pivot position is a deterministic spread within the range. For k = 500 and n = 3000
        // it is lo + 2500.
        SingleCounter pivot = counters[(lo + (k * 7919) % n)];

        // Three-way partition: equal volumes, such as many zero counters, land in one block, so
        // ties do not cause repeated recursion.
        int nLess = 0, nSame = 0, nMore = 0;
        int lo3 = lo, hi3 = hi;

        // Loop invariants:
        // - entries between lo (inclusive) and lo3 (exclusive) are less than the pivot;
        // - entries between hi3 (inclusive) and hi3 + nSame (exclusive) are equal to the pivot;
        // - entries between hi3 + nSame (inclusive) and hi (exclusive) are greater than the pivot;
        // - entries between lo3 (inclusive) and hi3 (exclusive) are unprocessed.

        while (lo3 < hi3) {

            SingleCounter e = counters[lo3];
            int cmp = comparator.compare(e, pivot);
            if (cmp < 0) {
                ++nLess;
                ++lo3;

            } else if (cmp > 0) {
                swap(counters, lo3, --hi3);
                // Moves the new greater entry past the equal block, keeping equal entries
                // contiguous just before the greater block. lo3 stays put because the entry
                // swapped in is still unprocessed.
                if (nSame > 0) {
                    swap(counters, hi3, hi3 + nSame);
                }
                ++nMore;

            } else {
                ++nSame;
                swap(counters, lo3, --hi3);
            }
        }

        // Now:
        // - entries between lo and lo3 are less than the pivot;
        // - entries between lo3 and hi - nMore are equal to the pivot;
        // - entries between hi - nMore and hi are greater than the pivot.

        if (k >= n - nMore) {
            // Position k lies in the greater block, so recurse there with k shifted by the count
            // of entries before that block.
            return select(counters, hi - nMore, hi, k - nLess - nSame, comparator);
        } else if (k < nLess) {
            return select(counters, lo, lo + nLess, k, comparator);
        } else {
            // k falls in the equal block, so every entry up to lo + k is already in place.
            return lo + k;
        }
    }

    protected void swap(SingleCounter[] ar, int i, int j) {
        SingleCounter temp = ar[i];
        ar[i] = ar[j];
        ar[j] = temp;
    }

}
