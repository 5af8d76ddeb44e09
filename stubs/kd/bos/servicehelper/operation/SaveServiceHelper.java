/* Stand-in for the host platform's save service: stores a record in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    /** A record without a pk gets a new id; a stored one takes over the saved fields, so references to it see them. */
    public static void save(DynamicObject record) {
        Object pk = record.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            record.set("id", pk = DB.genLongIds(record.getDynamicObjectType().getName(), 1)[0]);
        }
        DynamicObject stored = BusinessDataServiceHelper.stored(record.getDynamicObjectType().getName())
                .computeIfAbsent(pk, key -> new DynamicObject(record.getDynamicObjectType()));
        stored.replaceWith(record);
        record.getDataEntityState().setFromDatabase(true);
    }

    public static void update(DynamicObject record) {
        save(record);
        FormHost.LOG.add("saved: " + record.getDynamicObjectType().getName() + " " + record.getPkValue());
    }
}
