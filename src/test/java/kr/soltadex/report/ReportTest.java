package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;

import kr.soltadex.ServiceTest;

import org.junit.Before;

/**
 * A team with a child team, two members and two products, and the days at the edges of the
 * report windows: DAYS[i] gets the amount 2^i, so a sum tells which days a window took.
 */
public abstract class ReportTest extends ServiceTest {
    static final LocalDate TODAY = LocalDate.now();
    /**
     * This week's Monday minus seven weeks, so the two-month window holds this week and the seven
     * before it. If today is a Wednesday, the window starts 51 days back.
     */
    static final LocalDate TWO_MONTHS = TODAY.with(DayOfWeek.MONDAY).minusWeeks(7);
    /**
     * This is the first day of the month five months back. The window is this month and the five
     * before it.
     */
    static final LocalDate SIX_MONTHS = TODAY.withDayOfMonth(1).minusMonths(5);
    /**
     * Likewise, the window is this month and the 23 before it: 24 months.
     */
    static final LocalDate TWO_YEARS = TODAY.withDayOfMonth(1).minusMonths(23);
    /** Today, then the first day of each window (NearTwoMonth, NearSixMonth, NearTwoYear) and the day before it. */
    static final LocalDate[] DAYS = {TODAY, TWO_MONTHS, TWO_MONTHS.minusDays(1), SIX_MONTHS, SIX_MONTHS.minusDays(1), TWO_YEARS, TWO_YEARS.minusDays(1)};
    /**
     * Each sum adds the weights of the days inside a window. For two months that is today (1) and
     * its first day (2), but not the day before (4). Each window leaves out only its own
     * day-before.
     */
    static final double IN_TWO_MONTHS = 1 + 2, IN_SIX_MONTHS = 1 + 2 + 4 + 8, IN_TWO_YEARS = 1 + 2 + 4 + 8 + 16 + 32;

    String team, child, user, other_user, product, other_product;

    @Before
    public void createTeams() {
        team = newId();
        child = newId();
        user = newId();
        other_user = newId();
        product = newId();
        other_product = newId();
        // The team is led by user and has both users as members. The child team is led by
        // other_user.
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Team', leader: '" + user + "', admins: [], members: ['" + user + "', '" + other_user + "']}",
                "{_id: {$oid: '" + child + "'}, name: 'Child', leader: '" + other_user + "', admins: [], members: ['" + other_user + "']}");
        // to_team_id is the parent, so the child team sits below the team.
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}");
        insert("def_user", "{_id: {$oid: '" + user + "'}, user_name: 'Kim'}", "{_id: {$oid: '" + other_user + "'}, user_name: 'Lee'}");
        insert("def_product", "{_id: {$oid: '" + product + "'}, product_name: 'Tea', product_image_url: ['tea.png']}",
                "{_id: {$oid: '" + other_product + "'}, product_name: 'Cup', product_image_url: ['cup.png']}");
    }

    static String at(LocalDate day) {
        // Noon on the given day; only the date decides which window an order falls in.
        return day + " 12:00:00";
    }

    /** A commission of the team: personal (of a member) or team (of the child team, to the team). */
    void commission(String type, String owner, String product_id, LocalDate day, double sales_amount, String status, String more) {
        // A personal row carries the team and the member. A team row carries the child as team_id
        // and the team as from_team_id. In both, amount is a tenth of sales.
        String owner_field = "personal".equals(type) ? "team_id: '" + team + "', user_id: '" + owner + "'" : "team_id: '" + owner + "', from_team_id: '" + team + "'";
        insert("def_team_member_commission", "{" + owner_field + ", type: '" + type + "', product_id: '" + product_id + "', order_datetime: '" + at(day)
                + "', sales_amount: " + sales_amount + ", standard_amount: " + sales_amount + ", amount: " + sales_amount / 10 + ", status: '" + status + "'" + more + "}");
    }

    JSONObject report(String path, String date_type, String display_type) throws Exception {
        JSONObject data = new JSONObject();
        data.put("user_id", user);
        data.put("team_id", team);
        data.put("date_type", date_type);
        data.put("display_type", display_type);
        JSONObject response = call(path, data);
        // The whole response is the assertion message, so a failure shows its reason.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }
}
