/*
 * Runs the /settlement endpoints end to end over a fixture that createBill() builds and then
 * settles into one bill. In it, team Alpha is led by leader and has the member Kim, who is also an
 * admin, and child team Child Beta is led by child_leader. There is one open team commission of
 * 20.0 on order1, settled to child_leader, and one personal commission of 10.0 on order2, settled
 * to member. The tests check the bill's totals and status changes, leader-only access, publishing,
 * name search, payment with an adjustment, and the member's own views. data(), ok() and status()
 * build requests and unwrap answers, while item(), find() and productStatus() read the stub
 * database directly.
 */
package kr.soltadex.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kr.soltadex.ServiceTest;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

public class SettlementTest extends ServiceTest {
    private final String team = newId(), child = newId(), leader = newId(), child_leader = newId(), member = newId();
    private final String order1 = newId(), order2 = newId();
    /**
     * Set only by createBill() from its response, so every test that uses it must call
     * createBill() first.
     */
    private String bill;

    @Test
    public void createsABillThatSettlesTheOrdersOnce() throws Exception {
        assertEquals("结算单生成成功，正在计算结算数据，请耐心等待", createBill().getString("msg"));
        // The team item is worth 20.0 and the personal item 10.0, so the bill's commission_amount
        // below is 20.0 + 10.0 = 30.0.
        assertEquals(20.0, item("team").getDouble("amount"), 0.001);
        assertEquals(child_leader, item("team").getString("settlement_user_id"));
        assertEquals(10.0, item("personal").getDouble("amount"), 0.001);
        Document stored = find("slm_settlement_bill", bill);
        assertEquals("2", stored.getString("status"));
        assertEquals(30.0, stored.getDouble("commission_amount"), 0.001);
        // Settling moves every commission to status "2", and the product line of each settled
        // order follows.
        for (Document commission : STUBS.database.getCollection("def_team_member_commission").find()) {
            assertEquals("2", commission.getString("status"));
        }
        assertEquals("2", productStatus(order1));
        // Settlement messages of type 2001 go to exactly the two users the items are settled to,
        // and not to the leader who settled.
        Set<String> told = new HashSet<>();
        for (Document message : STUBS.database.getCollection("stub_sent_message").find(Filters.eq("type", "2001"))) {
            told.add(message.getString("user_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList(child_leader, member)), told);

        // The same bill cannot be settled a second time.
        JSONObject again = call("/settlement/orderSettlement", data("settlement_bill_id", bill));
        assertEquals("FAILED", again.getString("status"));
        assertEquals("不能重复结算", again.getString("msg"));
    }

    @Test
    public void showsTheTeamItsBillsItemsAndOrders() throws Exception {
        createBill();
        // A second bill whose creator has no user_name, to check that created_name falls back to
        // "".
        String anon = newId(), other_bill = newId();
        insert("def_user", "{_id: {$oid: '" + anon + "'}}");
        insert("slm_settlement_bill", "{_id: {$oid: '" + other_bill + "'}, team_id: '" + team + "', creator_id: '" + anon + "', status: '2'}");
        JSONArray bills = ok("/settlement/queryTeamSettlement", data("user_id", leader, "team_id", team)).getJSONArray("message");
        assertEquals(2, bills.size());
        // The bill created through the endpoint is expected first and the hand-inserted one
        // second.
        JSONObject row = bills.getJSONObject(0), other = bills.getJSONObject(1);
        assertEquals(bill, row.getString("id"));
        assertEquals("Lee", row.getString("created_name"));
        // payment_amount 30.0 matches the two commission amounts, 20.0 + 10.0.
        assertEquals(30.0, row.getDoubleValue("payment_amount"), 0.001);
        assertEquals(30.0, row.getDoubleValue("recive_amount"), 0.001);
        assertEquals(120.0, row.getDoubleValue("income_amount"), 0.001);
        assertEquals("", other.getString("created_name"));

        JSONObject info = ok("/settlement/settlementInfo", data("user_id", leader, "team_id", team, "settlement_bill_id", bill));
        assertEquals("Lee", info.getJSONObject("user_info").getString("user_name"));
        assertEquals(30.0, info.getDoubleValue("recive_amount"), 0.001);
        // The members view splits the bill into child teams (team_childs) and plain members
        // (team_members).
        JSONObject members = ok("/settlement/querySettlementMember", data("user_id", leader, "settlement_bill_id", bill)).getJSONObject("message");
        assertEquals(child, members.getJSONArray("team_childs").getJSONObject(0).getString("id"));
        assertEquals(member, members.getJSONArray("team_members").getJSONObject(0).getString("id"));

        // status "1" filters the items, and both items of the fresh bill match.
        JSONObject items = ok("/settlement/settlementItem", data("user_id", leader, "team_id", team, "settlement_bill_id", bill, "status", "1"));
        assertEquals(2, items.getIntValue("count"));
        String team_item = id(item("team"));
        JSONObject item = ok("/settlement/settlementItemInfo", data("user_id", leader, "settlement_bill_item_id", team_item));
        assertEquals(20.0, item.getDoubleValue("payment_amount"), 0.001);
        assertEquals(80.0, item.getDoubleValue("income_amount"), 0.001);
        // Drills from the team item down to order1 and its product p1 with its per-product
        // amounts.
        JSONObject order = ok("/settlement/settlementOrderProduct", data("user_id", leader, "settlement_bill_item_id", team_item,
                "order_settlement_id", order1)).getJSONObject("message");
        assertEquals(order1, order.getString("order_id"));
        JSONObject product = order.getJSONArray("order_product").getJSONObject(0);
        assertEquals("p1", product.getString("product_id"));
        assertEquals(30.0, product.getDoubleValue("recive_amount"), 0.001);
        assertEquals(80.0, product.getDoubleValue("income_amount"), 0.001);
    }

    @Test
    public void showsABillAndItsItemsToTheirOwnersOnly() throws Exception {
        createBill();
        String team_item = id(item("team")), personal_item = id(item("personal"));
        // the child team's leader names his own team; the member is no leader
        assertEquals("FAILED", status("/settlement/settlementInfo", "user_id", child_leader, "team_id", child, "settlement_bill_id", bill));
        assertEquals("只有团长才能查看结算单", call("/settlement/settlementInfo", data("user_id", member, "team_id", team,
                "settlement_bill_id", bill)).getString("msg"));
        assertEquals("FAILED", status("/settlement/querySettlementMember", "user_id", child_leader, "settlement_bill_id", bill));
        // Unlike the other views, the item list does not refuse here. It answers with no items for
        // a bill of another team.
        assertEquals(0, ok("/settlement/settlementItem", data("user_id", child_leader, "team_id", child, "settlement_bill_id", bill,
                "status", "1")).getIntValue("count"));
        // Each per-item view refuses child_leader, even for the team item that is settled to him.
        assertEquals("FAILED", status("/settlement/settlementItemInfo", "user_id", child_leader, "settlement_bill_item_id", team_item));
        assertEquals("FAILED", status("/settlement/settlementOrderProduct", "user_id", child_leader, "settlement_bill_item_id", team_item,
                "order_settlement_id", order1));
        assertEquals("FAILED", status("/settlement/personalSettlementBillItemInfo", "user_id", child_leader, "settlement_bill_item_id", personal_item));
        assertEquals("FAILED", status("/settlement/personalSettlementBillItemProductList", "user_id", child_leader,
                "settlement_bill_item_id", personal_item, "order_settlement_id", order2));
    }

    @Test
    public void findsTheBillsItemsByName() throws Exception {
        createBill();
        // Both items are published before the name search runs.
        ok("/settlement/sendSettlementItem", data("user_id", leader, "team_id", team, "ids",
                new JSONArray().fluentAdd(id(item("team"))).fluentAdd(id(item("personal")))));
        JSONObject query = data("user_id", leader, "team_id", team, "settlement_bill_id", bill, "status", "1", "name", "nobody");
        assertEquals(0, ok("/settlement/settlementItem", query).getIntValue("count"));
        query.put("name", "i"); // the member Kim and the child team Child Beta
        assertEquals(2, ok("/settlement/settlementItem", query).getIntValue("count"));
        // This bill names the member but has no items, so a matching name still finds nothing.
        String members_only = newId();
        insert("slm_settlement_bill", "{_id: {$oid: '" + members_only + "'}, team_id: '" + team + "', team_members: [{user_id: '" + member + "'}]}");
        query.put("settlement_bill_id", members_only);
        assertEquals(0, ok("/settlement/settlementItem", query).getIntValue("count"));
    }

    @Test
    public void publishesTheChosenItems() throws Exception {
        createBill();
        JSONArray personal = new JSONArray().fluentAdd(id(item("personal")));
        // child_leader leads the team he names, so the call succeeds, yet the personal item stays
        // unpublished, as the last assert shows.
        ok("/settlement/sendSettlementItem", data("user_id", child_leader, "team_id", child, "ids", personal));
        // member is refused even though Alpha lists him as an admin, so being an admin does not
        // count as leading.
        assertEquals("只有团长才能发送结算单", call("/settlement/sendSettlementItem", data("user_id", member, "team_id", team, "ids", personal))
                .getString("msg"));
        ok("/settlement/sendSettlementItem", data("user_id", leader, "team_id", team, "ids", new JSONArray().fluentAdd(id(item("team")))));
        assertEquals("Y", item("team").getString("is_send"));
        assertNull(item("personal").getString("is_send"));
    }

    @Test
    public void recordsAPaymentWithItsAdjustmentOnce() throws Exception {
        createBill();
        // Pays the personal item with an adjustment of 2.5. The item becomes status "2" and the
        // member's commission status "3", and the bill amount becomes 10.0 + 2.5 = 12.5.
        JSONObject pay = pay(leader);
        assertEquals(pay.toJSONString(), "更新成功", pay.getString("msg"));
        Document item = item("personal");
        assertEquals("2", item.getString("status"));
        assertEquals(2.5, item.getDouble("adjust_amount"), 0.001);
        Document commission = STUBS.database.getCollection("def_team_member_commission").find(Filters.eq("user_id", member)).first();
        assertEquals("3", commission.getString("status"));
        assertEquals(2.5, commission.getDouble("adjust_amount"), 0.001);
        assertEquals(12.5, find("slm_settlement_bill", bill).getDouble("amount"), 0.001);
        // order2's product commission status moves to "3", and a type 2002 message tells the
        // member the adjusted sum of 12.5.
        assertEquals("3", productStatus(order2));
        Document message = STUBS.database.getCollection("stub_sent_message").find(Filters.eq("type", "2002")).first();
        assertEquals(member, message.getString("user_id"));
        assertEquals(12.5, ((Document) message.get("message_content")).getDouble("commission_sum"), 0.001);

        // A second payment of the same item is refused.
        assertEquals("不能重复支付", pay(leader).getString("msg"));
    }

    @Test
    public void refusesWhoIsNotTheLeader() throws Exception {
        createBill();
        // member is an admin of Alpha yet is refused both paying and creating a bill.
        assertEquals("只有团长才能支付", pay(member).getString("msg"));
        JSONObject create = call("/settlement/createSettlement", data("user_id", member, "team_id", team, "begin_date", "2024-05-01",
                "end_date", "2024-05-31", "team_members", new JSONArray().fluentAdd(data("is_all", "Y"))));
        assertEquals("只有团长才能创建结算单", create.getString("msg"));
    }

    @Test
    public void showsTheMemberItsPaidItemsAndTheirTotal() throws Exception {
        createBill();
        pay(leader);
        // real_recive_amount includes the adjustment (10.0 + 2.5 = 12.5), while recive_amount in
        // the item info stays at the unadjusted 10.0.
        JSONObject list = ok("/settlement/personalSettlementBillItemList", data("user_id", member, "status", "2"));
        assertEquals(1, list.getIntValue("count"));
        assertEquals(12.5, list.getJSONArray("message").getJSONObject(0).getDoubleValue("real_recive_amount"), 0.001);
        String item = id(item("personal"));
        JSONObject info = ok("/settlement/personalSettlementBillItemInfo", data("user_id", member, "settlement_bill_item_id", item));
        assertEquals(10.0, info.getDoubleValue("recive_amount"), 0.001);
        assertEquals(12.5, info.getJSONArray("team_member_commissioms_orders").getJSONObject(0).getDoubleValue("real_recive_amount"), 0.001);
        JSONObject order = ok("/settlement/personalSettlementBillItemProductList", data("user_id", member, "settlement_bill_item_id", item,
                "order_settlement_id", order2)).getJSONObject("message");
        assertEquals(12.5, order.getJSONArray("order_product").getJSONObject(0).getDoubleValue("real_recive_amount"), 0.001);

        // queryAll totals the adjusted 12.5, while its row keeps amount 10.0 and adjust_amount 2.5
        // apart.
        JSONObject all = ok("/settlement/queryAll", data("user_id", member));
        assertEquals(1, all.getIntValue("count"));
        assertEquals(12.5, all.getDoubleValue("amount"), 0.001);
        JSONObject row = all.getJSONArray("message").getJSONObject(0);
        assertEquals(10.0, row.getDoubleValue("amount"), 0.001);
        assertEquals(2.5, row.getDoubleValue("adjust_amount"), 0.001);

        // Adds a second published, paid item for the member with no type field, so item() never
        // picks it up. With page_size 1, the two items give count 2 and pages 2.
        insert("slm_settlement_bill_item", "{settlement_user_id: '" + member + "', settlement_team_id: '" + team + "', is_send: 'Y', status: '2',"
                + " team_member_commissioms_orders: [{amount: 5.0}]}");
        JSONObject page = ok("/settlement/personalSettlementBillItemList", data("user_id", member, "status", "2", "page_size", 1));
        assertEquals(2, page.getIntValue("count"));
        assertEquals(2, page.getIntValue("pages"));
    }

    @Test
    public void findsTheMembersItemsByNameForEachType() throws Exception {
        createBill();
        pay(leader);
        // Only the team item is published here; the personal item was paid by pay() above.
        ok("/settlement/sendSettlementItem", data("user_id", leader, "team_id", team, "ids", new JSONArray().fluentAdd(id(item("team")))));
        // "kim" matches the stored name Kim, and type "Team" on the later call is treated like
        // "team".
        JSONObject personal = ok("/settlement/queryMineByName", data("user_id", member, "name", "kim", "type", "personal"));
        assertEquals(1, personal.getIntValue("count"));
        assertEquals(12.5, personal.getDoubleValue("amount"), 0.001);
        JSONObject teams = ok("/settlement/queryMineByName", data("user_id", child_leader, "name", "beta", "type", "team"));
        assertEquals(1, teams.getIntValue("count"));
        // The team search totals the team item's 20.0 and the personal search its adjusted 12.5.
        assertEquals(20.0, teams.getDoubleValue("amount"), 0.001);
        assertEquals(1, ok("/settlement/queryMineByName", data("user_id", child_leader, "name", "beta", "type", "Team")).getIntValue("count"));

        // Gives the bill's creator a def_team_member row named Lee, so that creator_name "lee"
        // below finds the item.
        insert("def_team_member", "{team_id: '" + team + "', user_id: '" + leader + "', name: 'Lee', is_leader: 'Y', is_active: 'Y'}");
        JSONObject query = data("user_id", member, "name", "kim", "creator_name", "lee", "team_name", "alpha");
        assertEquals(1, ok("/settlement/queryMineByName", query).getIntValue("count"));
        // A creator_name or team_name that matches nothing empties the result, even though the
        // name still matches.
        assertEquals(0, ok("/settlement/queryMineByName", data("user_id", member, "name", "kim", "creator_name", "park")).getIntValue("count"));
        assertEquals(0, ok("/settlement/queryMineByName", data("user_id", member, "name", "kim", "team_name", "gamma")).getIntValue("count"));
    }

    @Test
    public void changesTheCommissionAndOrderStatuses() throws Exception {
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Alpha', leader: '" + leader + "'}");
        // Two status-"2" personal commissions, one in the leader's team and one in the child team.
        // Only the first may be changed by the leader of team.
        insert("def_team_member_commission", "{team_id: '" + team + "', type: 'personal', user_id: '" + member + "', status: '2'}",
                "{team_id: '" + child + "', type: 'personal', user_id: '" + child_leader + "', status: '2'}");
        order(order2, "p2");
        JSONObject query = data("user_id", member, "team_id", team, "update_query", data("status", "2"), "new_status", "5");
        assertEquals("只有团长才能修改提成单状态", call("/settlement/changeTeamMemberCommissionStatus", query).getString("msg"));
        query.put("user_id", leader);
        // The update is limited to the named team: one row changes to "5", and the child team's
        // row keeps "2".
        assertEquals(1, ok("/settlement/changeTeamMemberCommissionStatus", query).getIntValue("count"));
        assertEquals("5", STUBS.database.getCollection("def_team_member_commission").find(Filters.eq("user_id", member)).first().getString("status"));
        assertEquals("2", STUBS.database.getCollection("def_team_member_commission").find(Filters.eq("user_id", child_leader)).first().getString("status"));
        JSONArray products = new JSONArray().fluentAdd(data("order_id", order2, "product_id", "p2"));
        // The order status change reaches both the def_order product list entry and the
        // def_order_detail productList object.
        assertEquals(1, ok("/settlement/changeOrderCommissionStatus", data("update_array", products, "new_status", "5")).getIntValue("count"));
        assertEquals("5", productStatus(order2));
        Document detail = STUBS.database.getCollection("def_order_detail").find(Filters.eq("order_id", order2)).first();
        assertEquals("5", ((Document) detail.get("productList")).getString("commission_status"));
    }

    /** A team led by Lee with a child team (led by another) and the member Kim, one open commission each, settled in a bill. */
    private JSONObject createBill() throws Exception {
        // member is put in the admins list so the refusal tests show that an admin is still not a
        // leader.
        insert("def_team", "{_id: {$oid: '" + team + "'}, name: 'Alpha', leader: '" + leader + "', members: ['" + leader + "', '" + member
                + "'], admins: ['" + member + "']}", "{_id: {$oid: '" + child + "'}, name: 'Child Beta', leader: '" + child_leader
                + "', members: ['" + child_leader + "']}");
        // The active link makes Child Beta a child of Alpha, so its team commission belongs to
        // Alpha's bill.
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + team + "', is_active: 'Y'}");
        insert("def_team_member", "{team_id: '" + team + "', user_id: '" + member + "', name: 'Kim', is_active: 'Y'}");
        insert("def_user", "{_id: {$oid: '" + leader + "'}, user_name: 'Lee'}", "{_id: {$oid: '" + member + "'}, user_name: 'Kim'}");
        order(order1, "p1");
        order(order2, "p2");
        // The team-type commission runs from Alpha to the child team and is paid to child_leader:
        // amount 20.0, parent_amount 30.0, sales 100.0 for two units of p1.
        insert("def_team_member_commission", "{from_team_id: '" + team + "', team_id: '" + child + "', user_id: '" + child_leader
                + "', type: 'team', status: '1', order_id: '" + order1 + "', product_id: 'p1', order_datetime: '2024-05-10 10:00:00', amount: 20.0,"
                + " parent_amount: 30.0, sales_amount: 100.0, product_info: {product_id: 'p1', product_amount: 100.0, product_num: 2}}");
        // The personal commission pays member 10.0 on sales of 50.0 for one unit of p2. Both
        // order_datetime values fall inside the requested range.
        insert("def_team_member_commission", "{team_id: '" + team + "', user_id: '" + member + "', type: 'personal', status: '1',"
                + " order_id: '" + order2 + "', product_id: 'p2', order_datetime: '2024-05-20 10:00:00', amount: 10.0, sales_amount: 50.0,"
                + " product_info: {product_id: 'p2', product_amount: 50.0, product_num: 1}}");
        // is_all "Y" asks for every child team and every member instead of listing them.
        JSONObject response = call("/settlement/createSettlement", data("user_id", leader, "team_id", team, "begin_date", "2024-05-01",
                "end_date", "2024-05-31", "team_childs", new JSONArray().fluentAdd(data("is_all", "Y")),
                "team_members", new JSONArray().fluentAdd(data("is_all", "Y"))));
        // The new bill's id sits under data.message.id in the creation response.
        bill = response.getJSONObject("data").getJSONObject("message").getString("id");
        return response;
    }

    private static void order(String order, String product) {
        // Seeds both shapes the settlement code updates: an array of product lines in def_order,
        // and a single productList object in def_order_detail, each at commission_status "1".
        insert("def_order", "{_id: {$oid: '" + order + "'}, order_id: '" + order + "', order_status: '3',"
                + " productList: [{product_id: '" + product + "', commission_status: '1'}]}");
        insert("def_order_detail", "{order_id: '" + order + "', productList: {product_id: '" + product + "', commission_status: '1'}}");
    }

    private JSONObject pay(String user) throws Exception {
        // Always pays the personal item, the only one whose payment the tests check, with a fixed
        // adjustment of 2.5.
        return call("/settlement/updateSettlementStatus", data("user_id", user, "team_id", team, "settlement_bill_item_id", id(item("personal")),
                "adjustment_amount", 2.5, "remark", "paid", "vouchers", new JSONArray().fluentAdd("v.jpg")));
    }

    private static JSONObject data(Object... pairs) {
        JSONObject data = new JSONObject();
        // The arguments alternate key and value. Keys must be Strings, and an odd count throws on
        // the missing last value.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private String status(String path, Object... pairs) throws Exception {
        // Unlike ok(), this returns the status of a refusal instead of failing the test.
        return call(path, data(pairs)).getString("status");
    }

    /** The data of a successful answer. */
    private JSONObject ok(String path, JSONObject data) throws Exception {
        JSONObject response = call(path, data);
        // The whole response is the assertion message, so a refusal's msg shows up in the failure.
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }

    private static Document item(String type) {
        // Returns the first item of the type. The fixture creates one item per type, so this is
        // that item.
        return STUBS.database.getCollection("slm_settlement_bill_item").find(Filters.eq("type", type)).first();
    }

    private static Document find(String collection, String id) {
        return STUBS.database.getCollection(collection).find(Filters.eq("_id", new ObjectId(id))).first();
    }

    private static String id(Document document) {
        return document.getObjectId("_id").toHexString();
    }

    private static String productStatus(String order) {
        Document stored = STUBS.database.getCollection("def_order").find(Filters.eq("order_id", order)).first();
        // Reads only the first product line, the one line order() seeds.
        return stored.getList("productList", Document.class).get(0).getString("commission_status");
    }
}
