/*
 * Tests the /teamMemmberCommission endpoints over a child team whose product comes from its parent
 * team's product. paidOrder() seeds the two-level hierarchy, the grade rule and an order,
 * calculate() computes the personal and team commissions, and row() reads the first stored
 * commission of a type. Later tests link commissions to an order detail, fill in missing product
 * figures, recreate a deleted middle-level commission, and export and join CSV files. The service
 * writes its CSV output into the working directory. Each test therefore snapshots the existing CSV
 * names at construction, newCsv() finds the one new file, and the @After method deletes every CSV
 * the test added.
 */
package kr.soltadex.order;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.soltadex.ServiceTest;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Test;

public class TeamMemberCommissionTest extends ServiceTest {
    /**
     * The working directory, where the exported CSV files appear and where the join test writes
     * its input files.
     */
    private static final File DIR = new File(System.getProperty("user.dir"));
    /**
     * JUnit builds a new instance for each test method, so this snapshot is taken just before each
     * test runs.
     */
    private final Set<String> csv_before = csvFiles();
    private final String child = newId(), parent = newId(), leader = newId(), user = newId(), product = newId(), child_tp = newId();

    /** A paid order of 100.0 of the product of team child, under the product of its parent team: the buyer's grade g1 gives 0.1, child's grade g2 in parent 0.15. */
    private String paidOrder(String pay_status, double ratio, String deduction_type) {
        String rule = newId(), parent_tp = newId(), order = newId();
        insert("def_team", "{_id: {$oid: '" + child + "'}, leader: '" + leader + "'}", "{_id: {$oid: '" + parent + "'}, leader: '" + newId() + "'}");
        // The grade g2 given here sets the child team's scale in the parent.
        insert("def_team_child", "{from_team_id: '" + child + "', to_team_id: '" + parent + "', is_active: 'Y', team_grade_id: 'g2'}");
        insert("def_team_member", "{team_id: '" + child + "', user_id: '" + user + "', is_active: 'Y', grade_id: 'g1'}");
        insert("def_team_commission_rule", "{_id: {$oid: '" + rule + "'}, grades: [{grade_id: 'g1', grade_scale: 0.1}, {grade_id: 'g2', grade_scale: 0.15}]}");
        // The child's team product points at the parent's through from_team_product_id, which is
        // how the calculation reaches the parent level. Both levels use the same rule.
        insert("def_team_product", "{_id: {$oid: '" + parent_tp + "'}, team_id: '" + parent + "', product_id: '" + product + "', team_commission_rule_id: '" + rule + "'}",
                "{_id: {$oid: '" + child_tp + "'}, team_id: '" + child + "', product_id: '" + product + "', from_team_id: '" + parent
                        + "', from_team_product_id: '" + parent_tp + "', team_commission_rule_id: '" + rule + "'}");
        // order_amount_pay 120.0 is the price times the quantity, while the product line's
        // product_amount 100.0 is what the scales apply to.
        insert("def_order", "{_id: {$oid: '" + order + "'}, order_id: '" + order + "', order_no: 'NO1', user_id: '" + user + "', pay_status: '" + pay_status
                + "', order_amount_pay: 120.0, ratio: " + ratio + ", deduction_type: '" + deduction_type + "', created_date: '2024-05-01 10:00:00', pay_date: '2024-05-01 10:05:00', productList: ["
                + product(child_tp) + "]}");
        return order;
    }

    private String product(String team_product_id) {
        // standard_amount comes out as 60.0 × 2 = 120.0 and sales_amount as the product_amount
        // 100.0, as the tests assert.
        return "{team_id: '" + child + "', team_product_id: '" + team_product_id + "', product_id: '" + product + "', product_price: 60.0, product_num: 2, product_amount: 100.0}";
    }

    private JSONObject calculate(String order) throws Exception {
        return call("/teamMemmberCommission/commissionCalculate", new JSONObject().fluentPut("order_id", order));
    }

    private static Document row(String type) {
        return STUBS.database.getCollection("def_team_member_commission").find(new Document("type", type)).first();
    }

