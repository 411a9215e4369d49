/*
 * Checks the performance trend reports through service calls. Commissions and orders are stored
 * around the window edges set up in ReportTest. The trend helper then posts one path with a date
 * type and asserts success, the row count and the total sales, and each test checks its own sums.
 * The getData path is fed from team commissions, and the V2 path from the paid order lines of the
 * team and its child team, grouped by month. A Custom window needs begin and end dates, and every
 * path needs a team, or the call answers FAILED.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import org.junit.Test;

public class PerformanceTrendTest extends ReportTest {
    /**
     * Two versions of the trend report: PATH is fed from commissions, V2 from orders.
     */
    private static final String PATH = "/report/performanceTrend/getData", V2 = "/report/performanceTrend/getDataV2";

    @Test
    public void sumsTheTeamsCommissionsOfEachWindow() throws Exception {
        // DAYS[i] gets 2^i (1, 2, 4 … 64), so a window's total tells exactly which edge days it
        // took in.
        for (int i = 0; i < DAYS.length; i++) {
            commission("personal", user, product, DAYS[i], 1 << i, "1", "");
        }
        // The child team's commission of 128 today is larger than all seven day amounts added
        // together and falls in every window, so each expected total adds 128.
        commission("team", child, product, TODAY, 128, "1", "");

        String[] date_types = {"NearTwoMonth", "NearSixMonth", "NearTwoYear", "Custom"};
        // NearTwoMonth has 8 weekly rows because it starts on the Monday seven weeks back. Custom
        // spans 7 months, starting on the last day of the month before the six-month start.
        int[] rows = {8, 6, 24, 7};
        // Custom: from the month before the six months to today, the day before the six months among them
        double[] sums = {IN_TWO_MONTHS, IN_SIX_MONTHS, IN_TWO_YEARS, IN_SIX_MONTHS + 16};
        for (int i = 0; i < date_types.length; i++) {
            // Only Custom (i == 3) gets a begin date, the day before SIX_MONTHS, so 16 joins the
            // 15 of six months: 31 + 128 = 159.
            JSONObject trend = trend(PATH, date_types[i], i == 3 ? SIX_MONTHS.minusDays(1) : null, rows[i], sums[i] + 128);
            // Income is 0.9 of sales because ReportTest stores each commission amount as a tenth
            // of its sales. For NearTwoMonth, (3 + 128) × 0.9 = 117.9.
            assertEquals(date_types[i], (sums[i] + 128) * 0.9, trend.getDoubleValue("sum_income_amount"), 0.001);
            assertEquals(date_types[i], (sums[i] + 128) * 0.1, trend.getDoubleValue("sum_commission_amount"), 0.001);
        }
    }

    @Test
    public void countsTheSalesUntilTheMemberCommissionIsSettledThenWhatTheParentGives() throws Exception {
        // There are three sales of 100 today: one with no member commission id, one settled
        // (status 3) that receives from the parent, and one not settled that does not.
        commission("personal", user, product, TODAY, 100, "1", "");
        commission("personal", user, product, TODAY, 100, "3", ", team_member_commission_id: 'c1', is_recive_parent_amount: 'Y', parent_recive_amount: 50, parent_amount: 70, adjust_amount: 2");
        // The sales total stays 300, while the expected income takes 90, 38 and 60 from the three
        // rows.
        commission("personal", user, product, TODAY, 100, "1", ", team_member_commission_id: 'c2', is_recive_parent_amount: 'N', parent_recive_amount: 50, parent_amount: 70");
        // 100 - 10, 50 - (10 + 2), 70 - 10
        assertEquals(188, trend(PATH, "NearTwoMonth", null, 8, 300).getDoubleValue("sum_income_amount"), 0.001);
    }

    @Test
    public void sumsThePaidOrderLinesOfTheTeamAndItsChildrenByMonth() throws Exception {
        LocalDate month = TODAY.withDayOfMonth(1);
        // Only the child team's line counts: 200 for 2 pieces in one paid order. The line of an
        // unknown team is left out.
        order(TODAY, "1", "{team_id: '" + child + "', product_amount: 200, product_num: 2}", "{team_id: '" + newId() + "', product_amount: 999, product_num: 9}");
        // Pay status 0 keeps these 5000 out of every total.
        order(TODAY, "0", "{team_id: '" + team + "', product_amount: 5000, product_num: 1}");
        // Last month (100) and the same month a year back (50) are the bases of the two rates.
        // Only the first lies in the six-month window, so its total is 200 + 100 = 300.
        order(month.minusMonths(1), "1", "{team_id: '" + team + "', product_amount: 100, product_num: 1}");
        order(month.minusMonths(12), "1", "{team_id: '" + team + "', product_amount: 50, product_num: 1}");

        JSONObject six = trend(V2, "NearSixMonth", null, 6, 300);
        // Index 5 is the last of six rows, the current month, labelled yyyy-MM.
        JSONObject current = six.getJSONArray("list").getJSONObject(5);
        assertEquals(month.toString().substring(0, 7), current.getString("date"));
        assertEquals(200, current.getDoubleValue("sales_amount"), 0.001);
        assertEquals(2, current.getIntValue("sales_count"));
        assertEquals(1, current.getIntValue("order_count"));
        // Against last month the rate is (200 - 100) / 100 = 100%, and against a year back (200 -
        // 50) / 50 = 300%. Both come as strings with two decimals.
        assertEquals("100.00", current.getString("last_time_rate"));
        assertEquals("300.00", current.getString("last_year_rate"));
        // Two months hold 300 again. Two years, and the thirteen months of the custom range
        // starting a year back, also take in the 50, giving 350.
        trend(V2, "NearTwoMonth", null, 2, 300);
        trend(V2, "NearTwoYear", null, 24, 350);
        trend(V2, "custom", month.minusMonths(12), 13, 350);
    }

    @Test
    public void aTrendWhoseMonthsCannotBeComputedAnswersFailed() throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user);
        data.put("team_id", team);
        // Custom without begin_date and end_date leaves no months to compute, and both paths
        // answer with the same FAILED message.
        data.put("date_type", "Custom");
        for (String path : new String[]{PATH, V2}) {
            JSONObject response = call(path, data);
            assertEquals(path, "FAILED:获取数据失败", response.getString("status") + ":" + response.getString("msg"));
        }
    }

    @Test
    public void everyReportAsksForTheTeam() throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user);
        data.put("date_type", "NearSixMonth");
        data.put("display_type", "TeamMember");
        // With no team_id, each of the five report paths refuses, whatever the date and display
        // types.
        for (String path : new String[]{PATH, V2, "/report/bankroll/performanceTrend/getData",
                "/report/settlementAnalysis/getData", "/report/notSettlementRank/getData"}) {
            JSONObject response = call(path, data);
            assertEquals(path, "FAILED", response.getString("status"));
            assertEquals(path, "请选择要查询的团队", response.getString("msg"));
        }
    }

    /**
     * Posts one request as the team leader and asserts status, list size and sum_sales_amount
     * before returning the data object. A null begin_date sends no dates; otherwise the range ends
     * today.
     */
    private JSONObject trend(String path, String date_type, LocalDate begin_date, int rows, double sales_amount) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user);
        data.put("team_id", team);
        data.put("date_type", date_type);
        if (begin_date != null) {
            data.put("begin_date", begin_date.toString());
            data.put("end_date", TODAY.toString());
        }
        JSONObject response = call(path, data);
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        JSONObject trend = response.getJSONObject("data");
        assertEquals(date_type, rows, trend.getJSONArray("list").size());
        assertEquals(date_type, sales_amount, trend.getDoubleValue("sum_sales_amount"), 0.001);
        return trend;
    }

    /**
     * Stores one active online order created at noon of the given day. Its fresh id serves as
     * document id, order_id and order number, and each line is a product entry with team_id,
     * product_amount and product_num.
     */
    private void order(LocalDate day, String pay_status, String... lines) {
        String id = newId();
        insert("def_order", "{_id: {$oid: '" + id + "'}, order_id: '" + id + "', order_no: 'NO" + id + "', is_active: 'Y', pay_status: '" + pay_status
                + "', trade_type: 'online', created_date: '" + at(day) + "', productList: [" + String.join(", ", lines) + "]}");
    }
}
