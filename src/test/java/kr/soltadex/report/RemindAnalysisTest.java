/*
 * Checks the reminder analyses of a team. teams() builds a parent with two direct children, a
 * grandchild and three members, and the reminder helpers store memorandum records as used, past
 * due or due later. analysis() posts a path with a sort type and returns the rows, each counting
 * used, overdue and all active reminders. The team path lists the team itself and its direct
 * children, and the person path lists the team's members, ordered by the type given. A team id
 * that matches no team gives an empty team list but a FAILED person analysis.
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

public class RemindAnalysisTest extends ServiceTest {

    /**
     * Fresh ids for each test instance, so each test works on its own teams and users.
     */
    private final String team = newId(), child = newId(), other_child = newId(), grandchild = newId();
    private final String kim = newId(), lee = newId(), park = newId();

    @Test
    public void teamAnalysisCountsTheRemindersOfEachDirectChildSortedByType() throws Exception {
        teams();
        // Seoul gets two used, one past due, one due later and one inactive reminder. all_count is
        // 4, so the one due later counts only there and the inactive one counts nowhere.
        reminders(team, kim, "0", "0", "1-", "1+");
        reminder(team, kim, "1-", "N");
        reminders(child, kim, "1-", "1-", "1-");
        reminders(other_child, kim, "0");
        // Jeju is a grandchild, so its three used reminders show in no row.
        reminders(grandchild, kim, "0", "0", "0");

        JSONArray used = analysis("/report/team/remind/analysis", team, "used_desc");
        // used_desc orders the counts 2, 1, 0 as Seoul, Daegu, Busan, and the parent team is a row
        // of its own.
        assertEquals(Arrays.asList(team, other_child, child), column(used, "team_id"));
        assertEquals(Arrays.asList("Seoul", "Daegu", "Busan"), column(used, "team_name"));
        assertEquals(Arrays.asList(2, 1, 0), column(used, "used_count"));
        assertEquals(Arrays.asList(1, 0, 3), column(used, "overdue_count"));
        assertEquals(Arrays.asList(4, 1, 3), column(used, "all_count"));
        // overdue_desc gives Busan 3, Seoul 1, Daegu 0; all_asc gives Daegu 1, Busan 3, Seoul 4.
        assertEquals(Arrays.asList(child, team, other_child), column(analysis("/report/team/remind/analysis", team, "overdue_desc"), "team_id"));
        assertEquals(Arrays.asList(other_child, child, team), column(analysis("/report/team/remind/analysis", team, "all_asc"), "team_id"));
    }

    @Test
    public void personAnalysisCountsEachMembersRemindersOfTheTeamSortedByType() throws Exception {
        teams();
        reminders(team, kim, "0", "0", "1-");
        reminder(team, kim, "1-", "N");
        // Kim's reminder in Busan and the inactive one stay out of Kim's counts: 2 used, 1
        // overdue, 3 in all.
        reminders(child, kim, "0");
        reminders(team, lee, "1-", "1-");
        reminders(team, park, "0");

        JSONArray used = analysis("/report/person/remind/analysis", team, "used_desc");
        assertEquals(Arrays.asList(kim, park, lee), column(used, "user_id"));
        assertEquals(Arrays.asList("Kim", "Park", "Lee"), column(used, "user_name"));
        assertEquals(Arrays.asList(2, 1, 0), column(used, "used_count"));
        assertEquals(Arrays.asList(1, 0, 2), column(used, "overdue_count"));
        assertEquals(Arrays.asList(3, 1, 2), column(used, "all_count"));
        // By overdue the order is Lee 2, Kim 1, Park 0; by all ascending it is Park 1, Lee 2, Kim
        // 3.
        assertEquals(Arrays.asList(lee, kim, park), column(analysis("/report/person/remind/analysis", team, "overdue_desc"), "user_id"));
        assertEquals(Arrays.asList(park, lee, kim), column(analysis("/report/person/remind/analysis", team, "all_asc"), "user_id"));
    }

    @Test
    public void aTeamIdOfNoTeamGivesNoTeamRowsAndFailsThePersonAnalysis() throws Exception {
        String nowhere = newId();
        assertEquals(0, analysis("/report/team/remind/analysis", nowhere, "used_desc").size());
        // This request carries no user_id, and the expected message repeats the team filter as
        // JSON.
        JSONObject response = call("/report/person/remind/analysis", new JSONObject().fluentPut("team_id", nowhere).fluentPut("type", "used_desc"));
        assertEquals("FAILED", response.getString("status"));
        assertEquals("not find team form rest:{\"team_id\":\"" + nowhere + "\"}", response.getString("msg"));
    }

    /** Seoul (Kim, Lee and Park) with the direct children Busan and Daegu; Jeju is a child of Busan. */
    private void teams() {
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Seoul', members: ['" + kim + "', '" + lee + "', '" + park + "']}",
                "{_id: {$oid: '" + child + "'}, name: 'Busan', members: []}",
                "{_id: {$oid: '" + other_child + "'}, name: 'Daegu', members: []}",
                "{_id: {$oid: '" + grandchild + "'}, name: 'Jeju', members: []}");
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}",
                "{from_team_id: '" + other_child + "', to_team_id: '" + team + "', is_active: 'Y'}",
                "{from_team_id: '" + grandchild + "', to_team_id: '" + child + "', is_active: 'Y'}");
        insert("def_user", "{_id: {$oid: '" + kim + "'}, user_name: 'Kim'}", "{_id: {$oid: '" + lee + "'}, user_name: 'Lee'}",
                "{_id: {$oid: '" + park + "'}, user_name: 'Park'}");
    }

    /** Active reminders, each "0" (used), "1-" (open, remind time past) or "1+" (open, remind time to come). */
    private static void reminders(String team_id, String user_id, String... kinds) {
        for (String kind : kinds) {
            reminder(team_id, user_id, kind, "Y");
        }
    }

    private static void reminder(String team_id, String user_id, String kind, String is_active) {
        // The remind time is taken from the clock when the reminder is stored: one hour ahead for
        // a trailing "+", one hour back otherwise. The status stored is the kind's first
        // character.
        String remind_time = TimeUtils.getTime(System.currentTimeMillis() + (kind.endsWith("+") ? 1 : -1) * 3600 * 1000L);
        insert("def_memorandum", "{team_id: '" + team_id + "', user_id: '" + user_id + "', is_active: '" + is_active + "', status: '"
                + kind.substring(0, 1) + "', remind_time: '" + remind_time + "'}");
    }

    private JSONArray analysis(String path, String team_id, String type) throws Exception {
        // Always asks as Kim, with the given team and sort type, and returns data.message after
        // asserting SUCCESS.
        JSONObject response = call(path, new JSONObject().fluentPut("user_id", kim).fluentPut("team_id", team_id).fluentPut("type", type));
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data").getJSONArray("message");
    }

    /**
     * Gathers one field of every row in row order, keeping the parsed value types. The counts must
     * therefore come back as integers to equal the Integer lists asserted.
     */
    private static List<Object> column(JSONArray rows, String field) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(rows.getJSONObject(i).get(field));
        }
        return list;
    }
}
