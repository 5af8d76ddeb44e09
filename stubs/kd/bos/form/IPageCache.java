/* Stand-in for the host platform: the page cache of an open form. */
package kd.bos.form;

public interface IPageCache {
    String get(String key);
}
