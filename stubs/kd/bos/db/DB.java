/* Stand-in for the host platform's database access: hands out new ids. */
package kd.bos.db;

public class DB {
    private static long next = 100_000_000L;

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = next++;
        }
        return ids;
    }
}