    private static void assertSuccess(JSONObject response) {
        assertEquals(response.toJSONString(), "SUCCESS", response.getString("status"));
    }

    @Test
    public void calculatesThePersonalAndTeamCommissionOfAPaidOrderAgainOnEachCall() throws Exception {
        String order = paidOrder("1", 0, "1");
        assertSuccess(calculate(order));
        // A second calculation still leaves two rows, so recalculating replaces the order's
        // commissions rather than adding more.
        assertSuccess(calculate(order));
        assertEquals(2, STUBS.database.getCollection("def_team_member_commission").countDocuments());
        Document personal = row("personal"), team = row("team");
        // Personal: 0.1 × 100.0 = 10.0, and parent_amount 0.15 × 100.0 = 15.0. The personal row
        // points to the team row through team_member_commission_id.
        assertEquals(Arrays.asList(user, child, child, 0.1, 10.0, 10.0, 15.0, team.getObjectId("_id").toHexString()),
                Arrays.asList(personal.get("user_id"), personal.get("team_id"), personal.get("from_team_id"), personal.get("scale"), personal.get("amount"),
                        personal.get("income_amount"), personal.get("parent_amount"), personal.get("team_member_commission_id")));
        // Team: amount 15.0 minus the child's 10.0 leaves an income of 5.0, over 2 units.
        assertEquals(Arrays.asList(leader, child, parent, 0.15, 15.0, 10.0, 5.0, 2, 120.0, 100.0),
                Arrays.asList(team.get("user_id"), team.get("team_id"), team.get("from_team_id"), team.get("scale"), team.get("amount"),
                        team.get("child_amount"), team.get("income_amount"), team.get("product_count"), team.get("standard_amount"), team.get("sales_amount")));
        Document order_product = STUBS.database.getCollection("def_order").find().first().getList("productList", Document.class).get(0);
        assertEquals("1", order_product.get("commission_status"));
        // The order's product line records the personal commission of 10.0.
        assertEquals(10.0, order_product.get("commission_amount"));
    }

    @Test
    public void deductsTheOrderRatioFromThePersonalCommissionOrSpreadsItOverTheIncomes() throws Exception {
        assertSuccess(calculate(paidOrder("1", 0.02, "1")));
        // Type "1" takes the whole ratio from the personal commission: 0.02 × 100.0 = 2.0, so 10.0
        // − 2.0 = 8.0. The team amount stays 15.0, and its income becomes 15.0 − 8.0 = 7.0.
        assertEquals(Arrays.asList(2.0, 8.0, 15.0, 8.0, 7.0), Arrays.asList(row("personal").get("ratio_amount"), row("personal").get("amount"),
                row("team").get("amount"), row("team").get("child_amount"), row("team").get("income_amount")));

        // paidOrder reuses this instance's ids, so everything is dropped before seeding the second
        // scenario.
        STUBS.database.drop();
        assertSuccess(calculate(paidOrder("1", 0.02, "2")));
        // Type "2" fits a split of the 2.0 by the incomes 10.0 and 5.0 out of 15.0: 1.33 and 0.67.
        // That gives 10.0 − 1.33 = 8.67 and 15.0 − 0.67 = 14.33, and an income of 14.33 − 8.67 =
        // 5.66.
        assertEquals(Arrays.asList(1.33, 8.67, 14.33, 0.67, 8.67, 5.66), Arrays.asList(row("personal").get("ratio_amount"), row("personal").get("amount"),
                row("personal").get("parent_amount"), row("team").get("ratio_amount"), row("team").get("child_amount"), row("team").get("income_amount")));
    }

    @Test
    public void refusesAnOrderThatIsNotPaid() throws Exception {
        JSONObject response = calculate(paidOrder("0", 0, "1"));
        assertEquals("FAILED", response.getString("status"));
        assertEquals("订单信息有误", response.getString("msg"));
        assertEquals(0, STUBS.database.getCollection("def_team_member_commission").countDocuments());
    }

