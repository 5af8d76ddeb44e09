/* Stand-in for the host platform's save service: stores a record in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    /** A record without a pk gets a new id; a stored one takes over the saved fields, so references to it see them. */
    public static void update(DynamicObject record) {
        String entity = record.getDynamicObjectType().getName();
        Object pk = record.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            record.set("id", pk = DB.genLongIds(entity, 1)[0]);
        }
        BusinessDataServiceHelper.stored(entity).computeIfAbsent(pk, key -> new DynamicObject(record.getDynamicObjectType())).replaceWith(record);
        record.getDataEntityState().setFromDatabase(true);
        FormHost.LOG.add("saved: " + entity + " " + pk);
    }
}
