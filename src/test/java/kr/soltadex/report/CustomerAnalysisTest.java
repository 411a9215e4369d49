/*
 * Seeds teams, users and orders in the test database and checks the team and person customer
 * reports: how many distinct VIPs each direct child team or member served in the last 30 and 90
 * days and overall, each one's share of those VIPs, and its average paid order amount. teams()
 * builds the tree that both order fixtures start from; teamOrders() or memberOrders() add the
 * orders, and report() calls an endpoint as Kim and hands back its data after checking for
 * SUCCESS.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.soltadex.ServiceTest;
import kr.soltadex.common.util.TimeUtils;

import org.junit.Test;

public class CustomerAnalysisTest extends ServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test draws its own ids and its rows do not
     * meet those of another test.
     */
    private final String team = newId(), child = newId(), empty_child = newId(), grandchild = newId();
    private final String kim = newId(), lee = newId(), park = newId();
    private final String a = newId(), b = newId(), c = newId(), d = newId(), e = newId();

    /** The team (Kim, Lee and Park) with two direct children, one of them with a child of its own. */
    private void teams() {
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Seoul', members: ['" + kim + "', '" + lee + "', '" + park + "']}",
                "{_id: {$oid: '" + child + "'}, name: 'Busan', members: []}",
                "{_id: {$oid: '" + empty_child + "'}, name: 'Daegu', members: []}",
                "{_id: {$oid: '" + grandchild + "'}, name: 'Jeju', members: []}");
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}",
                "{from_team_id: '" + empty_child + "', to_team_id: '" + team + "', is_active: 'Y'}",
                "{from_team_id: '" + grandchild + "', to_team_id: '" + child + "', is_active: 'Y'}");
        insert("def_user", "{_id: {$oid: '" + kim + "'}, user_name: 'Kim'}", "{_id: {$oid: '" + lee + "'}, user_name: 'Lee'}",
                "{_id: {$oid: '" + park + "'}, user_name: 'Park'}");
    }

    @Test
    public void teamActiveCountsTheVipsOfEachDirectChildPerWindowSortedByType() throws Exception {
        teamOrders();
        // 30_desc sorts by vip_30 descending: Busan 2 (d and e), Seoul 1 (a counted once though it
        // ordered twice), Daegu 0.
        JSONArray desc = report("/report/team/active", team, "30_desc").getJSONArray("active");
        assertEquals(Arrays.asList(child, team, empty_child), column(desc, "team_id"));
        assertEquals(Arrays.asList("Busan", "Seoul", "Daegu"), column(desc, "team_name"));
        // Jeju's order for a is left out of Busan's count and Seoul's unpaid order for e out of
        // Seoul's, so only paid orders on a child's own lines count.
        assertEquals(Arrays.asList(2, 1, 0), column(desc, "vip_30"));
        // Seoul gains b, 60 days old, within 90 days, and c, 200 days old, only in vip_all.
        assertEquals(Arrays.asList(2, 2, 0), column(desc, "vip_90"));
        assertEquals(Arrays.asList(2, 3, 0), column(desc, "vip_all"));
        // all_asc sorts by vip_all ascending: Daegu 0, Busan 2, Seoul 3.
        assertEquals(Arrays.asList(empty_child, child, team), column(report("/report/team/active", team, "all_asc").getJSONArray("active"), "team_id"));
    }

    @Test
    public void teamRateGivesEachDirectChildsShareOfAllVipsAndItsAverageAmount() throws Exception {
        teamOrders();
        JSONObject rate = report("/report/team/rate", team, null);
        JSONArray by_vips = rate.getJSONArray("rate");
        assertEquals(Arrays.asList(team, child, empty_child), column(by_vips, "team_id"));
        assertEquals(Arrays.asList(3, 2, 0), column(by_vips, "vip_count"));
        // Shares are of all 5 VIPs across the children: 3 of 5 is 60.00%, written with two
        // decimals and a percent sign.
        assertEquals(Arrays.asList("60.00%", "40.00%", "0.00%"), column(by_vips, "rate"));
        JSONArray by_avg = rate.getJSONArray("avg");
        assertEquals(Arrays.asList(child, team, empty_child), column(by_avg, "team_id"));
        // The average is paid amount over orders, not over VIPs: Busan (400 + 200 + 600) / 3 =
        // 400, Seoul (100 + 100 + 200 + 300) / 4 = 175, and the list is sorted by it descending.
        assertEquals(Arrays.asList(400.0, 175.0, 0.0), doubles(by_avg, "avg_amount"));
    }

    @Test
    public void personActiveCountsTheVipsOfEachMemberOnTheTeamsLinesSortedByType() throws Exception {
        memberOrders();
        JSONArray desc = report("/report/person/active", team, "30_desc").getJSONArray("active");
        // Lee served c and d in the last 30 days, Kim only a; Park's paid order sits on Busan's
        // line and his Seoul order is unpaid, so he has none.
        assertEquals(Arrays.asList(lee, kim, park), column(desc, "user_id"));
        assertEquals(Arrays.asList("Lee", "Kim", "Park"), column(desc, "user_name"));
        assertEquals(Arrays.asList(2, 1, 0), column(desc, "vip_30"));
        assertEquals(Arrays.asList(2, 2, 0), column(desc, "vip_90"));
        // e, 200 days old, lifts Lee to 3 overall; b, 60 days old, lifts Kim to 2 within 90 days.
        assertEquals(Arrays.asList(3, 2, 0), column(desc, "vip_all"));
        assertEquals(Arrays.asList(park, kim, lee), column(report("/report/person/active", team, "all_asc").getJSONArray("active"), "user_id"));
    }

    @Test
    public void personRateGivesEachMembersShareOfTheTeamsVipsAndAverageAmount() throws Exception {
        memberOrders();
        JSONObject rate = report("/report/person/rate", team, null);
        JSONArray by_vips = rate.getJSONArray("rate");
        assertEquals(Arrays.asList(lee, kim, park), column(by_vips, "user_id"));
        assertEquals(Arrays.asList(3, 2, 0), column(by_vips, "vip_count"));
        assertEquals(Arrays.asList("60.00%", "40.00%", "0.00%"), column(by_vips, "rate"));
        JSONArray by_avg = rate.getJSONArray("avg");
        assertEquals(Arrays.asList(kim, lee, park), column(by_avg, "user_id"));
        // Kim (500 + 100) / 2 = 300, Lee (10 + 20 + 30) / 3 = 20; Park has no counted order and
        // averages 0.
        assertEquals(Arrays.asList(300.0, 20.0, 0.0), doubles(by_avg, "avg_amount"));
    }

    @Test
    public void aTeamIdOfNoTeamGivesNoTeamRowsAndFailsThePersonReports() throws Exception {
        String nowhere = newId();
        assertEquals(0, report("/report/team/active", nowhere, "30_desc").getJSONArray("active").size());
        assertEquals(0, report("/report/team/rate", nowhere, null).getJSONArray("rate").size());
        // The team reports answer an unknown team with empty lists, while the person reports
        // answer FAILED with a message quoting the team_id sent.
        for (String path : new String[]{"/report/person/active", "/report/person/rate"}) {
            JSONObject response = call(path, new JSONObject().fluentPut("team_id", nowhere).fluentPut("type", "30_desc"));
            assertEquals(path, "FAILED", response.getString("status"));
            assertEquals(path, "not find team form rest:{\"team_id\":\"" + nowhere + "\"}", response.getString("msg"));
        }
    }

    /** Seoul: vips a (twice), b 60 and c 200 days ago; Busan: d (twice) and e; Jeju (a grandchild): a; unpaid orders count nowhere. */
    private void teamOrders() {
        teams();
        order(team, kim, a, 0, 100, "1");
        order(team, kim, a, 1, 100, "1");
        order(team, kim, b, 60, 200, "1");
        order(team, kim, c, 200, 300, "1");
        order(team, kim, e, 0, 999, "0");
        order(child, kim, d, 0, 400, "1");
        order(child, kim, d, 50, 200, "1");
        order(child, kim, e, 0, 600, "1");
        order(grandchild, kim, a, 0, 100, "1");
    }

    /** Kim: vips a and b (60 days ago); Lee: c, d and e (200 days ago); Park nothing; lines of another team and unpaid orders count nowhere. */
    private void memberOrders() {
        teams();
        order(team, kim, a, 0, 500, "1");
        order(team, kim, b, 60, 100, "1");
        order(team, lee, c, 0, 10, "1");
        order(team, lee, d, 0, 20, "1");
        order(team, lee, e, 200, 30, "1");
        order(child, park, a, 0, 100, "1");
        order(team, park, b, 0, 100, "0");
    }

    private static void order(String team_id, String user_id, String vip_id, int days_ago, double amount, String pay_status) {
        // order_time is worked out from the current time through TimeUtils, so the fixtures'
        // windows move with the day the test runs.
        String order_time = TimeUtils.getTimeBefore(days_ago, TimeUtils.getCurrentTimeInString(), TimeUtils.DATETIME_FORMAT_DATE);
        // The order's team sits only on its single product line, the member in user_id and the VIP
        // in order_vip.vip_id.
        insert("def_order", "{pay_status: '" + pay_status + "', user_id: '" + user_id + "', order_time: '" + order_time + "', order_amount_pay: " + amount
                + ", order_vip: {vip_id: '" + vip_id + "'}, productList: [{team_id: '" + team_id + "', product_num: '1'}]}");
    }

    private JSONObject report(String path, String team_id, String type) throws Exception {
        // Every report is asked as Kim; the rate reports pass a null type.
        JSONObject response = call(path, new JSONObject().fluentPut("user_id", kim).fluentPut("team_id", team_id).fluentPut("type", type));
        // The whole response serves as the failure message, so a FAILED answer shows its msg.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }

    /**
     * Values come back as fastjson parsed them, so counts compare with Integers and names with
     * Strings.
     */
    private static List<Object> column(JSONArray rows, String field) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.getJSONObject(i).get(field));
        }
        return list;
    }

    /**
     * getDoubleValue turns 400 and 400.0 alike into 400.0, so averages compare whatever numeric
     * type the report wrote.
     */
    private static List<Double> doubles(JSONArray rows, String field) {
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.getJSONObject(i).getDoubleValue(field));
        }
        return list;
    }
}
