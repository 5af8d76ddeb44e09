/*
 * Base of the bill plug-ins of this application. The event methods that subclasses reach through
 * super, beforeF7Select among them, come from the host's bill plug-in.
 */
package kd.pmgt.pmsc.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractPmscBillPlugin extends AbstractBillPlugIn {
}