    @Test
    public void keepsTheCommissionsOfAnOrderNoLongerPaidOrOfAProductAlreadyCommissioned() throws Exception {
        String order = paidOrder("1", 0, "1");
        assertSuccess(calculate(order));
        STUBS.database.getCollection("def_order").updateOne(new Document(), new Document("$set", new Document("pay_status", "0")));
        // Once the order is no longer paid, calculation is refused and the earlier rows stay.
        assertEquals("FAILED", calculate(order).getString("status"));
        assertEquals(2, STUBS.database.getCollection("def_team_member_commission").countDocuments());
        // When the product line is marked is_commission "Y", the calculation succeeds but writes
        // nothing new.
        STUBS.database.getCollection("def_order").updateOne(new Document(), new Document("$set", new Document("pay_status", "1").append("productList.0.is_commission", "Y")));
        assertSuccess(calculate(order));
        assertEquals(2, STUBS.database.getCollection("def_team_member_commission").countDocuments());
    }

    @Test
    public void listsTheCommissionsOfATeam() throws Exception {
        assertSuccess(calculate(paidOrder("1", 0, "1")));
        JSONObject response = call("/teamMemmberCommission/queryTeamMemberCommission", new JSONObject().fluentPut("team_id", child));
        assertSuccess(response);
        Set<String> ids = new HashSet<>();
        for (Object row : response.getJSONObject("data").getJSONArray("message")) {
            ids.add(((JSONObject) row).getString("id"));
        }
        // The team's listing holds exactly the two rows of its order, matched by id.
        assertEquals(new HashSet<>(Arrays.asList(row("personal").getObjectId("_id").toHexString(), row("team").getObjectId("_id").toHexString())), ids);
    }

    @Test
    public void fillsTheProductFiguresOfCommissionsWithoutThem() throws Exception {
        // The personal row has product_info but no figures. The team row already has product_count
        // 5, and the count of 1 shows it is left alone.
        insert("def_team_member_commission", "{type: 'personal', product_info: " + product(child_tp) + "}", "{type: 'team', product_count: 5}");
        JSONObject response = call("/teamMemmberCommission/initTeamCommission", new JSONObject().fluentPut("init", "Y"));
        assertSuccess(response);
        assertEquals(1, response.getJSONObject("data").getIntValue("count"));
        assertEquals(Arrays.asList(2, 120.0, 100.0), Arrays.asList(row("personal").get("product_count"), row("personal").get("standard_amount"), row("personal").get("sales_amount")));
        assertEquals(5, row("team").get("product_count"));
    }

    /** The order's detail, with the order's one product line. */
    private String orderDetail(String order) {
        String detail = newId();
        insert("def_order_detail", "{_id: {$oid: '" + detail + "'}, order_id: '" + order + "', order_no: 'NO1', order_time: '2024-05-01 10:00:00', creator_id: '" + user
                + "', order_amount_pay: 120.0, order_vip: {vip_id: 'v1'}, productList: " + product(child_tp) + "}");
        return detail;
    }

    private void initTeamMemberCommission(String order) throws Exception {
        assertSuccess(call("/teamMemmberCommission/initTeamMemberCommission", new JSONObject().fluentPut("order_id", order)));
    }

    @Test
    public void linksTheCommissionsOfAnOrderToItsOrderDetail() throws Exception {
        String order = paidOrder("1", 0, "1");
        assertSuccess(calculate(order));
        // Removes the links the calculation wrote, so the init call below must rebuild them from
        // the order detail.
        STUBS.database.getCollection("def_team_member_commission").updateMany(new Document(), new Document("$unset", new Document("parent_amount", "").append("team_member_commission_id", "")));
        String detail = orderDetail(order);
        initTeamMemberCommission(order);
        Document personal = row("personal"), team = row("team");
        // The personal row gets the detail id, the detail's vip, the 15.0 parent amount and the
        // link to the team row, with is_recive_parent_amount "N".
        assertEquals(Arrays.asList(detail, "v1", 15.0, team.getObjectId("_id").toHexString(), "N"), Arrays.asList(personal.get("order_detail_id"), personal.get("vip_id"),
                personal.get("parent_amount"), personal.get("team_member_commission_id"), personal.get("is_recive_parent_amount")));
        // The team row is the top level, so its link is the empty string.
        assertEquals(Arrays.asList(detail, "v1", ""), Arrays.asList(team.get("order_detail_id"), team.get("vip_id"), team.get("team_member_commission_id")));
    }

