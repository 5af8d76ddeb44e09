/* Stand-in for the host platform's save service: stores a record in the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    /** The stored record takes over the saved fields, so references to it see them. */
    public static void update(DynamicObject record) {
        String entity = record.getDynamicObjectType().getName();
        Object pk = record.getPkValue();
        BusinessDataServiceHelper.stored(entity).get(pk).replaceWith(record);
        record.getDataEntityState().setFromDatabase(true);
        FormHost.LOG.add("saved: " + entity + " " + pk);
    }
}
