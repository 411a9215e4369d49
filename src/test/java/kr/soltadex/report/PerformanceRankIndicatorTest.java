/*
 * Checks the performance rank and indicator analysis reports against the sales that team() writes
 * before each test. rank() turns a date type into begin and end dates, indicator() sends only the
 * rolling date type, and data() insists on SUCCESS; rows(), sorted() and summaries() flatten each
 * answer into a "field:field,..." string so a whole ranking compares in one assertion. The
 * expected strings are sums of those sales by window; further tests cover paging, date limits,
 * inactive teams and members, offline orders and totals after a failed request.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.soltadex.ServiceTest;
import kr.soltadex.common.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.util.NestedServletException;

/**
 * Team P (leader Kim) with members Kim and Lee and the child team C (leader Park), products Apple,
 * Pear and Plum; each sale is both a commission and a paid order, dated today, 20 and 60 days ago
 * and in the week of 2001-01-03.
 */
public class PerformanceRankIndicatorTest extends ServiceTest {
    /**
     * Far enough back that no 30- or 90-day window reaches it; Week begins on it and Month on
     * 2001-01-15, and both hold the two sales dated on it.
     */
    static final String PAST = "2001-01-03";
    String team, child, kim, lee, park, apple, pear, plum;
    /**
     * today is a bare date for begin and end dates; ago20 is a date-time for created_date and
     * order_datetime.
     */
    String today = LocalDate.now().toString(), ago20 = LocalDate.now().minusDays(20) + " 10:00:00";

