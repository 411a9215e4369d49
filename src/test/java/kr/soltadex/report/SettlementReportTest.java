/*
 * Checks two settlement reports on the ReportTest team. commissions() runs after ReportTest's
 * setup has made the ids. For every day in DAYS it stores a settled member commission of 2^i and a
 * settled child-team commission of 100 × 2^i, plus one unsettled commission of each kind. Each
 * test asks one path for three display types and compares the listed ids and summary totals.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The settled commissions by window (settlement analysis) and the ones not settled (not-settled rank). */
public class SettlementReportTest extends ReportTest {

    @Before
    public void commissions() {
        for (int i = 0; i < DAYS.length; i++) {
            commission("personal", user, product, DAYS[i], 1 << i, "3", "");
            // Child-team amounts are a hundred times the member ones, so the children's window
            // totals are sums × 100.
            commission("team", child, other_product, DAYS[i], 100 << i, "3", "");
        }
        // Statuses 1 and 2 stay out of the settlement analysis. The 20000 lies on the day before
        // the two-year window, outside every window, yet the not-settled rank still finds it.
        commission("personal", other_user, product, TODAY, 10000, "1", "");
        commission("team", child, other_product, DAYS[6], 20000, "2", ", adjust_amount: 4");
    }

    @Test
    public void analysesTheSettledCommissionsOfEachWindow() throws Exception {
        String[] date_types = {"NearTwoMonth", "NearSixMonth", "NearTwoYear"};
        double[] sums = {IN_TWO_MONTHS, IN_SIX_MONTHS, IN_TWO_YEARS};
        for (int i = 0; i < date_types.length; i++) {
            String path = "/report/settlementAnalysis/getData", date_type = date_types[i];
            JSONObject members = report(path, date_type, "TeamMember");
            // Only the settled member shows; the other member's unsettled 10000 is absent.
            assertEquals(date_type, Arrays.asList(user), ids(members, "user_id"));
            assertEquals(date_type, sums[i], members.getJSONObject("summary_info").getDoubleValue("sales_amount"), 0.001);
            assertEquals(date_type, sums[i] * 0.9, members.getJSONObject("summary_info").getDoubleValue("income_amount"), 0.001);
            JSONObject children = report(path, date_type, "TeamChild");
            assertEquals(date_type, Arrays.asList(child), ids(children, "team_id"));
            assertEquals(date_type, sums[i] * 100, children.getJSONObject("summary_info").getDoubleValue("sales_amount"), 0.001);
            // The payment amount is the tenth stored as commission amount: for NearSixMonth, 15 ×
            // 100 / 10 = 150.
            assertEquals(date_type, sums[i] * 10, children.getJSONObject("summary_info").getDoubleValue("payment_amount"), 0.001);
            JSONObject products = report(path, date_type, "Product");
            // other_product, whose amounts are a hundred times larger, is expected first.
            assertEquals(date_type, Arrays.asList(other_product, product), ids(products, "product_id"));
            // Both products together give sums × (1 + 100), less the tenth; for NearTwoMonth that
            // is 3 × 101 × 0.9 = 272.7.
            assertEquals(date_type, sums[i] * 101 * 0.9, products.getJSONObject("summary_info").getDoubleValue("income_amount"), 0.001);
        }
    }

    @Test
    public void ranksTheCommissionsNotSettledOfAnyDay() throws Exception {
        String path = "/report/notSettlementRank/getData";
        // A null date_type, since this rank takes unsettled commissions of any day.
        JSONObject members = report(path, null, "TeamMember");
        assertEquals(Arrays.asList(other_user), ids(members, "user_id"));
        assertEquals(10000, members.getJSONObject("summary_info").getDoubleValue("sales_amount"), 0.001);
        assertEquals(9000, members.getJSONObject("summary_info").getDoubleValue("income_amount"), 0.001);
        JSONObject children = report(path, null, "TeamChild");
        assertEquals(Arrays.asList(child), ids(children, "team_id"));
        assertEquals(20000, children.getJSONObject("summary_info").getDoubleValue("sales_amount"), 0.001);
        // The adjustment of 4 shows both in the child's row and in the summary.
        assertEquals(4, children.getJSONArray("list").getJSONObject(0).getDoubleValue("adjust_amount"), 0.001);
        assertEquals(4, children.getJSONObject("summary_info").getDoubleValue("adjust_amount"), 0.001);
        JSONObject products = report(path, null, "Product");
        assertEquals(Arrays.asList(other_product, product), ids(products, "product_id"));
        // (10000 + 20000) × 0.9 = 27000, with no deduction for the adjustment.
        assertEquals(27000, products.getJSONObject("summary_info").getDoubleValue("income_amount"), 0.001);
    }

    /**
     * Collects one key from each list row, in order.
     */
    private static List<String> ids(JSONObject report, String key) {
        List<String> ids = new ArrayList<>();
        JSONArray list = report.getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            ids.add(list.getJSONObject(i).getString(key));
        }
        return ids;
    }
}
