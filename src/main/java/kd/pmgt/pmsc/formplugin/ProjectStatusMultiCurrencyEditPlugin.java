/*
 * Keeps the multi-currency fields of the project status bill in step. Before binding, it sets the
 * multicurrency flag from a system parameter and, only for a bill not yet loaded from the
 * database, sets the exchange rate. After that, each relevant field change is handed to a helper
 * to reset project data, recompute the rate or update the original-currency amounts.
 */
package kd.pmgt.pmsc.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.pmgt.pmas.business.helper.StatusMultiCurrencyHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

public class ProjectStatusMultiCurrencyEditPlugin extends AbstractPmscBillPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 赋值是否开启多币种
        boolean multiCurrency = ProjectPermFilterHelper.getMultiCurrencySysParam();
        this.getModel().setValue("multicurrency", multiCurrency);

        // 如果是新增状态，初始化汇率
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if(!fromDatabase)
            StatusMultiCurrencyHelper.updateExChangeRate(this.getModel());

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName){
            // 项目变更
            case "project":
                StatusMultiCurrencyHelper.projectChange(this.getModel());
                break;
            // 以下字段的变更会导致汇率重算
            case "currency":
            case "oricurrency":
            case "exratetable":
            case "exchangedate":
            case "convertmode":
                StatusMultiCurrencyHelper.updateExChangeRate(this.getModel());
                break;
            // 当变为财务关账的状态时，更新原币数据
            case "newstatus" :
                DynamicObject newStatus = this.getModel().getDataEntity().getDynamicObject("newstatus");
                // The status's number is compared with the enum value; any other status, or none,
                // leaves the original-currency amounts unchanged.
                if(newStatus != null && ProjectStatusEnum.FINANCIAL_CLOSE.getValue().equals(newStatus.getString("number"))) {
                    StatusMultiCurrencyHelper.updateOriCurrency(this.getView());
                }
                break;
            // 当改变汇率时，更新原币数据
            case "exchangerate" :
                // Any rate change, including one set by updateExChangeRate above, brings the
                // original-currency amounts in line with the new rate.
                StatusMultiCurrencyHelper.updateOriCurrency(this.getView());
                break;
            default:
                break;
        }
    }

}
