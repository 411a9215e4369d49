/*
 * Serves a paged order list for a team and all its child teams, with totals over every matching
 * order. It gets team ids from TeamAgent and builds one filter on def_order: active, created
 * within the dates, holding a product from those teams, with payment and status chosen by
 * query_type. That filter is run several times: counted and summed by product quantity, paged for
 * the list, and aggregated for the paid amount. For each listed order it may write logistics data
 * back, and it attaches sku spec names and signed image URLs and works out overtime and edit
 * rights for the caller. The overtime limit comes from def_order_param.
 */
package kr.soltadex.report.service.impl.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.Logistics;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.report.service.define.OrderSummaryService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * 订单汇总
 */
@Component
public class OrderSummaryServiceImpl implements OrderSummaryService {

    private static final Logger log = LogManager.getLogger(OrderSummaryServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    TeamAgent team_agent;

    /**
     * Signs product image URLs before they are returned.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Reads the filter and paging fields from the request data and, when it returns, answers
     * SUCCESS with code "0". A failure while enriching a single order is logged, and that order is
     * still listed.
     */
    @Override
    public DataResponse getData(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();

        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        String query_type = data.getString("query_type");
        String begin_date = data.getString("begin_date");
        String end_date = data.getString("end_date");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");

        // getIntValue gives 0 for an absent field, so the string check is what tells missing from
        // zero: page_num falls back to 0, the first page, and page_size to 100.
        if (StringUtils.isNull(data.getString("page_num"))) {
            page_num = 0;
        }

        if (StringUtils.isNull(data.getString("page_size"))) {
            page_size = 100;
        }

        JSONObject team_info = new JSONObject();
        JSONObject team = new JSONObject();
        team.put("team_id", team_id);
        // These flags ask for the given team plus all its descendants, so team_ids covers the
        // whole subtree.
        team.put("is_contains_self", "Y");
        team.put("is_all_child", "Y");
        try {
            team_info = team_agent.getData(team, "/team/getChildTeams");
        } catch (Exception e) {
            log.error("get team_info error:" + e.getLocalizedMessage(), e);
        }
        // The team ids arrive under "list" and feed the $in filter on productList.team_id, which
        // matches an order when any of its products belongs to one of those teams.
        List<String> team_ids = (List<String>) team_info.get("list");

        DBCollection dbCollection = mongoTemplate.getCollection("def_order");
        BasicDBObject query = new BasicDBObject();
        query.put("is_active", "Y");
        BasicDBObject created_date_query = new BasicDBObject();
        // created_date is compared as a string, so the bounds are the date strings with a time of
        // day appended, and matching depends on the stored dates ordering as text.
        created_date_query.put("$gte", begin_date + " 00:00:00");
        created_date_query.put("$lte", end_date + " 59:59:59");
        query.put("created_date", created_date_query);
        query.put("productList.team_id", new BasicDBObject("$in", team_ids));

        //判断是否超时  默认12小时未付款的订单 判定超时
        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        // Only the first document of def_order_param is read; its order_overdue_time, parsed as an
        // integer, replaces the default limit.
        DBObject dbObject = collection_order_param.findOne();
        int over_time = 12;
        if (null != dbObject && dbObject.containsField("order_overdue_time")) {
            over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());
        }

        // A query_type other than "0", "1" or "2", including none, leaves payment and order status
        // unfiltered.
        if ("1".equals(query_type)) {
            //未完成的订单
            query.put("order_status", "0");
            query.put("pay_status", "1");
        } else if ("2".equals(query_type)) {
            //已完成
            String[] order_status = "1,2".split(",");
            query.put("order_status", new BasicDBObject("$in", order_status));
            query.put("pay_status", "1");
        } else if ("0".equals(query_type)) {
            query.put("pay_status", "0");
        }
        // Pages are zero-based: page_num 2 with page_size 100 skips 200 orders and returns at most
        // the next 100, newest created_date first.
        DBCursor cursor = dbCollection
                .find(query)
                .skip(page_num * page_size)
                .limit(page_size)
                .sort(new BasicDBObject("created_date", -1));
        JSONArray orderList = new JSONArray();

        //获取订单总数
        DBCursor count_cursor = dbCollection.find(query);
        // This second cursor has no skip or limit, so the order count and the product count cover
        // every match rather than the current page.
        int orders_account = count_cursor.size();

        //获取这些订单里的商品总数
        int products_account = 0;
        while (count_cursor.hasNext()) {
            DBObject objectOrder = count_cursor.next();
            Map<String, Object> map = objectOrder.toMap();
            // Each product's product_num is parsed as an integer and added, and a product without
            // it adds nothing. E.g. two orders whose products hold 2, 1 and 3 units give 6.
            JSONArray products = JSONArray.parseArray(map.get("productList").toString());
            for (Object aProduct : products) {
                JSONObject temp_object = JSON.parseObject(aProduct.toString());
                if (StringUtils.isNotNull(temp_object.getString("product_num"))) {
                    products_account = products_account + Integer.parseInt(temp_object.getString("product_num"));
                }
            }
        }

        while (cursor.hasNext()) {
            DBObject objectOrder = cursor.next();
            Map<String, Object> map = objectOrder.toMap();
            Object id = map.get("_id");
            JSONArray products = JSONArray.parseArray(map.get("productList").toString());
            try {
                // Logistics are rewritten only when the order has exactly one logistics entry
                // flagged is_one "Y" and that entry has no product_list, an empty one, or one that
                // cannot be read as an array.
                if (null != map.get("logisticsList")) {

                    JSONArray logisticsList = JSONArray.parseArray(map.get("logisticsList").toString());
                    JSONArray new_logistics_list = new JSONArray();
                    if (logisticsList.size() == 1) {
                        JSONObject logistics = logisticsList.getJSONObject(0);
                        //判断是否为一件发货
                        if (logistics.containsKey("is_one") && "Y".equals(logistics.get("is_one"))) {
                            if (!logistics.containsKey("product_list")) {
                                // The order's full product list and its id are copied onto the
                                // entry, and the returned order map gets a one-element logistics
                                // list holding it.
                                logistics.put("product_list", products);
                                logistics.put("order_id", id.toString());
                                new_logistics_list.add(logistics);
                                map.put("logisticsList", new_logistics_list);

                                //使用upsert  修改订单中的logisticsList字段
                                Query order_query = new Query();
                                order_query.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                Update order_update = new Update();
                                order_update.set("logisticsList", new_logistics_list);
                                // The update goes to the collection mapped for Order; upsert
                                // inserts a document when no order matches this _id.
                                mongoTemplate.upsert(order_query, order_update, Order.class);

                                //修改物流记录中的productList字段
                                Query logistics_query = new Query();
                                logistics_query.addCriteria(Criteria.where("order_id").is(id.toString()));
                                Update logistics_update = new Update();
                                logistics_update.set("productList", products);
                                // The logistics record found by order_id gets the same products,
                                // and upsert creates one when the order has none.
                                mongoTemplate.upsert(logistics_query, logistics_update, Logistics.class);
                            }

                            if (logistics.containsKey("product_list")) {
                                try {
                                    // An empty product_list is filled and saved the same way as a
                                    // missing one.
                                    if (logistics.getJSONArray("product_list").size() == 0) {

                                        logistics.put("product_list", products);
                                        logistics.put("order_id", id.toString());
                                        new_logistics_list.add(logistics);
                                        map.put("logisticsList", new_logistics_list);

                                        //使用upsert  修改订单中的logisticsList字段
                                        Query order_query = new Query();
                                        order_query.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                        Update order_update = new Update();
                                        order_update.set("logisticsList", new_logistics_list);
                                        mongoTemplate.upsert(order_query, order_update, Order.class);

                                        //修改物流记录中的productList字段
                                        Query logistics_query = new Query();
                                        logistics_query.addCriteria(Criteria.where("order_id").is(id.toString()));
                                        Update logistics_update = new Update();
                                        logistics_update.set("productList", products);
                                        mongoTemplate.upsert(logistics_query, logistics_update, Logistics.class);
                                    }
                                } catch (Exception e) {
                                    // If reading product_list fails, for example because it is not
                                    // a JSON array, the entry is rebuilt and saved in the same
                                    // way.
                                    logistics.put("product_list", products);
                                    logistics.put("order_id", id.toString());
                                    new_logistics_list.add(logistics);
                                    map.put("logisticsList", new_logistics_list);

                                    //使用upsert  修改订单中的logisticsList字段
                                    Query order_query = new Query();
                                    order_query.addCriteria(Criteria.where("_id").is(new ObjectId(id.toString())));
                                    Update order_update = new Update();
                                    order_update.set("logisticsList", new_logistics_list);
                                    mongoTemplate.upsert(order_query, order_update, Order.class);

                                    //修改物流记录中的productList字段
                                    Query logistics_query = new Query();
                                    logistics_query.addCriteria(Criteria.where("order_id").is(id.toString()));
                                    Update logistics_update = new Update();
                                    logistics_update.set("productList", products);
                                    mongoTemplate.upsert(logistics_query, logistics_update, Logistics.class);
                                }
                            }
                        }
                    }
                }

                // Refund fields start empty and take the value of the last product that has one,
                // so with several refunded products the later one wins.
                String refund_good_status = "";
                String refund_kind = "";
                for (int i = 0; i < products.size(); i++) {
                    JSONObject product_obj = products.getJSONObject(i);
                    String sku_id = product_obj.getString("sku_id");
                    if (StringUtils.isNotNull(product_obj.get("refund_kind"))) {
                        refund_kind = product_obj.getString("refund_kind");
                    }
                    if (StringUtils.isNotNull(product_obj.get("refund_good_status"))) {
                        refund_good_status = product_obj.getString("refund_good_status");
                    }
                    if (StringUtils.isNotNull(sku_id)) {
                        // Each product with a sku_id gets that sku nested under "sku", with its
                        // spec and spec item names filled in.
                        Sku sku = getItemsBysku(sku_id);
                        if (null != sku) {
                            product_obj.put("sku", JSONObject.parse(sku.toString()));
                        }
                    }
                    JSONArray product_image_url = product_obj.getJSONArray("product_image_url");
                    JSONArray img = new JSONArray();
                    // Every image_url is replaced by the URL that aliCDNUrlAuth signs, and the
                    // unsigned list is kept under product_image_url_old.
                    for (int j = 0; j < product_image_url.size(); j++) {
                        String url = product_image_url.getJSONObject(j).getString("image_url");
                        JSONObject image = new JSONObject();
                        image.put("image_url", aliCDNUrlAuth.getAuthURLA(url));
                        img.add(image);
                    }
                    product_obj.put("product_image_url", img);
                    product_obj.put("product_image_url_old", product_image_url);
                }
                map.put("productList", products);
                map.put("refund_kind", refund_kind);
                map.put("refund_good_status", refund_good_status);

            } catch (Exception e) {
                // An exception in the logistics or product handling is logged at info level. The
                // order is still listed, with whatever changes were made before the failure.
                log.info(e, e);
            }

            //判断该笔订单是否超时
            String currentTimeInString = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            String create_date = StringUtils.valueOf(map.get("created_date"));
            String pay_status = map.get("pay_status").toString();
            // An explicit expired_time takes precedence and is compared as a string with the
            // current time. A later expiry means the order is not overtime and is echoed as
            // over_time; otherwise the order is overtime.
            if (StringUtils.isNotNull(map.get("expired_time"))) {
                if (String.valueOf(map.get("expired_time")).compareTo(currentTimeInString) > 0) {
                    map.put("is_overtime", "false");
                    map.put("over_time", String.valueOf(map.get("expired_time")));
                } else {
                    map.put("is_overtime", "true");
                }
            } else {
                // Without expired_time, the distance that TimeUtils reports between creation and
                // now is compared to over_time. E.g. with a limit of 12 and a distance of 13, an
                // unpaid order is overtime, while a paid one is not and gets over_time 12.
                if (TimeUtils.getDistanceTimes(create_date, currentTimeInString) >= over_time) {
                    if (!"1".equals(pay_status)) {
                        map.put("is_overtime", "true");
                    } else {
                        map.put("is_overtime", "false");
                        map.put("over_time", over_time);
                    }
                } else {
                    map.put("is_overtime", "false");
                }
            }
            // The ObjectId is returned as the string field id in place of _id.
            map.put("id", id.toString());
            map.remove("_id");
            String order_url = map.get("order_url").toString();
            map.put("order_url", order_url);
            // Edit and remove rights are set only when both the order and the request carry a user
            // id. They are "true" only for the order's owner, and otherwise the fields are absent.
            if (StringUtils.isNotNull(map.get("user_id"))) {
                String user_id_ = map.get("user_id").toString();
                if (StringUtils.isNotNull(user_id)) {
                    if (!user_id.equals(user_id_)) {
                        map.put("can_edit", "false");
                        map.put("can_remove", "false");
                    } else {
                        map.put("can_edit", "true");
                        map.put("can_remove", "true");
                    }
                }
            }
            orderList.add(map);
        }

        //获取总的订单金额
        BasicDBObject match = new BasicDBObject();
        match.put("$match", query);

        BasicDBObject group = new BasicDBObject();
        // A single $group with a constant _id sums order_amount_pay over the same unpaged filter,
        // so the loop below sees at most one row. With no matching orders the total stays 0.0.
        group.put("$group", new BasicDBObject("_id", 1).append("amount_trade_all", new BasicDBObject("$sum", "$order_amount_pay")));

        JSONObject order_list = new JSONObject();
        order_list.put("orderList", orderList);
        AggregationOutput output_amount = dbCollection.aggregate(match, group);

        Double amount_trade_all = 0.0;
        for (DBObject result_view : output_amount.results()) {
            BasicDBObject result_row = (BasicDBObject) result_view;
            amount_trade_all = result_row.getDouble("amount_trade_all");
        }
        // trade_all_amount passes through NumberUtil.keepPrecision, while the two counts are the
        // unpaged totals computed earlier.
        order_list.put("trade_all_amount", NumberUtil.keepPrecision(amount_trade_all));
        order_list.put("orders_account", orders_account);
        order_list.put("products_account", products_account);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(order_list);
    }

