package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.Map;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class SettlementServiceImpl implements SettlementService {

    private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UserRedisUtils userRedisUtils;


    @Autowired
    UserTeamAuthority userTeamAuthority;

    @Override
    public DataResponse teamSettlementBillItemProductList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
        }

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        String order_settlement_id = data.getString("order_settlement_id");
        if (StringUtils.isNull(order_settlement_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        BasicDBObject show_key = new BasicDBObject("team_member_commissioms_orders", "1");
        show_key.put("status", "1");
        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        DBObject db_object = null;
        try {

            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query, show_key);
        } catch (Exception e) {
            log.error("get settlement item by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        if (db_object == null) {
            log.error("not find settlement item by:" + data_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONObject settlement_item = null;
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.remove("_id");
        map.put("id", _id.toString());
        settlement_item = JSONObject.parseObject(JSON.toJSONString(map));
        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("data is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONArray settlement_order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        if (settlement_order_array == null || settlement_order_array.isEmpty()) {
            log.error("not commission order");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        String vip_id = null;
        JSONObject temp_order = null;
        JSONObject settlement_order_info = null;
        int length = settlement_order_array.size();
        for (int i = 0; i < length; i++) {
            temp_order = settlement_order_array.getJSONObject(i);
            if (order_settlement_id.equals(temp_order.getString("order_id"))) {
                settlement_order_info = temp_order;
                vip_id = temp_order.getString("vip_id");
                break;
            }
        }
        if (settlement_order_info == null || settlement_order_info.isEmpty()) {
            log.error("not find order by:" + data);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONArray commission_product_array = settlement_order_info.getJSONArray("c_p_array");
        if (commission_product_array == null || commission_product_array.isEmpty()) {
            log.error("commissiom_ids is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        settlement_order_info.remove("c_p_array");
        String commission_id = null;
        JSONObject temp_commission_product_info = null;
        JSONArray param_id = new JSONArray();
        length = commission_product_array.size();
        for (int i = 0; i < length; i++) {
            temp_commission_product_info = commission_product_array.getJSONObject(i);
            if(temp_commission_product_info ==null || temp_commission_product_info.isEmpty())
            {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            commission_id = temp_commission_product_info.getString("c_id");
            if (StringUtils.isNull(commission_id)) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
            } else {
                try {
                param_id.add(new ObjectId(commission_id));
                }catch (Exception e)
                {
                    log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                }
            }
        }
        if (param_id.isEmpty()) {
            log.error("not commission id");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONArray order_product = new JSONArray();
        BasicDBObject order_product_query = new BasicDBObject();
        order_product_query.put("_id", new BasicDBObject("$in", param_id));
        show_key.clear();
        show_key.put("product_info", "1");
        show_key.put("amount", "1");
        show_key.put("parent_amount", "1");
        show_key.put("parent_recive_amount", "1");
        show_key.put("team_member_commission_id", "1");
        show_key.put("is_recive_parent_amount", "1");
        show_key.put("child_amount", "1");
        show_key.put("status", "1");
        show_key.put("sales_amount", "1");
        show_key.put("adjust_amount", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(order_product_query, show_key);
        } catch (Exception e) {
            log.error("get commission by:" + order_product_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        if (db_cursor == null) {
            log.error("not find data by:" + order_product_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        String status = null;
        double parent_amount = 0;
        double parent_recive_amount = 0;
        double sales_amount = 0;
        double amount = 0;
        double adjust_amount = 0;
        String team_member_commission_id = null;
        String is_recive_parent_amount_str = null;
        JSONObject temp_product = null;
        double real_payment_amount=0;
        double parent_income_amount = 0;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            temp_product= JSONObject.parseObject(JSON.toJSONString(db_object.get("product_info")));
            if(temp_product ==null || temp_product.isEmpty())
            {
                log.error("data is null");
                continue;
            }
            team_member_commission_id = StringUtils.valueOf(db_object.get("team_member_commission_id"));
            is_recive_parent_amount_str = StringUtils.valueOf(db_object.get("is_recive_parent_amount"), "N");
            status = StringUtils.valueOf(db_object.get("status"));
            amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("amount"), "0")));
            parent_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_amount"), "0")));
            parent_recive_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_recive_amount"), "0")));
            if(StringUtils.isNotNull(team_member_commission_id))
            {
                if ("Y".equalsIgnoreCase(is_recive_parent_amount_str)) {
                    parent_income_amount = NumberUtil.round(parent_recive_amount - amount);
                } else {
                    parent_income_amount = NumberUtil.round(parent_amount - amount);
                }
            }else
            {
                sales_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("sales_amount"), "0")));
                parent_income_amount = NumberUtil.round(sales_amount - amount);
            }
            if ("3".equals(status)) {
                real_payment_amount = amount;
                adjust_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("adjust_amount"), "0")));
                real_payment_amount = NumberUtil.round(real_payment_amount + adjust_amount);
                //计算直接收益金额，扣除调整金额
                parent_income_amount = NumberUtil.round(parent_income_amount - adjust_amount);
            }else
            {
                real_payment_amount=0;

            }
            temp_product.put("recive_amount",parent_amount);
            temp_product.put("real_recive_amount",parent_recive_amount);
            temp_product.put("payment_amount",amount);
            temp_product.put("real_payment_amount",real_payment_amount);
            temp_product.put("income_amount",parent_income_amount);
            order_product.add(temp_product);
        }
        if (StringUtils.isNotNull(vip_id)) {
            BasicDBObject vip_query =new BasicDBObject();
            try {
                vip_query.put("_id", new ObjectId(vip_id));
            } catch (Exception e) {
                log.error("vip id not objectid error:" + e.getLocalizedMessage(), e);
            }
            show_key.clear();
            show_key.put("remark_name", "1");
            show_key.put("nick_name", "1");
            show_key.put("is_friends", "1");
            show_key.put("vip_id", "1");
            if (!vip_query.isEmpty()) {
                try {
                    db_object = mongoTemplate.getCollection("def_vip").findOne(vip_query, show_key);
                } catch (Exception e) {
                    log.error("get vip by:" + vip_query + " error:" + e.getLocalizedMessage(), e);
                }
            }
            if (db_object!= null) {
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    JSONObject vip_info = JSONObject.parseObject(JSON.toJSONString(map));
                    String remark_name = vip_info.getString("remark_name");
                    if (StringUtils.isNotNull(remark_name)) {
                        vip_info.put("vip_name", remark_name);
                    } else {
                        String nick_name = vip_info.getString("nick_name");
                        vip_info.put("vip_name", nick_name);
                    }
                    settlement_order_info.put("vip_info", vip_info);

            }

        }
        settlement_order_info.put("order_product", order_product);
        status = settlement_item.getString("status");
        parent_income_amount =NumberUtil.round(settlement_order_info.getDoubleValue("parent_income_amount"));
        settlement_order_info.put("income_amount",parent_income_amount);
        amount = NumberUtil.round(settlement_order_info.getDoubleValue("amount"));
        settlement_order_info.put("payment_amount",amount);
        if("2".equals(status))
        {
           adjust_amount = NumberUtil.round(settlement_order_info.getDoubleValue("adjust_amount"));
           settlement_order_info.put("real_payment_amount",NumberUtil.round(amount+adjust_amount));
        }else
        {
            settlement_order_info.put("real_payment_amount",0);
        }
        JSONObject result_data = new JSONObject();
        result_data.put("message", settlement_order_info);
        return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
    }

    @Override
    public DataResponse settlementItemInfo(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
        }
        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        BasicDBObject data_query = new BasicDBObject();
        DBObject db_object;
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
        }
        db_object = null;
        try {

            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query);
        } catch (Exception e) {
            log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
        }
        if (db_object == null) {
            log.error("not find settlement by:" + data_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");

        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
        String temp_user_id = settlement_info.getString("creator_id");
        if (StringUtils.isNotNull(temp_user_id)) {
            try {

                settlement_info.put("user_info", userRedisUtils.getUser(temp_user_id, false));
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
            }
        }
        String temp_team_id = settlement_info.getString("team_id");
        if (StringUtils.isNotNull(temp_team_id)) {
            try {

                settlement_info.put("team_info", userTeamAuthority.getTeam(temp_team_id, null));
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
            }
        }
        return response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);
    }
}