    @Test
    public void givesNoVipToTheCommissionsOfAnOrderDetailWithoutOne() throws Exception {
        String order = paidOrder("1", 0, "1"), other = newId();
        assertSuccess(calculate(order));
        // Duplicates the order under a new id, so the two orders differ only in whether their
        // detail has an order_vip.
        Document copy = STUBS.database.getCollection("def_order").find().first().append("_id", new ObjectId(other)).append("order_id", other);
        STUBS.database.getCollection("def_order").insertOne(copy);
        assertSuccess(calculate(other));
        orderDetail(order);
        insert("def_order_detail", "{order_id: '" + other + "', order_no: 'NO2', order_time: '2024-05-01 11:00:00', creator_id: '" + user + "', order_amount_pay: 120.0, productList: " + product(child_tp) + "}");
        // With no order_id, every order is processed. The detail without order_vip still gets
        // linked, but vip_id is left null.
        assertSuccess(call("/teamMemmberCommission/initTeamMemberCommission", new JSONObject()));
        Document personal = STUBS.database.getCollection("def_team_member_commission").find(new Document("order_id", other).append("type", "personal")).first();
        assertEquals(Arrays.asList(true, null), Arrays.asList(personal.containsKey("order_detail_id"), personal.get("vip_id")));
    }

    @Test
    public void leavesTheCommissionsOfAnOrderDetailWhoseParentTeamProductIsGone() throws Exception {
        String order = paidOrder("1", 0, "1");
        assertSuccess(calculate(order));
        // With the parent's team product gone, the earlier link and parent_amount are left as they
        // were.
        STUBS.database.getCollection("def_team_product").deleteOne(new Document("team_id", parent));
        orderDetail(order);
        initTeamMemberCommission(order);
        assertEquals(Arrays.asList(row("team").getObjectId("_id").toHexString(), 15.0), Arrays.asList(row("personal").get("team_member_commission_id"), row("personal").get("parent_amount")));
    }

    @Test
    public void insertsAMissingMiddleLevelAsTheCalculationWritesItAndFindsItAgain() throws Exception {
        String order = paidOrder("1", 0, "1"), grand = newId(), grand_tp = newId(), rule = newId();
        // Adds a grand team above parent with its own rule at scale 0.2, and chains parent's team
        // product to it, so the calculation writes three rows.
        insert("def_team", "{_id: {$oid: '" + grand + "'}, leader: '" + newId() + "'}");
        insert("def_team_child", "{from_team_id: '" + parent + "', to_team_id: '" + grand + "', is_active: 'Y', team_grade_id: 'g2'}");
        insert("def_team_commission_rule", "{_id: {$oid: '" + rule + "'}, grades: [{grade_id: 'g2', grade_scale: 0.2}]}");
        insert("def_team_product", "{_id: {$oid: '" + grand_tp + "'}, team_id: '" + grand + "', product_id: '" + product + "', team_commission_rule_id: '" + rule + "'}");
        STUBS.database.getCollection("def_team_product").updateOne(new Document("team_id", parent), new Document("$set", new Document("from_team_product_id", grand_tp)));
        assertSuccess(calculate(order));
        // Deletes the middle row (child level, from parent) and remembers the top row (parent
        // level, from grand).
        Document middle = STUBS.database.getCollection("def_team_member_commission").findOneAndDelete(new Document("from_team_id", parent));
        String top = STUBS.database.getCollection("def_team_member_commission").find(new Document("from_team_id", grand)).first().getObjectId("_id").toHexString();
        orderDetail(order);
        // The second run must find the row the first run reinserted. The count stays at 3, and the
        // personal row keeps pointing at that same row.
        for (int run = 0; run < 2; run++) {
            initTeamMemberCommission(order);
            assertEquals(3, STUBS.database.getCollection("def_team_member_commission").countDocuments());
            Document inserted = STUBS.database.getCollection("def_team_member_commission").find(new Document("from_team_id", parent)).first();
            assertEquals(Arrays.asList(middle.get("team_id"), middle.get("user_id"), top), Arrays.asList(inserted.get("team_id"), inserted.get("user_id"), inserted.get("team_member_commission_id")));
            assertEquals(inserted.getObjectId("_id").toHexString(), row("personal").get("team_member_commission_id"));
        }
    }

