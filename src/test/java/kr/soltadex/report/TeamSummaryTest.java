/*
 * Tests the team summary report endpoint through the service's HTTP call helper. It seeds one
 * two-member team and personal commission records, then checks each member figure returned for
 * every date type. A second test checks that an unrecognised date type is refused. The helper
 * commission writes the records and summary posts the request, requiring SUCCESS before it unwraps
 * the result.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.ServiceTest;
import kr.soltadex.common.util.TimeUtils;

import org.junit.Test;

public class TeamSummaryTest extends ServiceTest {

    @Test
    public void summarizesTheMembersCommissionsForEachDateType() throws Exception {
        String team = newId(), user = newId(), other = newId();
        String now = TimeUtils.getCurrentTimeInString();
        // The team record lists both users as members, so the rank and team totals below compare
        // the user against the other member.
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Team A', leader: '" + user + "', members: ['" + user + "', '" + other + "']}");
        commission(team, user, newId(), now, 3, 100.0);
        commission(team, user, newId(), now, 1, 50.0);
        commission(team, other, newId(), now, 2, 400.0);
        // This 2001 order falls outside the current day, month and year, so only the All figures
        // include it.
        commission(team, user, newId(), "2001-01-01 10:00:00", 2, 1000.0);

        // All: the user has 100+50+1000 = 1150 over 3 orders and ranks first above the other
        // member's 400; the team total is 1150+400 = 1550.
        JSONObject all = summary(team, user, "All");
        assertEquals(1150.0, all.getDoubleValue("sales_amount"), 0.001);
        assertEquals(3, all.getIntValue("order_count"));
        assertEquals(1, all.getIntValue("rank"));
        assertEquals(1550.0, all.getDoubleValue("team_sales_amount"), 0.001);
        for (String date_type : new String[]{"CurrentDay", "CurrentMonth", "CurrentYear"}) {
            // Each current period sees only today's rows: the user has 100+50 = 150 over 2 orders
            // and ranks second behind 400; the team total is 150+400 = 550.
            JSONObject current = summary(team, user, date_type);
            assertEquals(date_type, 150.0, current.getDoubleValue("sales_amount"), 0.001);
            assertEquals(date_type, 2, current.getIntValue("order_count"));
            assertEquals(date_type, 2.0, current.getDoubleValue("joint_rate"), 0.001);
            assertEquals(date_type, 2, current.getIntValue("rank"));
            assertEquals(date_type, 550.0, current.getDoubleValue("team_sales_amount"), 0.001);
        }
    }

    @Test
    public void refusesAnUnknownDateType() throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", newId());
        data.put("team_id", newId());
        data.put("date_type", "LastWeek");
        JSONObject response = call("/report/teamSummary/getData", data);
        assertEquals("FAILED", response.getString("status"));
        // The expected message names the four accepted time types, so it must change if the
        // endpoint's text changes.
        assertEquals("时间类型只能是：累积，当天，当月，当年中的一种", response.getString("msg"));
    }

    private static void commission(String team, String user, String order, String datetime, int product_count, double sales_amount) {
        // Each row is personal with status '1'; amount is a tenth of sales_amount and
        // standard_amount equals it.
        insert("def_team_member_commission", "{team_id: '" + team + "', user_id: '" + user + "', type: 'personal', order_id: '" + order
                + "', order_datetime: '" + datetime + "', product_count: " + product_count + ", sales_amount: " + sales_amount
                + ", amount: " + sales_amount / 10 + ", standard_amount: " + sales_amount + ", status: '1'}");
    }

    private JSONObject summary(String team, String user, String date_type) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user);
        data.put("team_id", team);
        data.put("date_type", date_type);
        JSONObject response = call("/report/teamSummary/getData", data);
        // Passing the whole response as the assertion message shows the failure reason when the
        // status is not SUCCESS.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        // The figures sit two levels down, under data.data of the response.
        return response.getJSONObject("data").getJSONObject("data");
    }
}
