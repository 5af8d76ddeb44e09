/* Stand-in for the host platform: the view of an open form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();
}