    @Test
    public void exportsThePersonalCommissionsWithTheTeamCommissionsAboveThem() throws Exception {
        String order = paidOrder("1", 0, "1");
        assertSuccess(calculate(order));
        // Exports the personal commissions of the product, each followed by the team levels above
        // it.
        assertSuccess(call("/teamMemmberCommission/exportGraduallyCommission", new JSONObject().fluentPut("product_id_array", new JSONArray().fluentAdd(product))));
        List<String> lines = Files.readAllLines(newCsv().toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        assertEquals(18, lines.get(0).split(",").length);
        // Nine filled columns: team, order, product, user, 10.0, 0.1, then the level above as
        // child, 0.15 and 15.0. Three empty triples follow, making 18 columns.
        assertEquals("\"" + child + "\",\"" + order + "\",\"" + product + "\",\"" + user + "\",\"10.0\",\"0.1\",\"" + child + "\",\"0.15\",\"15.0\"" + String.join("", Collections.nCopies(3, ",\"\",\"\",\"\"")), lines.get(1));
    }

    @Test
    public void joinsTheOrderLinesToTheCommissionLinesOfTheSameOrderProduct() throws Exception {
        // Thirty quoted fields, with the order id at index 25 and the product id at index 27,
        // where the join reads them.
        String[] order_fields = new String[30];
        Arrays.fill(order_fields, "x");
        order_fields[25] = "O1";
        order_fields[27] = "P1";
        String order_line = "\"" + String.join("\",\"", order_fields) + "\"";
        File orders = new File(DIR, newId() + ".csv"), commissions = new File(DIR, newId() + ".csv");
        Files.write(orders.toPath(), ("\"order title\"\n" + order_line + "\n").getBytes(StandardCharsets.UTF_8));
        // The commission file has the order and the product in its sixth and seventh columns.
        Files.write(commissions.toPath(), "a,b,c,d,e,order,product\n1,2,3,4,5,O1,P1\n".getBytes(StandardCharsets.UTF_8));
        assertSuccess(call("/teamMemmberCommission/dispose", new JSONObject().fluentPut("order_path", orders.getName()).fluentPut("commission_path", commissions.getName())));
        // The headers are concatenated, and each commission line gets the whole matching order
        // line appended. The two input files are excluded when looking for the output.
        assertEquals(Arrays.asList("a,b,c,d,e,order,product,\"order title\"", "1,2,3,4,5,O1,P1," + order_line),
                Files.readAllLines(newCsv(orders.getName(), commissions.getName()).toPath(), StandardCharsets.UTF_8));
    }

    private static Set<String> csvFiles() {
        Set<String> names = new HashSet<>();
        for (File file : DIR.listFiles((dir, name) -> name.endsWith(".csv"))) {
            names.add(file.getName());
        }
        return names;
    }

    /** The one CSV file written since the test began, but for the given ones. */
    private File newCsv(String... known) {
        Set<String> added = csvFiles();
        added.removeAll(csv_before);
        added.removeAll(Arrays.asList(known));
        // Fails, listing the names, unless exactly one CSV file is new.
        assertEquals(added.toString(), 1, added.size());
        return new File(DIR, added.iterator().next());
    }

    @After
    public void deleteCsvFiles() {
        for (String name : csvFiles()) {
            // Deletes both the files the service wrote and the inputs the join test created.
            if (!csv_before.contains(name)) {
                new File(DIR, name).delete();
            }
        }
    }
}
