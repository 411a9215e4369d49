/*
 * Exercises the order summary endpoint over orders written into def_order, with summary() always
 * asking for the same team and user over yesterday and today. The tests check which orders enter
 * the list and its totals, how query_type and paging pick rows, how product lines get SKU spec
 * names and signed image links, how overtime is judged, and how single-shipment logistics are
 * filled in and written back to def_order and def_logistics. Rows are compared by id through the
 * ids() helpers, in the order the endpoint returns them.
 */
package kr.soltadex.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.soltadex.ServiceTest;
import kr.soltadex.common.util.TimeUtils;

import org.bson.Document;
import org.junit.Test;

public class OrderSummaryTest extends ServiceTest {

    /**
     * Fresh ids for each test; grandchild is linked under child only in the first test.
     */
    private final String team = newId(), child = newId(), grandchild = newId(), user = newId();

    @Test
    public void listsTheOrdersOfTheTeamAndAllItsChildrenByQueryTypeDatesAndPage() throws Exception {
        // The links make grandchild a child of child, so the team's tree reaches two levels down.
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}",
                "{from_team_id: '" + grandchild + "', to_team_id: '" + child + "', is_active: 'Y'}");
        String unfinished = order(team, user, "1", "0", hoursAgo(1), 100, 2, 1);
        String finished = order(child, newId(), "1", "2", hoursAgo(2), 50, 1);
        String unpaid = order(grandchild, newId(), "0", "0", hoursAgo(3), 30, 4);
        // Left out: an order of an unlinked team though it belongs to the same user, one of the
        // team dated 2001 outside the date window, and the inactive order below.
        order(newId(), user, "1", "0", hoursAgo(1), 70, 1);
        order(team, user, "1", "0", "2001-01-01 10:00:00", 90, 1);
        insert("def_order", "{is_active: 'N', pay_status: '1', order_status: '0', created_date: '" + hoursAgo(1)
                + "', productList: [{team_id: '" + team + "', product_num: '1', product_image_url: []}], order_url: 'u'}");

        // Rows come newest first, one, two and three hours old; totals are 3 orders, 2 + 1 + 1 + 4
        // = 8 products and 100 + 50 + 30 = 180.00, so the grandchild's order counts.
        JSONObject all = summary(null, 0, 100);
        assertEquals(ids(unfinished, finished, unpaid), ids(all));
        assertEquals(3, all.getIntValue("orders_account"));
        assertEquals(8, all.getIntValue("products_account"));
        assertEquals("180.00", all.getString("trade_all_amount"));
        JSONArray rows = all.getJSONArray("orderList");
        assertEquals("true", rows.getJSONObject(0).getString("can_edit"));
        assertEquals("false", rows.getJSONObject(1).getString("can_remove"));

        // query_type 0 keeps the unpaid order, 1 the paid one whose order_status is 0, and 2 the
        // one whose order_status is 2; a null query_type shows them all.
        JSONObject unpaid_only = summary("0", 0, 100);
        assertEquals(ids(unpaid), ids(unpaid_only));
        assertEquals(4, unpaid_only.getIntValue("products_account"));
        assertEquals(ids(unfinished), ids(summary("1", 0, 100)));
        assertEquals(ids(finished), ids(summary("2", 0, 100)));
        // page_num counts from zero: page 1 of size 1 is the second row, while the counts still
        // cover all 3 orders.
        JSONObject page = summary(null, 1, 1);
        assertEquals(ids(finished), ids(page));
        assertEquals(3, page.getIntValue("orders_account"));
        assertEquals(8, page.getIntValue("products_account"));
    }

    @Test
    public void productsCarryTheirSkuSpecNamesAndSignedImageLinks() throws Exception {
        String sku = newId(), spec = newId(), item = newId();
        // The second spec pair has ids found in neither def_spec nor def_spec_item, so its names
        // must come back empty.
        insert("def_sku", "{_id: {$oid: '" + sku + "'}, spec_array: [{spec_id: '" + spec + "', spec_item_id: '" + item
                + "'}, {spec_id: '" + newId() + "', spec_item_id: '" + newId() + "'}]}");
        insert("def_spec", "{_id: {$oid: '" + spec + "'}, name: '颜色'}");
        insert("def_spec_item", "{_id: {$oid: '" + item + "'}, name: '红'}");
        insert("def_order", "{is_active: 'Y', pay_status: '1', order_status: '0', user_id: '" + user + "', created_date: '" + hoursAgo(1)
                + "', order_url: 'u', productList: [{team_id: '" + team + "', sku_id: '" + sku + "', product_num: '1', product_image_url: "
                + "[{image_url: 'https://cdn.example.com/img/a.jpg'}, {image_url: 'https://cdn.example.com/img/b.jpg?w=100'}]}]}");

        JSONObject product = summary(null, 0, 100).getJSONArray("orderList").getJSONObject(0).getJSONArray("productList").getJSONObject(0);
        JSONArray specs = product.getJSONObject("sku").getJSONArray("spec_array");
        assertEquals("颜色", specs.getJSONObject(0).getString("spec_name"));
        assertEquals("红", specs.getJSONObject(0).getString("spec_item_name"));
        assertEquals("", specs.getJSONObject(1).getString("spec_name"));
        assertEquals("", specs.getJSONObject(1).getString("spec_item_name"));

        JSONArray images = product.getJSONArray("product_image_url");
        // Signing appends auth_key as a query parameter, after ? when the link had none and after
        // & when it already had one, as for b.jpg?w=100.
        assertTrue(images.getJSONObject(0).getString("image_url").startsWith("https://cdn.example.com/img/a.jpg?auth_key="));
        assertTrue(images.getJSONObject(1).getString("image_url").startsWith("https://cdn.example.com/img/b.jpg?w=100&auth_key="));
        // product_image_url_old keeps the links as stored.
        assertEquals("https://cdn.example.com/img/a.jpg", product.getJSONArray("product_image_url_old").getJSONObject(0).getString("image_url"));
    }

    @Test
    public void marksOrdersOvertimeByExpiredTimeOrElseUnpaidPastTheOverdueHours() throws Exception {
        // Unpaid orders count as overtime after 2 hours unless an expired_time decides otherwise.
        insert("def_order_param", "{order_overdue_time: 2}");
        String future = TimeUtils.getTime(System.currentTimeMillis() + 3600 * 1000L);
        String unpaid_late = order(team, user, "0", "0", hoursAgo(3), 1, 1);
        String unpaid_in_time = order(team, user, "0", "0", hoursAgo(1), 1, 1);
        String paid_late = order(team, user, "1", "0", hoursAgo(4), 1, 1);
        String not_expired = order(team, user, "0", "0", hoursAgo(5), 1, 1);
        // This unpaid order is 5 hours old, but its expired_time lies an hour ahead, so it must
        // not be overtime.
        STUBS.database.getCollection("def_order").updateOne(new Document("order_id", not_expired), new Document("$set", new Document("expired_time", future)));
        String expired = order(team, user, "1", "0", hoursAgo(6), 1, 1);
        // This paid order has an expired_time an hour past, so it is overtime though paid.
        STUBS.database.getCollection("def_order").updateOne(new Document("order_id", expired), new Document("$set", new Document("expired_time", hoursAgo(1))));

        JSONArray rows = summary(null, 0, 100).getJSONArray("orderList");
        // Ordered newest first: 1, 3, 4, 5 and 6 hours old.
        assertEquals(ids(unpaid_in_time, unpaid_late, paid_late, not_expired, expired), ids(rows));
        assertEquals("false", rows.getJSONObject(0).getString("is_overtime"));
        assertEquals("true", rows.getJSONObject(1).getString("is_overtime"));
        assertEquals("false", rows.getJSONObject(2).getString("is_overtime"));
        // Without expired_time, over_time gives the overdue hours; with one, over_time gives that
        // time, as the next row shows.
        assertEquals(2, rows.getJSONObject(2).getIntValue("over_time"));
        assertEquals("false", rows.getJSONObject(3).getString("is_overtime"));
        assertEquals(future, rows.getJSONObject(3).getString("over_time"));
        assertEquals("true", rows.getJSONObject(4).getString("is_overtime"));
    }

    @Test
    public void fillsTheProductsOfAOneShipmentIntoTheOrderAndItsLogisticsRecord() throws Exception {
        // Each order has one product line whose product_num is the last argument: 2, 3 and 4.
        String one = order(team, user, "1", "1", hoursAgo(1), 10, 2);
        String empty = order(team, user, "1", "1", hoursAgo(2), 10, 3);
        String split = order(team, user, "1", "1", hoursAgo(3), 10, 4);
        setLogistics(one, "{is_one: 'Y', logistics_code: 'SF1'}");
        // An empty product_list is filled like a missing one; the is_one 'N' order is left as it
        // is.
        setLogistics(empty, "{is_one: 'Y', logistics_code: 'SF2', product_list: []}");
        setLogistics(split, "{is_one: 'N', logistics_code: 'SF3'}");

        JSONArray rows = summary(null, 0, 100).getJSONArray("orderList");
        // Rows 0 and 1 are the one-shipment orders, one and two hours old, so row i holds
        // product_num i + 2.
        for (int i = 0; i < 2; i++) {
            String order_id = rows.getJSONObject(i).getString("id");
            JSONObject logistics = rows.getJSONObject(i).getJSONArray("logisticsList").getJSONObject(0);
            assertEquals(order_id, logistics.getString("order_id"));
            assertEquals(i + 2, logistics.getJSONArray("product_list").getJSONObject(0).getIntValue("product_num"));
            Document stored = STUBS.database.getCollection("def_order").find(new Document("order_id", order_id)).first();
            // The filled logistics entry is also saved on the stored order, not only in the
            // response.
            assertEquals(order_id, ((Document) ((List<?>) stored.get("logisticsList")).get(0)).getString("order_id"));
            Document record = STUBS.database.getCollection("def_logistics").find(new Document("order_id", order_id)).first();
            // The def_logistics record copies the order's product line, whose product_num was
            // written as a string.
            assertEquals(String.valueOf(i + 2), ((Document) ((List<?>) record.get("productList")).get(0)).getString("product_num"));
        }
        assertTrue(!rows.getJSONObject(2).getJSONArray("logisticsList").getJSONObject(0).containsKey("product_list"));
        // Only the two one-shipment orders get a def_logistics record.
        assertEquals(2, STUBS.database.getCollection("def_logistics").countDocuments());
    }

    private static String hoursAgo(int hours) {
        // The L makes the millisecond product a long; hours * 3600 itself is still worked out as
        // an int.
        return TimeUtils.getTime(System.currentTimeMillis() - hours * 3600 * 1000L);
    }

    /** An active order with one product line of the team per product_num given. */
    private static String order(String team_id, String user_id, String pay_status, String order_status, String created_date, double amount, int... product_nums) {
        String id = newId();
        StringBuilder products = new StringBuilder();
        for (int product_num : product_nums) {
            products.append(products.length() > 0 ? ", " : "").append("{team_id: '").append(team_id).append("', product_num: '").append(product_num)
                    .append("', product_image_url: [{image_url: 'https://cdn.example.com/p/").append(product_num).append(".jpg'}]}");
        }
        // order_id repeats the _id, which the tests use both to find the stored order and to match
        // the rows' id.
        insert("def_order", "{_id: {$oid: '" + id + "'}, order_id: '" + id + "', is_active: 'Y', user_id: '" + user_id + "', pay_status: '" + pay_status
                + "', order_status: '" + order_status + "', created_date: '" + created_date + "', order_amount_pay: " + amount
                + ", order_url: 'https://shop.example.com/o/" + id + "', productList: [" + products + "]}");
        return id;
    }

    private static void setLogistics(String order_id, String logistics) {
        // Replaces the whole logisticsList with a single entry parsed from the given JSON.
        STUBS.database.getCollection("def_order").updateOne(new Document("order_id", order_id),
                Document.parse("{$set: {logisticsList: [" + logistics + "]}}"));
    }

    private JSONObject summary(String query_type, int page_num, int page_size) throws Exception {
        JSONObject data = new JSONObject();
        data.put("team_id", team);
        data.put("user_id", user);
        data.put("query_type", query_type);
        // begin_date is one day back, so orders a few hours old stay inside the window when the
        // test runs just after midnight.
        data.put("begin_date", TimeUtils.getTimeBefore(1, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE), TimeUtils.DATE_FORMAT_DATE));
        data.put("end_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE));
        data.put("page_num", page_num);
        data.put("page_size", page_size);
        JSONObject response = call("/report/order/summary", data);
        // The whole response serves as the failure message.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }

    private static List<String> ids(String... ids) {
        return Arrays.asList(ids);
    }

    private static List<String> ids(JSONObject summary) {
        return ids(summary.getJSONArray("orderList"));
    }

    /**
     * Iterating a JSONArray yields each row as a JSONObject, hence the cast.
     */
    private static List<String> ids(JSONArray rows) {
        List<String> list = new ArrayList<>();
        for (Object row : rows) {
            list.add(((JSONObject) row).getString("id"));
        }
        return list;
    }
}
