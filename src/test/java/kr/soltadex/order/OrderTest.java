/*
 * Drives the offline-push endpoint "/order/createOffline" against one seeded paid or unpaid order,
 * its seller, SKU and corporation. Each test seeds data with data(), calls push(), then checks two
 * things: what the stub platform recorded in stub_offline_order, and the create_offline_status and
 * create_offline_result written back onto the stored order.
 */
package kr.soltadex.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.ServiceTest;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Test;

public class OrderTest extends ServiceTest {
    /**
     * Each test gets a fresh instance and so fresh ids; order is stored both as the _id and as the
     * order_id field.
     */
    private final String order = newId(), sku = newId(), seller = newId();

    /**
     * order_no is a raw JSON fragment spliced in with its own trailing comma, so passing "" leaves
     * the field out of the order entirely.
     */
    private void data(String pay_status, String order_no) {
        insert("def_user", "{_id: {$oid: '" + seller + "'}, user_name: 'Kim', phone: '01012345678'}");
        insert("def_sku", "{_id: {$oid: '" + sku + "'}, outter_id: 'OUT-7', code: 'SKU-7'}");
        // The offline URL points at the local stub platform's port, so the push never leaves the
        // test process.
        insert("def_corp", "{corp_code: 'C1', offline_url: 'http://127.0.0.1:" + STUBS.platform.getPort() + "/offline/createOrder'}");
        insert("def_order", "{_id: {$oid: '" + order + "'}, order_id: '" + order + "', " + order_no + " pay_status: '" + pay_status
                + "', user_id: '" + seller + "', coupon_id_array: ['CP1', 'CP2'], order_amount_pay: 30.0,"
                + " productList: [{corp_code: 'C1', sku_id: '" + sku + "', product_num: 2, product_price: 15.0, product_amount: 30.0}]}");
    }

    private Document storedOrder() {
        return STUBS.database.getCollection("def_order").find(new Document("_id", new ObjectId(order))).first();
    }

    private JSONObject push() throws Exception {
        JSONObject data = new JSONObject();
        data.put("order_id", order);
        return call("/order/createOffline", data);
    }

    @Test
    public void pushesAPaidOrderAndRecordsTheReply() throws Exception {
        data("1", "order_no: 'NO-1',");
        assertEquals("SUCCESS", push().getString("status"));

        Document pushed = STUBS.database.getCollection("stub_offline_order").find().first();
        assertEquals("CP1,CP2", pushed.getString("coupon_nos"));
        Document line = pushed.getList("productList", Document.class).get(0);
        assertEquals("OUT-7", line.getString("sku_outer_id"));
        assertEquals("SKU-7", line.getString("sku_no"));
        // The pushed product line carries the SKU's outter_id and code as sku_outer_id and sku_no,
        // and corp_code must be dropped from it.
        assertFalse(line.containsKey("corp_code"));
        assertEquals("2", storedOrder().getString("create_offline_status"));
        assertEquals("SUCCESS", JSONObject.parseObject(storedOrder().getString("create_offline_result")).getString("status"));
    }

    @Test
    public void marksTheOrderWhenTheOfflineSystemRefusesIt() throws Exception {
        // This test differs from the first only in the missing order_no; the stub refuses such an
        // order. The endpoint still answers SUCCESS but marks the order with status "1" and stores
        // the FAILED reply.
        data("1", "");
        assertEquals("SUCCESS", push().getString("status"));
        assertEquals("1", storedOrder().getString("create_offline_status"));
        assertEquals("FAILED", JSONObject.parseObject(storedOrder().getString("create_offline_result")).getString("status"));
    }

    @Test
    public void refusesAnUnpaidOrderAndLeavesItUntouched() throws Exception {
        data("0", "order_no: 'NO-1',");
        JSONObject response = push();
        assertEquals("FAILED", response.getString("status"));
        assertEquals("支付状态不正确，不同步到线下", response.getString("msg"));
        assertNull(STUBS.database.getCollection("stub_offline_order").find().first());
        // An unpaid order (pay_status "0") is refused before any push: the stub saw nothing and no
        // status field was added.
        assertNull(storedOrder().get("create_offline_status"));
    }
}
