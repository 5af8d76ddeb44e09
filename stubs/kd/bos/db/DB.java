/* Stand-in for the host platform's database access: hands out new ids. */
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong NEXT = new AtomicLong(100_000_000L);

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.getAndIncrement();
        }
        return ids;
    }
}
