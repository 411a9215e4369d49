/*
 * Exercises the bankroll endpoints on a three-level team chain seeded fresh for each test:
 * recharges and their listings, balance summaries, deposit checks, and the consume and refund of
 * one order. chain seeds teams, memberships, commission rules, team products and the order.
 * bankroll posts a job, ok asserts success and unwraps data, and balance and flow read stored
 * results back. Each expected charge is price times quantity times one minus the level's grade
 * scale, taken from the seat in that team: LP in G, LT in P, M in T.
 */
package kr.soltadex.order;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.ServiceTest;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * Teams G > P > T (each child's leader a member of its parent); the member M of T orders 2 of a
 * product priced 100, that P sells at 79.9 and G at 60 (its sku S2: 50, 40, 30); grade scales 0.3 (P in G), 0.2 (T in P), 0.1 (M in T).
 */
public class BankrollTest extends ServiceTest {
    /**
     * These are instance fields, and JUnit builds a new instance per test, so every test gets
     * fresh ids on a database the base class has dropped.
     */
    private final String G = newId(), P = newId(), T = newId(), LG = newId(), LP = newId(), LT = newId(), M = newId();
    private final String mLP = newId(), mLT = newId(), mM = newId(), X = newId(), tpT = newId(), O = newId();

    /**
     * stock_team fills the stock entry of sku S on T's product; every test passes an empty one and
     * G's level is charged, while the verify test later switches it to P to stop charges at P.
     */
    private void chain(String stock_team) {
        String g0 = newId(), g1 = newId(), g2 = newId(), rg = newId(), rp = newId(), rt = newId();
        insert("def_team", team(G, "Top", LG), team(P, "Parent", LP), team(T, "Child", LT));
        // The links carry the grade each team holds in its parent, g0 for P in G and g1 for T in
        // P; the leaders' memberships have blank grades, so the expected 0.3 and 0.2 scales come
        // through these links.
        insert("def_team_child", "{from_team_id: '" + P + "', to_team_id: '" + G + "', team_grade_id: '" + g0 + "', is_active: 'Y'}",
                "{from_team_id: '" + T + "', to_team_id: '" + P + "', team_grade_id: '" + g1 + "', is_active: 'Y'}");
        // Starting balances are 400, 500 and 300; LP sits in G and LT in P, the seats charged for
        // those levels, and only M's row has a grade.
        insert("def_team_member", member(mLP, G, LP, "Park", "", 400), member(mLT, P, LT, "Lee", "", 500), member(mM, T, M, "Min", g2, 300));
        // Only LT and M get user names, the two names the recharge listing checks as creator and
        // account holder.
        insert("def_user", "{_id: {$oid: '" + LT + "'}, user_name: 'Lee'}", "{_id: {$oid: '" + M + "'}, user_name: 'Min'}");
        insert("def_team_commission_rule", "{_id: {$oid: '" + rg + "'}, grades: [{grade_id: '" + g0 + "', grade_scale: 0.3}]}",
                "{_id: {$oid: '" + rp + "'}, grades: [{grade_id: '" + g1 + "', grade_scale: 0.2}]}",
                "{_id: {$oid: '" + rt + "'}, grades: [{grade_id: '" + g2 + "', grade_scale: 0.1}]}");
        // G prices the product at 60 and 30 for skus S and S2, and P at 79.9 and 40; T's row lists
        // G and P above it and uses rule rt, while T's own level is charged at the order line's
        // price.
        insert("def_team_product", "{team_id: '" + G + "', product_id: '" + X + "', team_commission_rule_id: '" + rg + "', team_sku_list: [{sku_id: 'S', team_sku_price: 60}, {sku_id: 'S2', team_sku_price: 30}]}",
                "{team_id: '" + P + "', product_id: '" + X + "', team_commission_rule_id: '" + rp + "', team_sku_list: [{sku_id: 'S', team_sku_price: 79.9}, {sku_id: 'S2', team_sku_price: 40}]}",
                "{_id: {$oid: '" + tpT + "'}, team_id: '" + T + "', product_id: '" + X + "', team_commission_rule_id: '" + rt
                        + "', from_team_list: [{from_team_id: '" + G + "'}, {from_team_id: '" + P + "'}], team_stock_list: [{sku_id: 'S', team_id: '" + stock_team + "'}]}");
        // The order by M has pay_status 2, which the refund test later expects to become 3.
        insert("def_order", "{_id: {$oid: '" + O + "'}, order_id: '" + O + "', order_no: 'NO1', user_id: '" + M + "', created_date: '2026-01-02 10:00:00', trade_type: 'bankroll', pay_status: '2', productList: ["
                + product() + "]}");
    }

    /**
     * One order line: M buys 2 of sku S from T at 100, an amount of 200.
     */
    private String product() {
        return "{team_id: '" + T + "', corp_code: 'C', creator_id: '" + M + "', product_id: '" + X + "', team_product_id: '" + tpT
                + "', sku_id: 'S', product_price: 100, product_num: 2, product_amount: 200}";
    }

    private static String team(String id, String name, String leader) {
        return "{_id: {$oid: '" + id + "'}, name: '" + name + "', leader: '" + leader + "'}";
    }

    private static String member(String id, String team, String user, String name, String grade, double amount) {
        return "{_id: {$oid: '" + id + "'}, team_id: '" + team + "', user_id: '" + user + "', is_active: 'Y', name: '" + name
                + "', grade_id: '" + grade + "', amount: " + amount + "}";
    }

    /**
     * Posts data to /bankroll/ plus the job through the base class and returns the whole response,
     * so failures can be checked by status and msg.
     */
    private JSONObject bankroll(String job, String data) throws Exception {
        return call("/bankroll/" + job, JSON.parseObject(data));
    }

    /**
     * Reads a membership's stored amount, the balance the endpoints change.
     */
    private static double balance(String member) {
        return ((Number) STUBS.database.getCollection("def_team_member").find(new Document("_id", new ObjectId(member))).first().get("amount")).doubleValue();
    }

    /**
     * Fails with the full response as its message unless status is SUCCESS, then returns the data
     * part.
     */
    private static JSONObject ok(JSONObject response) {
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
        return response.getJSONObject("data");
    }

    /**
     * Amount of the first status-2 flow for that team and user; read right after a single consume,
     * it is that level's charge.
     */
    private static double flow(String team, String user) {
        return STUBS.database.getCollection("def_bankroll_flow").find(new Document("team_id", team).append("user_id", user)
                .append("status", "2")).first().getDouble("amount");
    }

    @Test
    public void rechargeIsListedByTheLeaderAndTheMemberWithTheSummaryAndInTheDetail() throws Exception {
        chain("");
        // Two recharges by T's leader, 50 then -20, net 30: the balance goes from 300 to 330, and
        // the summaries expect the same 30.
        ok(bankroll("recharge", "{user_id: '" + LT + "', team_id: '" + T + "', team_member_id: '" + mM + "', amount: 50, remark: 'cash'}"));
        ok(bankroll("recharge", "{user_id: '" + LT + "', team_id: '" + T + "', team_member_id: '" + mM + "', amount: -20}"));
        assertEquals(330.0, balance(mM), 0.001);

        // 'mi' finds Min's records while 'lee' below, the creator's name, finds none, so the
        // filter works on the account holder.
        JSONObject all = ok(bankroll("searchAllTeamMember", "{user_id: '" + LT + "', team_id: '" + T + "', user_name: 'mi', type: '1,2', is_summary: 'Y'}"));
        JSONObject mine = ok(bankroll("searchTeamMemberMine", "{user_id: '" + M + "', team_id: '" + T + "', begin_date: '2000-01-01', end_date: '2100-01-01', is_summary: 'Y'}"));
        for (JSONObject search : new JSONObject[]{all, mine}) {
            assertEquals(2, search.getIntValue("count"));
            assertEquals(30.0, search.getJSONObject("summary_data").getDoubleValue("recharge_amount"), 0.001);
            JSONArray list = search.getJSONArray("list");
            assertEquals("Min", list.getJSONObject(0).getString("bankroll_user_name"));
            assertEquals("Lee", list.getJSONObject(0).getString("create_user_name"));
            assertEquals("Child", list.getJSONObject(0).getString("team_name"));
        }
        assertEquals(0, ok(bankroll("searchAllTeamMember", "{user_id: '" + LT + "', team_id: '" + T + "', user_name: 'lee', type: '1,2'}")).getJSONArray("list").size());
        // A member who is not the leader is refused, and so is P's leader asking for a record of
        // T.
        assertEquals("只有团长才能查询团员资金帐", bankroll("searchAllTeamMember", "{user_id: '" + M + "', team_id: '" + T + "', type: '1,2'}").getString("msg"));
        assertEquals("只有团长或本人才能查看资金流水", bankroll("getBankrollDetail", "{user_id: '" + LP + "', id: '"
                + all.getJSONArray("list").getJSONObject(0).getString("id") + "'}").getString("msg"));

        String id = all.getJSONArray("list").getJSONObject(0).getString("id");
        JSONObject detail = ok(bankroll("getBankrollDetail", "{user_id: '" + M + "', id: '" + id + "'}"));
        // The listing's order of the two records is not relied on, so the recharge of 50 is picked
        // out by its type 1.
        JSONObject first = "1".equals(detail.getString("type")) ? detail : ok(bankroll("getBankrollDetail", "{user_id: '" + M + "', id: '"
                + all.getJSONArray("list").getJSONObject(1).getString("id") + "'}"));
        assertEquals(50.0, first.getDoubleValue("amount"), 0.001);
        assertEquals("cash", first.getString("remark"));
        assertEquals("Child", first.getString("team_name"));
    }

    @Test
    public void rechargeRefusesAMemberOfAnotherTeamOrACallerWhoIsNotTheLeader() throws Exception {
        chain("");
        // mLT belongs to P, not T, so T's leader cannot recharge it; the unchanged balances show
        // neither refused call wrote anything.
        JSONObject response = bankroll("recharge", "{user_id: '" + LT + "', team_id: '" + T + "', team_member_id: '" + mLT + "', amount: 50}");
        assertEquals("FAILED", response.getString("status"));
        assertEquals("充值团员不是当前团队的成员", response.getString("msg"));
        assertEquals(500.0, balance(mLT), 0.001);
        assertEquals("只有团长才能给团员充值", bankroll("recharge", "{user_id: '" + M + "', team_id: '" + T + "', team_member_id: '" + mM + "', amount: 50}").getString("msg"));
        assertEquals(300.0, balance(mM), 0.001);
    }

    @Test
    public void summaryGivesTheMembersOrTheWholeTeamsBalance() throws Exception {
        chain("");
        // Adds LT as a T member holding 25 and an inactive member holding 1000: personal gives M's
        // 300, and team gives 300 + 25 = 325, leaving out the inactive 1000.
        insert("def_team_member", member(newId(), T, LT, "Lee", "", 25), "{team_id: '" + T + "', user_id: '" + newId() + "', is_active: 'N', amount: 1000}");
        assertEquals(300.0, ok(bankroll("getSummaryData", "{user_id: '" + M + "', team_id: '" + T + "', type: 'personal'}")).getDoubleValue("amount"), 0.001);
        assertEquals(325.0, ok(bankroll("getSummaryData", "{user_id: '" + M + "', team_id: '" + T + "', type: 'team'}")).getDoubleValue("amount"), 0.001);
    }

    @Test
    public void verifyBankrollRefusesWhenALevelOfTheChainIsShortUpToTheStockTeamOnly() throws Exception {
        chain("");
        String order = "{order_id: '" + O + "', productList: [" + product() + "]}";
        // The full chain needs 84 from LP (60 x 2 x 0.7), 127.84 from LT (79.9 x 2 x 0.8) and 180
        // from M, all covered.
        assertEquals("押金足够", bankroll("verifyBankroll", order).getString("msg"));
        // 83.99 is one cent short of G's 84.
        STUBS.database.getCollection("def_team_member").updateOne(new Document("_id", new ObjectId(mLP)), new Document("$set", new Document("amount", 83.99)));
        JSONObject refused = bankroll("verifyBankroll", order);
        assertEquals("FAILED", refused.getString("status"));
        assertEquals("押金不足", refused.getString("msg"));
        // the same order shipped from P's stock stops the chain at P, so G's level is not charged
        STUBS.database.getCollection("def_team_product").updateOne(new Document("_id", new ObjectId(tpT)),
                new Document("$set", new Document("team_stock_list.0.team_id", P)));
        assertEquals("SUCCESS", bankroll("verifyBankroll", order).getString("status"));
        // 127.83 is one cent short of P's 127.84, P being the top charged level now.
        STUBS.database.getCollection("def_team_member").updateOne(new Document("_id", new ObjectId(mLT)), new Document("$set", new Document("amount", 127.83)));
        assertEquals("押金不足", bankroll("verifyBankroll", order).getString("msg"));
    }

    @Test
    public void consumeTakesTheAmountsAlongTheChainAndRefundGivesThemBack() throws Exception {
        chain("");
        // Each level writes one flow holding its charge as a negative amount.
        assertEquals("押金足够", bankroll("consume", "{user_id: '" + M + "', order_id: '" + O + "'}").getString("msg"));
        assertEquals(-84.0, flow(G, LP), 0.001);      // 60 x 2 x (1 - 0.3), LP in G
        assertEquals(-127.84, flow(P, LT), 0.001);    // 79.9 x 2 x (1 - 0.2), LT in P
        assertEquals(-180.0, flow(T, M), 0.001);      // 100 x 2 x (1 - 0.1), M in T
        // The balances are 400 - 84, 500 - 127.84 and 300 - 180.
        assertEquals(316.0, balance(mLP), 0.001);
        assertEquals(372.16, balance(mLT), 0.001);
        assertEquals(120.0, balance(mM), 0.001);
        // A second consume is refused as already charged and takes nothing.
        assertEquals("订单已扣除押金", bankroll("consume", "{user_id: '" + M + "', order_id: '" + O + "'}").getString("msg"));
        assertEquals(120.0, balance(mM), 0.001);
        Document order = STUBS.database.getCollection("def_order").find(new Document("_id", new ObjectId(O))).first();
        // The order gets bankroll_status 2, and the line keeps M's own charge of 180 as
        // bankroll_amount.
        assertEquals("2", order.getString("bankroll_status"));
        assertEquals(180.0, ((Document) ((java.util.List<?>) order.get("productList")).get(0)).getDouble("bankroll_amount"), 0.001);

        // Refund returns each level's charge exactly, and a second refund is refused without
        // paying again.
        assertEquals("SUCCESS", bankroll("refund", "{order_id: '" + O + "'}").getString("status"));
        assertEquals(400.0, balance(mLP), 0.001);
        assertEquals(500.0, balance(mLT), 0.001);
        assertEquals(300.0, balance(mM), 0.001);
        assertEquals("订单已退款", bankroll("refund", "{order_id: '" + O + "'}").getString("msg"));
        assertEquals(300.0, balance(mM), 0.001);
        // Six status-2 flows for the order: three charges and three refunds.
        assertEquals(6, STUBS.database.getCollection("def_bankroll_flow").countDocuments(new Document("order_id", O).append("status", "2")));
        assertEquals("3", STUBS.database.getCollection("def_order").find(new Document("_id", new ObjectId(O))).first().getString("pay_status"));
    }

    @Test
    public void consumeTakesEveryLineOfTheSameTeamProduct() throws Exception {
        chain("");
        // Adds a second line of the same team product, 1 of sku S2 at 50.
        Document second = Document.parse(product().replace("'S', product_price: 100, product_num: 2, product_amount: 200", "'S2', product_price: 50, product_num: 1, product_amount: 50"));
        STUBS.database.getCollection("def_order").updateOne(new Document("_id", new ObjectId(O)), new Document("$push", new Document("productList", second)));
        // Both lines are charged in one consume: G 150 x 0.7 = 105, P 199.8 x 0.8 = 159.84, T 250
        // x 0.9 = 225.
        ok(bankroll("consume", "{user_id: '" + M + "', order_id: '" + O + "'}"));
        assertEquals(295.0, balance(mLP), 0.001);     // 400 - (60 x 2 + 30) x (1 - 0.3)
        assertEquals(340.16, balance(mLT), 0.001);    // 500 - (79.9 x 2 + 40) x (1 - 0.2)
        assertEquals(75.0, balance(mM), 0.001);       // 300 - (100 x 2 + 50) x (1 - 0.1)
    }
}
