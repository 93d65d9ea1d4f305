/*
 * Estimates how often a value is refreshed. It keeps the timestamps of the last ten refreshes in a
 * fixed-size ring buffer and divides the number of intervals between them by the time they span.
 */
package pl.pw.btool.calc;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Kalkulator czasów odświeżania parametrów.
 */
public class RefreshRateCalculator {

    private RingBuffer<Long> buffer = new RingBuffer<>(Long.class, 10);

    public void onRefresh() {
        onRefresh(System.currentTimeMillis());
    }

    public void onRefresh(long millis) {
        buffer.append(millis);
    }

    public double getAvgRatePerSecond() {
        Object[] array = buffer.toArray();
        double avgRate = 0.0d;
        // at least two samples are needed to measure an interval
        if (array.length > 1) {
            double measuresNum = array.length - 1;
            double millis = (Long) array[array.length - 1] - (Long) array[0];
            // Intervals per millisecond are scaled to per second: ten timestamps spanning 900 ms
            // give 9 / 900 * 1000 = 10 per second.
            avgRate = measuresNum / millis * 1000.0d;
        }
        return avgRate;
    }

    public class RingBuffer<T> {
        private final T[] mBuffer;
        /**
         * Counts every append ever made; each entry's slot is this count modulo the capacity, and
         * size() is capped at the capacity.
         */
        private long mCursor = 0;

        public RingBuffer(Class<T> clazz, int size) {
            @SuppressWarnings("unchecked")
            T[] a = (T[]) Array.newInstance(clazz, size);
            this.mBuffer = a;
        }

        public int size() {
            return (int) Math.min(mBuffer.length, mCursor);
        }

        public boolean isEmpty() {
            return size() == 0;
        }

        public void clear() {
            for (int i = 0; i < size(); i++) {
                mBuffer[i] = null;
            }
            mCursor = 0;
        }

        public void append(T obj) {
            mBuffer[indexOf(mCursor++)] = obj;
        }

        @SuppressWarnings("unchecked")
        public T[] toArray() {
            T[] dest = Arrays.copyOf(mBuffer, size(), (Class<? extends T[]>) mBuffer.getClass());
            long i = mCursor - 1;
            // Walks back from the newest entry, so the result runs from oldest to newest: with
            // capacity 10 after 12 appends, dest[9] comes from slot 1 and dest[0] from slot 2.
            for (int j = dest.length - 1; j >= 0; j--, i--) {
                dest[j] = mBuffer[indexOf(i)];
            }
            return dest;
        }

        private int indexOf(long position) {
            return (int) Math.abs(position % mBuffer.length);
        }
    }
}
