/*
 * Models a singly linked chain of nodes, each holding a type, a team id and a product id, all
 * sharing one order's product info, id and number. The chain grows at the front: put returns a new
 * head that points at the old one, so callers must keep the returned node. Iterating from a node
 * walks the nodes after it, not the node itself.
 */
package kr.soltadex.order.service.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;

/**
 * 团队商品层级
 *
 */
public class TeamProductHierarchy implements Iterable<TeamProductHierarchy> {

    public String getType() {
        return type;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public JSONObject getOrderProductInfo() {
        return orderProductInfo;
    }

    private String type;

    private String teamId;

    private String productId;

    private String orderId;

    private String orderNo;

    private JSONObject orderProductInfo;

    public TeamProductHierarchy(JSONObject order_product_info, String type, String team_id, String product_id, String order_id, String order_no) {
        this.type = type;
        this.teamId = team_id;
        this.productId = product_id;
        this.orderId = order_id;
        this.orderNo = order_no;
        this.orderProductInfo = order_product_info;
    }

    /**
     * The new node reuses this node's order product info, order id and order number and links to
     * this node, which stays unchanged; for example, a.put(...) returning b gives the chain b ->
     * a.
     */
    public TeamProductHierarchy put(String type, String team_id, String product_id) {
        TeamProductHierarchy pre = new TeamProductHierarchy(this.orderProductInfo, type, team_id, product_id, orderId, orderNo);
        pre.next = this;
        return pre;
    }

    private TeamProductHierarchy next;

    public TeamProductHierarchy getNext() {
        return next;
    }

    @Override
    public Iterator<TeamProductHierarchy> iterator() {
        return new ProductHierarchyIterator();
    }

    private class ProductHierarchyIterator implements Iterator<TeamProductHierarchy> {

        private TeamProductHierarchy current = TeamProductHierarchy.this;

        @Override
        public boolean hasNext() {
            // The cursor starts on the owning node and next() steps forward before returning, so
            // iterating from b in b -> a yields only a.
            return this.current.next != null;
        }

        @Override
        public TeamProductHierarchy next() {
            this.current = this.current.next;
            return this.current;
        }
    }
}
