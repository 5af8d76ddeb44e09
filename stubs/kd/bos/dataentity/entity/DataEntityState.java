/* Stand-in for the host platform's record state: whether it came from the database, and biz-changed flags. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private boolean fromDatabase;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
