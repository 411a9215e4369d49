/*
 * Checks the bankroll performance trend report against flow records written straight into
 * def_bankroll_flow, one window type at a time, comparing the row count and the sales and income
 * sums. The second test checks that the bankroll trend keeps summing flows after the general
 * performance trend has run over the same month.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import org.junit.Test;

public class BankrollPerformanceTrendTest extends ReportTest {
    private static final String PATH = "/report/bankroll/performanceTrend/getData";

    @Test
    public void sumsTheTradeFlowsOfEachWindow() throws Exception {
        // Day i gets a sale of 1 << i, so each day adds its own bit: a window holding days 0 and 2
        // sums to 1 + 4 = 5, and a total tells which days fell inside.
        for (int i = 0; i < DAYS.length; i++) {
            flow(DAYS[i], "3", "2", 1 << i);
        }
        flow(TODAY, "1", "2", 1000);
        flow(TODAY, "3", "1", 2000);

        trend("NearTwoMonth", 8, IN_TWO_MONTHS);
        trend("NearSixMonth", 6, IN_SIX_MONTHS);
        trend("NearTwoYear", 24, IN_TWO_YEARS);
    }

    @Test
    public void doesNotAnswerWithThePerformanceTrendsCachedMonths() throws Exception {
        LocalDate month = TODAY.withDayOfMonth(1).minusMonths(2);
        commission("personal", user, product, month, 500, "1", "");
        // The flow of 7 lies in the same month as the commission of 500, so the two reports agree
        // only if they read the same source.
        flow(month, "3", "2", 7);
        assertEquals(500, report("/report/performanceTrend/getData", "NearTwoYear", null).getDoubleValue("sum_sales_amount"), 0.001);
        trend("NearTwoYear", 24, 7);
    }

    /**
     * Income is a quarter of the sale, which trend relies on: a sales sum of 8 must come with an
     * income sum of 2.
     */
    private void flow(LocalDate day, String type, String status, double sale_amount) {
        insert("def_bankroll_flow", "{team_id: '" + team + "', user_id: '" + user + "', type: '" + type + "', status: '" + status
                + "', order_datetime: '" + at(day) + "', sale_amount: " + sale_amount + ", income_amount: " + sale_amount / 4 + "}");
    }

    private void trend(String date_type, int rows, double sales_amount) throws Exception {
        JSONObject trend = report(PATH, date_type, null);
        assertEquals(date_type, rows, trend.getJSONArray("list").size());
        assertEquals(date_type, sales_amount, trend.getDoubleValue("sum_sales_amount"), 0.001);
        assertEquals(date_type, sales_amount / 4, trend.getDoubleValue("sum_income_amount"), 0.001);
    }
}
