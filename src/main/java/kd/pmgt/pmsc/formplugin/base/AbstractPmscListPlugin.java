/*
 * Base of the list plug-ins of this application.
 */
package kd.pmgt.pmsc.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractPmscListPlugin extends AbstractListPlugin {
}
