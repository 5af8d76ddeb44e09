/*
 * Checks the exchange rate as currencies, date and conversion mode change, and the
 * original-currency amounts after a financial close.
 */
package kd.pmgt.pmsc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormHost;

class MultiCurrencyTest extends FormTest {
    private String rate() {
        return FormHost.describe(model().getValue("exchangerate"));
    }

    @Test
    void theRateFollowsTheCurrenciesDateAndMode() {
        open("currency", null, false);
        assertEquals(Boolean.TRUE, model().getValue("multicurrency"));
        set("exratetable", "@bd_exratetable:1");
        set("project", "@pmas_project:1");
        assertEquals("USD", number("oricurrency"));
        // Project 1 brings USD as the original currency, and the rate is the latest one effective
        // today.
        assertEquals("8.00", rate());
        set("exchangedate", "2026-03-01");
        assertEquals("7.00", rate());
        set("convertmode", "1");
        // Indirect mode inverts the rate at ten places: 1 / 7 = 0.1428571429.
        assertEquals("0.1428571429", rate());
        set("oricurrency", "@bd_currency:3");
        assertEquals("0.1428571429", rate());
        set("oricurrency", "@bd_currency:1");
        // An original currency equal to the bill currency gives exactly 1.
        assertEquals("1", rate());
    }

    @Test
    void originalAmountsFollowTheRate() {
        open("budget", null, false);
        set("exratetable", "@bd_exratetable:1");
        set("project", "@pmas_project:1");
        set("newstatus", "@bd_projectstatus:1008");
        DynamicObject row = model().getEntryRowEntity("budgetentry", 3);
        // Rate 8: 650.00 / 8 = 81.25. Row index 3 holds 250.00 and 350.00, giving 31.25 and 43.75.
        assertEquals("81.25 31.25 43.75", FormHost.describe(model().getValue("oribudgetbalance")) + " "
                + row.getBigDecimal("oriamount") + " " + row.getBigDecimal("oriusedamt"));
        set("exchangedate", "2026-03-01");
        // Rate 7: 92.857 rounds to 92.86 and 35.714 to 35.71. The same row object shows the new
        // values, so they are written in place.
        assertEquals("92.86 35.71 50.00", FormHost.describe(model().getValue("oribudgetbalance")) + " "
                + row.getBigDecimal("oriamount") + " " + row.getBigDecimal("oriusedamt"));
    }
}