    @Before
    public void team() {
        // Ids are drawn in @Before so every test starts from fresh rows.
        team = newId(); child = newId(); kim = newId(); lee = newId(); park = newId(); apple = newId(); pear = newId(); plum = newId();
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Team P', leader: '" + kim + "'}",
                "{_id: {$oid: '" + child + "'}, name: 'Team C', leader: '" + park + "'}");
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}");
        insert("def_team_member", "{team_id: '" + team + "', user_id: '" + kim + "', name: 'Kim', is_active: 'Y'}",
                "{team_id: '" + team + "', user_id: '" + lee + "', name: 'Lee', is_active: 'Y'}");
        for (String[] user : new String[][]{{kim, "Kim"}, {lee, "Lee"}, {park, "Park"}}) {
            insert("def_user", "{_id: {$oid: '" + user[0] + "'}, user_name: '" + user[1] + "'}");
        }
        // All three products are listed for the team, so a product with no sale in a window still
        // ranks with zeros.
        for (String[] product : new String[][]{{apple, "Apple"}, {pear, "Pear"}, {plum, "Plum"}}) {
            insert("def_product", "{_id: {$oid: '" + product[0] + "'}, product_name: '" + product[1] + "'}");
            insert("def_team_product", "{team_id: '" + team + "', product_id: '" + product[0] + "', product_name: '" + product[1] + "'}");
        }
        String now = TimeUtils.getCurrentTimeInString();
        sale(team, kim, now, apple, "Apple", 2, 100.0);
        sale(team, lee, now, pear, "Pear", 1, 30.0);
        sale(child, park, now, apple, "Apple", 3, 300.0);
        sale(team, lee, ago20, pear, "Pear", 6, 200.0);
        sale(child, park, ago20, apple, "Apple", 1, 20.0);
        sale(team, kim, LocalDate.now().minusDays(60) + " 10:00:00", apple, "Apple", 1, 40.0);
        sale(team, kim, PAST + " 10:00:00", plum, "Plum", 1, 10.0);
        // Totals by window: today Kim 100, Lee 30, Team C 300; within 30 days Lee adds 200 and
        // Team C 20; Kim's 40 falls only in 90 days; the 2001 week holds Kim's Plum 10 and Team
        // C's Pear 50.
        sale(child, park, PAST + " 10:00:00", pear, "Pear", 2, 50.0);
    }

    @Test
    public void performanceRankAnswersEachDisplayAndDateType() throws Exception {
        assertRanks(teamChildAndMemberRanks());
        // Products rank by sales_count, not amount: in Custom, Pear's 7 (1 + 6) outranks Apple's 6
        // (2 + 3 + 1) though Apple's 420 exceeds Pear's 230; child team sales count toward product
        // rows.
        assertRanks(new String[][]{
                {"Product", "Day", "Apple:5:400.0,Pear:1:30.0,Plum:0:0"}, {"Product", "Week", "Pear:2:50.0,Plum:1:10.0,Apple:0:0"},
                {"Product", "Month", "Pear:2:50.0,Plum:1:10.0,Apple:0:0"}, {"Product", "Custom", "Pear:7:230.0,Apple:6:420.0,Plum:0:0"}});
    }

    /** The TeamChild and TeamMember ranks of the data set for each date type: display type, date type, rows. */
    private String[][] teamChildAndMemberRanks() {
        // The child row carries its leader Park; Day 300, the 2001 week and month 50, and 30 days
        // 300 + 20 = 320.
        String child_row = "Team C:" + child + ":Park:";
        // Members sort by amount: Lee 30 + 200 = 230 above Kim 100, whose 40 is 60 days old and
        // outside the Custom window.
        return new String[][]{
                {"TeamChild", "Day", child_row + "300.0"}, {"TeamChild", "Week", child_row + "50.0"},
                {"TeamChild", "Month", child_row + "50.0"}, {"TeamChild", "Custom", child_row + "320.0"},
                {"TeamMember", "Day", "Kim:100.0,Lee:30.0"}, {"TeamMember", "Week", "Kim:10.0,Lee:0"},
                {"TeamMember", "Month", "Kim:10.0,Lee:0"}, {"TeamMember", "Custom", "Lee:230.0,Kim:100.0"}};
    }

    private void assertRanks(String[][] cases) throws Exception {
        for (String[] c : cases) {
            // The display and date type label each failure.
            JSONObject data = rank("/report/performanceRank/getData", c[0], c[1]);
            assertEquals(c[0] + c[1], c[2], rows(data.getJSONArray("list"), fields(c[0])));
        }
    }

    @Test
    public void performanceRankV2AnswersEachDisplayTypeWithTotals() throws Exception {
        JSONObject data = rank("/report/performanceRank/getDataV2", "TeamChild", "Custom");
        assertEquals("Team C:" + child + ":Park:320.0", rows(data.getJSONArray("list"), "team_name", "team_id", "user_name", "sales_amount"));
        data = rank("/report/performanceRank/getDataV2", "TeamChild", "Month");
        assertEquals("Team C:" + child + ":Park:50.0", rows(data.getJSONArray("list"), "team_name", "team_id", "user_name", "sales_amount"));
        data = rank("/report/performanceRank/getDataV2", "TeamMember", "Day");
        // V2 gives member amounts with two decimals plus order and product counts: Kim 1 order of
        // 2 Apples, Lee 1 Pear.
        assertEquals("Kim:100.00:1:2,Lee:30.00:1:1", rows(data.getJSONArray("list"), "user_name", "sales_amount", "orders_amount", "products_amount"));
        // Team totals are 2 orders, 2 + 1 = 3 products and 100 + 30 = 130.0 for Kim and Lee today;
        // Park's child sale is not in them.
        assertEquals("2:3:130.0", data.getString("orders_team_account") + ":" + data.getString("products_team_account") + ":" + data.getString("sales_team_account"));
        data = rank("/report/performanceRank/getDataV2", "Product", "Week");
        // Unlike getData, V2 writes the empty Apple amount as 0.0.
        assertEquals("Pear:2:50.0,Plum:1:10.0,Apple:0:0.0", rows(data.getJSONArray("list"), "product_name", "sales_count", "sales_amount"));
    }

    @Test
    public void aFailedTeamMemberRequestLeavesNoTotalsForTheNext() throws Exception {
        String other = newId(), user = newId();
        insert("def_team_member", "{team_id: '" + other + "', user_id: '" + user + "', is_active: 'Y'}");
        insert("def_user", "{_id: {$oid: '" + user + "'}, user_name: 'Choi'}");
        // a count stored as a double, as the mongo shell writes numbers, fails the request on the way
        insert("def_order", "{user_id: '" + user + "', is_active: 'Y', pay_status: '1', created_date: '" + today
                + " 09:00:00', productList: [{product_id: '" + apple + "', team_id: '" + other + "', product_num: 2.0, product_amount: 999.0}]}");
        JSONObject request = new JSONObject();
        request.fluentPut("user_id", user).fluentPut("team_id", other).fluentPut("date_type", "Day").fluentPut("display_type", "TeamMember")
                .fluentPut("begin_date", today).put("end_date", today);
        // The failing request covers a team and member of their own, so none of team P's sales are
        // in it.
        assertEquals("FAILED", call("/report/performanceRank/getDataV2", request).getString("status"));
        JSONObject data = rank("/report/performanceRank/getDataV2", "TeamMember", "Day");
        // The same totals as in the plain V2 test show that nothing summed for the failed request
        // carried into this one.
        assertEquals("2:3:130.0", data.getString("orders_team_account") + ":" + data.getString("products_team_account") + ":" + data.getString("sales_team_account"));
    }

    @Test
    public void pastProductWeekAndMonthKeepTheNamesWhenServedFromTheCache() throws Exception {
        for (String date_type : new String[]{"Week", "Month"}) {
            // Each past week and month is asked twice, so the second answer comes after the first
            // has been worked out; both must still name the products.
            for (int i = 0; i < 2; i++) {
                JSONObject data = rank("/report/performanceRank/getData", "Product", date_type);
                assertEquals(date_type + i, "Pear:2:50.0,Plum:1:10.0,Apple:0:0", rows(data.getJSONArray("list"), "product_name", "sales_count", "sales_amount"));
            }
        }
    }

    @Test
    public void refusesABeginDateAfterTodayAndACustomSpanOverAYear() throws Exception {
        JSONObject request = new JSONObject();
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", "Day").fluentPut("display_type", "Product")
                .fluentPut("begin_date", LocalDate.now().plusDays(1).toString()).put("end_date", LocalDate.now().plusDays(1).toString());
        // A begin date of tomorrow is refused by both endpoints with an exception, which the
        // servlet layer wraps in NestedServletException with the message on its cause.
        for (String path : new String[]{"/report/performanceRank/getData", "/report/performanceRank/getDataV2"}) {
            try {
                call(path, request);
                fail(path);
            } catch (NestedServletException e) {
                assertEquals("开始时间不能大于当前时间", e.getCause().getMessage());
            }
        }
        // A Custom span from 2001 to today is refused as a FAILED answer rather than an exception.
        request.fluentPut("date_type", "Custom").fluentPut("begin_date", PAST).put("end_date", today);
        JSONObject response = call("/report/performanceRank/getData", request);
        assertEquals("FAILED:两个时间不能超过一年", response.getString("status") + ":" + response.getString("msg"));
    }

    @Test
    public void performanceRankLeavesOutInactiveChildTeamsAndMembers() throws Exception {
        String choi = newId(), gone = newId();
        insert("def_user", "{_id: {$oid: '" + choi + "'}, user_name: 'Choi'}");
        insert("def_team_member", "{team_id: '" + team + "', user_id: '" + choi + "', name: 'Choi', is_active: 'N'}");
        // Choi is an inactive member of team P and leads Team G, an inactive child; his sales of
        // 900 today and in the 2001 week would change every row if counted.
        insert("def_team", "{_id: {$oid: '" + gone + "'}, name: 'Team G', leader: '" + choi + "'}");
        insert("def_team_child", "{from_team_id: '" + gone + "', to_team_id: '" + team + "', is_active: 'N'}");
        for (String datetime : new String[]{TimeUtils.getCurrentTimeInString(), PAST + " 11:00:00"}) {
            sale(team, choi, datetime, apple, "Apple", 1, 900.0);
            sale(gone, choi, datetime, apple, "Apple", 1, 900.0);
        }
        // The ranks must equal those without Choi and Team G.
        assertRanks(teamChildAndMemberRanks());
    }

    @Test
    public void customTeamMemberRankAnswersTheAskedPage() throws Exception {
        JSONObject request = new JSONObject();
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", "Custom").fluentPut("display_type", "TeamMember")
                .fluentPut("begin_date", LocalDate.now().minusDays(30).toString()).fluentPut("end_date", today).fluentPut("page_size", 1).put("page_num", 1);
        // page_num counts from zero: with one row per page, page 1 holds Kim, second after Lee's
        // 230, and rank still gives his place in the whole list.
        JSONObject data = data(call("/report/performanceRank/getData", request));
        assertEquals("Kim:100.0:2", rows(data.getJSONArray("list"), "user_name", "sales_amount", "rank"));
    }

    @Test
    public void refusesASpanOverAYearForADayRank() throws Exception {
        JSONObject request = new JSONObject();
        // A Day rank whose end date lies far from its begin date is refused like a long Custom
        // span.
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", "Day").fluentPut("display_type", "TeamMember")
                .fluentPut("begin_date", PAST).put("end_date", today);
        JSONObject response = call("/report/performanceRank/getData", request);
        assertEquals("FAILED:两个时间不能超过一年", response.getString("status") + ":" + response.getString("msg"));
    }

    @Test
    public void indicatorAnalysisAnswersEachDisplayAndDateType() throws Exception {
        String c = "Team C:" + child + ":";
        // OrderPrice divides amount by orders and ProductPrice by products, to two decimals, e.g.
        // Lee's 230 / 7 = 32.86 over 30 days; JointRate is products per order, Lee 7 / 2 = 3.5,
        // and Team C's JointRate rows also carry the per-order price, 320 / 2 = 160.
        String[][] cases = {
                {"OrderPrice", "NearSevenDays", "Kim:1:100.0:100.0,Lee:1:30.0:30.0", c + "1:300.0:300.0"},
                {"OrderPrice", "NearThirtyDays", "Kim:1:100.0:100.0,Lee:2:230.0:115.0", c + "2:320.0:160.0"},
                {"OrderPrice", "NearNinetyDays", "Kim:2:140.0:70.0,Lee:2:230.0:115.0", c + "2:320.0:160.0"},
                {"ProductPrice", "NearSevenDays", "Kim:2:100.0:50.0,Lee:1:30.0:30.0", c + "3:300.0:100.0"},
                {"ProductPrice", "NearThirtyDays", "Kim:2:100.0:50.0,Lee:7:230.0:32.86", c + "4:320.0:80.0"},
                {"ProductPrice", "NearNinetyDays", "Kim:3:140.0:46.67,Lee:7:230.0:32.86", c + "4:320.0:80.0"},
                {"JointRate", "NearSevenDays", "Kim:1:2:2.0,Lee:1:1:1.0", c + "1:3:3.0:300.0"},
                {"JointRate", "NearThirtyDays", "Kim:1:2:2.0,Lee:2:7:3.5", c + "2:4:2.0:160.0"},
                {"JointRate", "NearNinetyDays", "Kim:2:3:1.5,Lee:2:7:3.5", c + "2:4:2.0:160.0"}};
        for (String[] row : cases) {
            JSONObject data = indicator("/report/indicatorAnaysis/getData", row[0], row[1]);
            // Each display type has its own columns; JointRate child rows add unit_price.
            String[] fields = "OrderPrice".equals(row[0]) ? new String[]{"order_count", "sales_amount", "unit_price"}
                    : "ProductPrice".equals(row[0]) ? new String[]{"product_count", "sales_amount", "unit_price"}
                    : new String[]{"order_count", "product_count", "joint_rate"};
            String[] team_fields = concat("team_name", concat("team_id", fields));
            if ("JointRate".equals(row[0])) {
                team_fields = new String[]{"team_name", "team_id", "order_count", "product_count", "joint_rate", "unit_price"};
            }
            // These reports leave the row order open, so rows are compared sorted.
            assertEquals(row[0] + row[1], row[2], sorted(data.getJSONArray("team_member_data"), concat("user_name", fields)));
            assertEquals(row[0] + row[1], row[3], sorted(data.getJSONArray("team_child_data"), team_fields));
        }
    }

    @Test
    public void indicatorAnalysisV2AnswersEachDisplayAndDateType() throws Exception {
        // V2 answers every measure whatever the display type, which only picks unit_price: per
        // order for OrderPrice (Team C 300 / 1), per product for ProductPrice (Kim 100 / 2 = 50)
        // and 0.0 for JointRate.
        String[] fields = {"order_count", "product_count", "sales_amount", "unit_price", "joint_rate"};
        String[][] cases = {
                {"OrderPrice", "NearSevenDays", "Kim:1:2:100.0:100.0:2.0,Lee:1:1:30.0:30.0:1.0", "Team C:1:3:300.0:300.0:3.0"},
                {"ProductPrice", "NearThirtyDays", "Kim:1:2:100.0:50.0:2.0,Lee:2:7:230.0:32.86:3.5", "Team C:2:4:320.0:80.0:2.0"},
                {"JointRate", "NearNinetyDays", "Kim:2:3:140.0:0.0:1.5,Lee:2:7:230.0:0.0:3.5", "Team C:2:4:320.0:0.0:2.0"}};
        for (String[] row : cases) {
            JSONObject data = indicator("/report/indicatorAnaysis/getDataV2", row[0], row[1]);
            assertEquals(row[0], row[2], sorted(data.getJSONArray("team_member_data"), concat("user_name", fields)));
            // Child rows here carry team_name as their only identifier.
            assertEquals(row[0], row[3], sorted(data.getJSONArray("team_child_data"), concat("team_name", fields)));
        }
    }

    private void sale(String sale_team, String user, String datetime, String product, String product_name, int count, double amount) {
        String order = newId();
        // A sale in team P is a personal commission of that team; one in another team is a team
        // commission from that team to team P.
        String owner = sale_team.equals(team) ? "team_id: '" + team + "', type: 'personal'" : "team_id: '" + sale_team + "', from_team_id: '" + team + "', type: 'team'";
        // Commission and income are each a tenth of the sale, e.g. 10.0 on a sale of 100.0.
        insert("def_team_member_commission", "{" + owner + ", user_id: '" + user + "', order_id: '" + order + "', order_datetime: '" + datetime
                + "', product_id: '" + product + "', product_count: " + count + ", sales_amount: " + amount + ", amount: " + amount / 10
                + ", income_amount: " + amount / 10 + ", standard_amount: " + amount + ", status: '1'}");
        // The order shares the commission's order id and carries a single product line with the
        // selling team.
        insert("def_order", "{_id: {$oid: '" + order + "'}, order_id: '" + order + "', order_no: 'N" + order + "', user_id: '" + user
                + "', is_active: 'Y', pay_status: '1', created_date: '" + datetime + "', order_num: " + count + ", order_amount_pay: " + amount
                + ", productList: [{product_id: '" + product + "', product_name: '" + product_name + "', team_id: '" + sale_team
                + "', product_num: " + count + ", product_amount: " + amount + "}]}");
    }

    private JSONObject rank(String path, String display_type, String date_type) throws Exception {
        // Day asks for today only, Week for the day PAST, Month for 2001-01-15 and anything else
        // for the last 30 days; only Custom ends on a different day than it begins.
        String begin = "Day".equals(date_type) ? today : "Week".equals(date_type) ? PAST : "Month".equals(date_type) ? "2001-01-15"
                : LocalDate.now().minusDays(30).toString();
        JSONObject request = new JSONObject();
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", date_type).fluentPut("display_type", display_type)
                .fluentPut("begin_date", begin).put("end_date", "Custom".equals(date_type) ? today : begin);
        return data(call(path, request));
    }

    private JSONObject indicator(String path, String display_type, String date_type) throws Exception {
        JSONObject request = new JSONObject();
        // Indicator requests carry no dates; the rolling window comes from date_type alone.
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", date_type).put("display_type", display_type);
        return data(call(path, request));
    }

    private static JSONObject data(JSONObject response) {
        // The whole response serves as the failure message.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }

    private static String[] fields(String display_type) {
        // Any display type other than TeamChild and TeamMember gets the product columns.
        return "TeamChild".equals(display_type) ? new String[]{"team_name", "team_id", "user_name", "sales_amount"}
                : "TeamMember".equals(display_type) ? new String[]{"user_name", "sales_amount"} : new String[]{"product_name", "sales_count", "sales_amount"};
    }

    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /** The rows in their order, each as its fields joined by ":". */
    private static String rows(JSONArray list, String... fields) {
        return String.join(",", summaries(list, fields));
    }

    /** The rows in name order, for reports that leave the order open. */
    private static String sorted(JSONArray list, String... fields) {
        List<String> rows = summaries(list, fields);
        // Sorting the joined strings orders rows by their first field, the name.
        Collections.sort(rows);
        return String.join(",", rows);
    }

    private static List<String> summaries(JSONArray list, String... fields) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                // getString gives a number's text, so an amount stored as 0 reads "0" and one
                // stored as 100.0 reads "100.0"; a missing field joins as null.
                values.add(list.getJSONObject(i).getString(field));
            }
            rows.add(String.join(":", values));
        }
        return rows;
    }

    @Test
    public void jointRateGivesEachMemberItsUnitPrice() throws Exception {
        JSONObject data = indicator("/report/indicatorAnaysis/getData", "JointRate", "NearThirtyDays");
        // With JointRate, member rows still give the per-order price: Kim 100 / 1, Lee 230 / 2 =
        // 115.
        assertEquals("Kim:100.0,Lee:115.0", sorted(data.getJSONArray("team_member_data"), "user_name", "unit_price"));
    }

    @Test
    public void offlineOneLeavesOutTheOfflineOrdersWhoseLogisticsCodeIsNull() throws Exception {
        // The offline order with a null logistics_code must be left out; the one coded SF1 counts.
        String[][] orders = {{"null", "300.0"}, {"'SF1'", "50.0"}};
        for (String[] order : orders) {
            insert("def_order", "{order_no: 'F" + order[1] + "', is_active: 'Y', pay_status: '1', trade_type: 'offline', created_date: '" + today
                    + " 09:00:00', productList: [{team_id: '" + child + "', product_num: 1, product_amount: " + order[1] + "}], logisticsList: [{logistics_code: " + order[0] + "}]}");
        }
        JSONObject request = new JSONObject();
        request.fluentPut("user_id", kim).fluentPut("team_id", team).fluentPut("date_type", "NearSevenDays").fluentPut("display_type", "OrderPrice")
                .put("trade_type", "offline_1");
        JSONObject data = data(call("/report/indicatorAnaysis/getDataV2", request));
        // Only the SF1 order counts, 1 order of 50.0; Park's ordinary sale of 300 today in Team C,
        // which has no trade_type, is left out too.
        assertEquals("Team C:1:50.0", sorted(data.getJSONArray("team_child_data"), "team_name", "order_count", "sales_amount"));
    }
}
