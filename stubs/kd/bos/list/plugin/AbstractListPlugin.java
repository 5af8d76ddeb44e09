/* Stand-in for the host platform: the base of list plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