    /**
     * Loads a sku by its ObjectId string and fills spec_name and spec_item_name into each spec
     * entry, using "" when the spec or item is not found; it returns null when there is no such
     * sku. new ObjectId throws IllegalArgumentException for a string that is not a valid id. Each
     * spec entry costs two further queries, and this runs once per listed product that has a
     * sku_id.
     */
    private Sku getItemsBysku(String sku_id) {
        Query query = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
        Sku sku = mongoTemplate.findOne(query, Sku.class);
        if (null == sku) {
            return null;
        }
        JSONArray spec_array = sku.getSpec_array();
        JSONArray new_spec = new JSONArray();
        for (int i = 0; i < spec_array.size(); i++) {
            JSONObject spec_obj = spec_array.getJSONObject(i);
            String spec_id = spec_obj.getString("spec_id");
            String spec_item_id = spec_obj.getString("spec_item_id");
            Query querySpec = new Query(Criteria.where("_id").is(new ObjectId(spec_id)));
            Spec spec = mongoTemplate.findOne(querySpec, Spec.class);
            if (spec != null) {
                spec_obj.put("spec_name", spec.getName());
            } else {
                spec_obj.put("spec_name", "");
            }

            Query querySpecItem = new Query(Criteria.where("_id").is(new ObjectId(spec_item_id)));
            SpecItem specItem = mongoTemplate.findOne(querySpecItem, SpecItem.class);
            if (specItem != null) {
                spec_obj.put("spec_item_name", specItem.getName());
            } else {
                spec_obj.put("spec_item_name", "");
            }

            new_spec.add(spec_obj);
        }
        sku.setSpec_array(new_spec);
        return sku;
    }
}
