/*
 * Multi-currency of the project status bill: the original currency is the project's currency,
 * the exchange rate converts it into the bill's currency (1 original = rate bill currency; its
 * inverse in indirect mode), and the original-currency amounts follow from the bill's amounts.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * projectChange runs updateExChangeRate, which sets exchangerate. updateOriCurrency reads that
 * rate from the bill, so after a rate change it has to be called to bring the original amounts in
 * line.
 */
public class StatusMultiCurrencyHelper {
    /**
     * 换算方式：间接汇率
     */
    private static final String INDIRECT = "1";
    /**
     * Scale of an inverted rate, e.g. 1 / 7 = 0.1428571429.
     */
    private static final int RATE_SCALE = 10;

    /**
     * 项目变更：原币取项目币别，再算汇率
     */
    public static void projectChange(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        // A null project clears the original currency. The rate is then left as it was, since
        // updateExChangeRate returns early on a missing currency.
        model.setValue("oricurrency", project == null ? null : project.getDynamicObject("currency"));
        updateExChangeRate(model);
    }

    /**
     * 汇率：同币别为 1，否则取汇率表中原币到本位币在汇率日期（为空取今天）及以前最新的汇率，间接汇率取倒数；找不到时不变
     */
    public static void updateExChangeRate(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject oriCurrency = (DynamicObject) model.getValue("oricurrency");
        if (currency == null || oriCurrency == null) {
            return;
        }
        // Equal currencies give exactly 1 in either conversion mode.
        if (Objects.equals(currency.getPkValue(), oriCurrency.getPkValue())) {
            model.setValue("exchangerate", BigDecimal.ONE);
            return;
        }
        Date exchangeDate = (Date) model.getValue("exchangedate");
        Date date = exchangeDate == null ? new Date() : exchangeDate;
        // Loads the rates of the selected table for this currency pair, newest effective date
        // first. The loop stops at the first rate effective on or before the date, which is the
        // latest such rate.
        DynamicObject[] rates = BusinessDataServiceHelper.load("bd_exrate_tree", "excval,effdate", new QFilter[] {
                new QFilter("exctable", "=", model.getValue("exratetable_id")), new QFilter("orgcur", "=", oriCurrency.getPkValue()),
                new QFilter("cur", "=", currency.getPkValue())}, "effdate desc");
        for (DynamicObject rate : rates) {
            // An effective date equal to the chosen date still counts, since only later dates are
            // skipped.
            if (!rate.getDate("effdate").after(date)) {
                BigDecimal excVal = rate.getBigDecimal("excval");
                model.setValue("exchangerate", INDIRECT.equals(model.getValue("convertmode"))
                        ? BigDecimal.ONE.divide(excVal, RATE_SCALE, RoundingMode.HALF_UP) : excVal);
                // When no rate qualifies the loop ends without setting anything, so the previous
                // rate stays.
                return;
            }
        }
    }

    /**
     * 原币金额：本位币金额除以汇率（间接汇率时乘以汇率），按原币金额精度
     */
    public static void updateOriCurrency(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity();
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        DynamicObject oriCurrency = bill.getDynamicObject("oricurrency");
        // A zero rate or no original currency leaves the original amounts untouched, which also
        // keeps the direct-mode division away from zero.
        if (rate.signum() == 0 || oriCurrency == null) {
            return;
        }
        int precision = oriCurrency.getInt("amtprecision");
        boolean indirect = INDIRECT.equals(bill.getString("convertmode"));
        // Example, direct mode at rate 8: a balance of 650.00 gives 81.25, and a row with 250.00
        // and 350.00 gives 31.25 and 43.75.
        model.setValue("oribudgetbalance", toOriginal(bill.getBigDecimal("budgetbalance"), rate, indirect, precision));
        DynamicObjectCollection budgetEntries = model.getEntryEntity("budgetentry");
        for (DynamicObject entry : budgetEntries) {
            // Rows are written on the entities themselves, so the cache update and view refresh
            // below are what make the grid show them.
            entry.set("oriamount", toOriginal(entry.getBigDecimal("amount"), rate, indirect, precision));
            entry.set("oriusedamt", toOriginal(entry.getBigDecimal("usedamt"), rate, indirect, precision));
        }
        model.updateEntryCache(budgetEntries);
        view.updateView("budgetentry");
    }

    private static BigDecimal toOriginal(BigDecimal amount, BigDecimal rate, boolean indirect, int precision) {
        // Indirect mode multiplies and direct mode divides. Either way the result is rounded half
        // up to the original currency's precision, e.g. 250 ÷ 7 = 35.71.
        return indirect ? amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP) : amount.divide(rate, precision, RoundingMode.HALF_UP);
    }
}
