/*
 * Sends a paid order to its corporation's offline system. The order is read from def_order with a
 * field projection and must have pay status "1". The seller's phone comes from the user service.
 * Each product line gets its outer id and barcode from def_sku, and the target URL is the
 * corporation's offline_url in def_corp. The order JSON is changed in place, posted as a
 * CreateOrder request, and the raw reply plus a status flag are written back to the order. Most
 * lookup failures return FAILED with code "-1" before any later step runs.
 */
package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.HashMap;
import java.util.Map;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.order.service.OrderService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {
    private static final Logger log = LogManager.getLogger(OrderServiceImpl.class);

    /**
     * Used with raw driver collections (def_order, def_sku, def_corp), not mapped entities.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    DataAgent dataAgent;
    /**
     * Called with path "/user/info" to find the seller behind the order's user_id.
     */
    @Autowired
    UserAgent user_agent;


    /**
     * Expects request data to hold order_id as an ObjectId hex string. The result is SUCCESS with
     * code "0" whenever the HTTP post returns a readable body, even if the offline system rejects
     * the order; that verdict only goes into the stored create_offline_status.
     */
    @Override
    public DataResponse createOffline(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        log.error("createOffline data:" + request.getData());

        JSONObject param = request.getData();
        if (param == null || param.isEmpty()) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("参数不能为空");
        }
        String orderId = param.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("请维护要同步的订单");
        }

        BasicDBObject orderQuery = new BasicDBObject();
        try {
            // The ObjectId constructor throws on a string that is not valid ObjectId hex, so a
            // malformed order_id is reported as a failed order query.
            orderQuery.put("_id", new ObjectId(orderId));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("查询订单失败");
        }

        // Projection of the fields sent offline: a field missing here never reaches the remote
        // system. The dotted productList and logisticsList paths keep only those subfields of each
        // array element.
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("created_date", "1");
        showKey.put("type", "1");
        showKey.put("corp_code", "1");
        showKey.put("is_online_pay", "1");
        showKey.put("order_amount_pay", "1");
        showKey.put("order_no", "1");
        showKey.put("pay_status", "1");
        showKey.put("create_offline_status", "1");
        showKey.put("coupon_id_array", "1");
        showKey.put("user_id", "1");
        showKey.put("discount_amount", "1");
        showKey.put("express_info", "1");
        showKey.put("stock_phone", "1");
        showKey.put("productList.corp_code", "1");
        showKey.put("productList.sku_id", "1");
        showKey.put("productList.sku_outer_id", "1");
        showKey.put("productList.product_num", "1");
        showKey.put("productList.product_price", "1");
        showKey.put("productList.product_amount", "1");
        showKey.put("trade_type", "1");
        showKey.put("logisticsList.logistics_code", "1");

        DBObject dbObject = null;
        try {
            dbObject = mongoTemplate.getCollection("def_order").findOne(orderQuery, showKey);
        } catch (Exception e) {
            log.error("get order by:" + orderQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("查询订单失败");
        }
        // findOne returns null when no order has this _id.
        if (dbObject == null) {
            log.error("not find order by:" + orderQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("查询订单失败");
        }

        // Drops the ObjectId _id and sends the caller's order_id string as "id" instead.
        Map map = dbObject.toMap();
        map.remove("_id");
        map.put("id", orderId);

        JSONObject orderInfo = null;
        try {
            // The round trip through a JSON string turns nested driver objects and lists into
            // JSONObject and JSONArray, so getJSONArray works further down. A parse failure is
            // only logged and then caught by the empty check below.
            orderInfo = JSONObject.parseObject(JSON.toJSONString(map));
        } catch (Exception e) {
            log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
        }
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("dbobject to jsonobject error");
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("查询订单失败");
        }

        String payStatus = orderInfo.getString("pay_status");
        // Only pay_status "1" goes on; getString also turns a stored number 1 into "1".
        if (!"1".equals(payStatus)) {
            log.error("pay status:" + payStatus);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("支付状态不正确，不同步到线下");
        }

        String user_id = orderInfo.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            log.error("user id is null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取订单销售失败");
        }
        JSONObject user_param = new JSONObject();
        user_param.put("user_id", user_id);
        JSONObject user_info = null;
        try {
            user_info = user_agent.getData(user_param, "/user/info");
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取订单销售失败");
        }
        // The user service wraps the record in a "user" object, which is unwrapped here before the
        // phone is read.
        if (user_info != null && !user_info.isEmpty()) {
            user_info = user_info.getJSONObject("user");
        }
        if (user_info == null || user_info.isEmpty()) {
            log.error("not find user from rest:" + user_param);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取订单销售失败");
        }
        // The phone becomes the request source for the offline call.
        String phone = user_info.getString("phone");
        if (StringUtils.isNull(phone)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("销售人员未维护手机");
        }

        String corpCode = null;
        JSONArray productArray = orderInfo.getJSONArray("productList");
        if (productArray == null || productArray.isEmpty()) {
            log.error("dbobject to jsonobject error");
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("订单明细有误");
        }

        String skuId = null;
        JSONObject productInfo = null;
        JSONArray skuIdArray = new JSONArray();
        int productLength = productArray.size();
        //替换本地字段为接口字段
        JSONObject productMap = new JSONObject();
        // corpCode comes from the first product line with a non-empty corp_code, and later lines'
        // codes are ignored. corp_code is removed from every line so it is not sent. Lines without
        // sku_id stay in the order but get no barcode data.
        for (int i = 0; i < productLength; i++) {
            productInfo = productArray.getJSONObject(i);
            skuId = productInfo.getString("sku_id");
            if (StringUtils.isNull(corpCode)) {
                corpCode = productInfo.getString("corp_code");
            }
            productInfo.remove("corp_code");

            if (StringUtils.isNull(skuId)) {
                continue;
            }

            // A sku_id that fails ObjectId conversion is left out of the query but still stored in
            // productMap, so that line is never enriched.
            try {
                skuIdArray.add(new ObjectId(skuId));
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            //map暂存，带出sku编码
            productMap.put(skuId, productInfo);
        }
        // If no line has a usable sku_id, the order is not synced at all.
        if (skuIdArray.size() <= 0) {
            log.error("order:" + orderId + " product array not sku id");
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("不用同步到线下");
        }

        //查询条码数据
        BasicDBObject skuQuery = new BasicDBObject("_id", new BasicDBObject("$in", skuIdArray));
        // The projection object is reused, so it must be cleared before the sku fields are set.
        showKey.clear();
        showKey.put("outter_id", "1");
        showKey.put("code", "1");

        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery, showKey);
        } catch (Exception e) {
            log.error("get sku by:" + skuQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取条码数据失败");
        }
        if (dbCursor == null) {
            log.error("not find sku by:" + skuQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取条码数据失败");
        }
        // Each returned sku's ObjectId hex string is the key back into productMap, which maps the
        // order's sku_id to its product line.
        while (dbCursor.hasNext()) {
            dbObject = dbCursor.next();
            skuId = dbObject.get("_id").toString();
            productInfo = productMap.getJSONObject(skuId);
            if (productInfo == null || productInfo.isEmpty()) {
                continue;
            }
            // productMap holds the same JSONObject instances that sit in orderInfo's productList.
            // Writing here changes the outgoing order directly: sku_outer_id is overwritten with
            // def_sku.outter_id and sku_no is added from code.
            productInfo.put("sku_outer_id", StringUtils.valueOf(dbObject.get("outter_id")));
            productInfo.put("sku_no", StringUtils.valueOf(dbObject.get("code")));
        }

        // The corporation check comes after the sku lookup because corpCode is only known once the
        // product loop has run.
        if (StringUtils.isNull(corpCode)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("订单企业编号为空");
        }
        // Looks up the corporation by the corp_code taken from the product lines; only offline_url
        // is projected.
        BasicDBObject corpQuery = new BasicDBObject("corp_code", corpCode);
        showKey.clear();
        showKey.put("offline_url", "1");
        try {
            dbObject = mongoTemplate.getCollection("def_corp").findOne(corpQuery, showKey);
        } catch (Exception e) {
            log.error("get corp info by:" + corpQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取配置信息失败");
        }
        if (dbObject == null) {
            log.error("not find corp by:" + corpQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("获取配置信息失败");
        }
        String offlineUrl = StringUtils.valueOf(dbObject.get("offline_url"));
        if (StringUtils.isNull(offlineUrl)) {
            log.error("not set offline url");
            return dataResponse.setStatus(Status.FAILED).setCode("-1")
                    .setMsg("未维护线下接口地址");
        }

        /** 数组改为coupon_nos */
        JSONArray couponIdArray = orderInfo.getJSONArray("coupon_id_array");

        // Joins the coupon ids into one comma-separated coupon_nos string while coupon_id_array
        // stays in the payload. Example: ["a","b","c"] gives "a,b,c". With no coupons, coupon_nos
        // is not set.
        if (couponIdArray != null && !couponIdArray.isEmpty()) {
            StringBuilder couponSb = new StringBuilder();
            int couponCount = couponIdArray.size();
            String couponId = null;
            for (int i = 0; i < couponCount; i++) {
                couponId = couponIdArray.getString(i);
                if (i > 0) {
                    couponSb.append(",");
                }
                couponSb.append(couponId);
            }
            orderInfo.put("coupon_nos", couponSb.toString());
        }

        // The body posted is whatever DataRequest.toString produces for this source, method and
        // data.
        DataRequest orderRequest = new DataRequest();
        orderRequest.setSource(phone);
        orderRequest.setMethod("CreateOrder");
        orderRequest.setData(orderInfo);

        String resultStr = null;
        HttpClient httpClient = new HttpClient();
        Response response;
        Map<String, String> heads = new HashMap<>();
        heads.put("Accept-Language", "zh-CN,zh;q=0.8");
        try {
            response = httpClient.post(offlineUrl, heads, orderRequest.toString());
            resultStr = response.body().string();
            log.info("call offline result:" + resultStr);
            // Success here only means a reply body was read; the remote status is not checked for
            // the returned result.
            dataResponse.setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            // On a transport or read failure resultStr stays null, so the order document is left
            // unchanged.
            dataResponse.setStatus(Status.FAILED).setCode("-1");
        }

        if (StringUtils.isNotNull(resultStr)) {
            DataResponse createOfflineOrderResponse = null;
            try {
                createOfflineOrderResponse = JSONObject.parseObject(resultStr, DataResponse.class);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            BasicDBObject updateItem = new BasicDBObject();
            updateItem.put("create_offline_result", resultStr);
            // Status "2" is stored only when the reply parses as a DataResponse whose status
            // equals SUCCESS. An unparseable reply, a missing status or any other status stores
            // "1".
            if (createOfflineOrderResponse == null || createOfflineOrderResponse.getStatus() == null || Status.SUCCESS.value() != createOfflineOrderResponse.getStatus().value()) {
                updateItem.put("create_offline_status", "1");
            } else {
                updateItem.put("create_offline_status", "2");
            }
            BasicDBObject updateData = new BasicDBObject("$set", updateItem);
            try {
                // The update targets the same _id as the first query. A failure here is only
                // logged and does not change the returned response.
                mongoTemplate.getCollection("def_order").update(orderQuery, updateData);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
        }

        return dataResponse;
    }
}
