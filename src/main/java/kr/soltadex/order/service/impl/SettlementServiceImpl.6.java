package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.TeamAgent;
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

    @Autowired
    TeamAgent teamAgent;

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DataResponse settlementOrderProduct(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();

        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }
        String order_settlement_id = data.getString("order_settlement_id");
        if (StringUtils.isNull(order_settlement_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }
        //结算单明细数据
        JSONObject settlement_item = null;

        BasicDBObject show_key = new BasicDBObject("team_member_commissioms_orders", "1");

        DBObject db_object;

        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }

        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query, show_key);
        } catch (Exception e) {
            log.error("get settlement item by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_object == null) {
            log.error("not find settlement item by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.remove("_id");
        map.put("id", _id.toString());

        settlement_item = JSONObject.parseObject(JSON.toJSONString(map));

        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("data is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        JSONArray settlement_order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        if (settlement_order_array == null || settlement_order_array.isEmpty()) {
            log.error("not commission order");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //会员ID
        String vip_id = null;
        //单个结算单信息对象
        JSONObject temp_order = null;
        //结算单信息对象
        JSONObject settlement_order_info = null;

        int length = settlement_order_array.size();
        for (int i = 0; i < length; i++) {
            temp_order = settlement_order_array.getJSONObject(i);
            if (order_settlement_id.equals(temp_order.getString("id"))) {
                settlement_order_info = temp_order;
                vip_id = temp_order.getString("vip_id");
                break;
            }
        }
        if (settlement_order_info == null) {
            log.error("not find settlement order by:" + order_settlement_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        //商品数据数组
        JSONArray commission_product_array = settlement_order_info.getJSONArray("c_p_array");
        if (commission_product_array == null || commission_product_array.isEmpty()) {
            log.error("commissiom_ids is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        //单条佣金ID
        String commission_id = null;
        //单条佣金信息对象
        JSONObject temp_commission_product_info = null;
        //查询佣金ID数组
        JSONArray param_id = new JSONArray();
        length = commission_product_array.size();
        for (int i = 0; i < length; i++) {
            temp_commission_product_info = commission_product_array.getJSONObject(i);
            if (temp_commission_product_info == null || temp_commission_product_info.isEmpty()) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            commission_id = temp_commission_product_info.getString("c_id");
            if (StringUtils.isNull(commission_id)) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            try {
                param_id.add(new ObjectId(commission_id));
            } catch (Exception e) {
                log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            }
        }
        if (param_id.isEmpty()) {
            log.error("not commission id");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //单个佣金商品数据数组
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
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(order_product_query, show_key);
        } catch (Exception e) {
            log.error("get commission by:" + order_product_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_cursor == null) {
            log.error("not find data by:" + order_product_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //订单状态
        String status = null;
        //推贡人返佣
        double parent_amount = 0;
        //推贡人收益
        double parent_recive_amount = 0;
        //商品金额
        double sales_amount = 0;
        //实际支出
        double amount = 0;
        //调整金额
        double adjust_amount = 0;
        //收益
        double income_amount = 0;
        //佣金期结ID
        String team_member_commission_id = null;
        //分享人佣金是否是推贡人收益
        String is_recive_parent_amount_str = null;
        //商品数据
        JSONObject temp_product = null;
        //实际支付金额
        double real_payment_amount = 0;
        //推贡人成本
        double parent_income_amount = 0;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            temp_product = JSONObject.parseObject(JSON.toJSONString(db_object.get("product_info")));
            if (temp_product == null || temp_product.isEmpty()) {
                log.error("data is null");
                continue;
            }
            team_member_commission_id = StringUtils.valueOf(db_object.get("team_member_commission_id"));
            is_recive_parent_amount_str = StringUtils.valueOf(db_object.get("is_recive_parent_amount"), "N");
            status = StringUtils.valueOf(db_object.get("status"));
            amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("amount"), "0")));
            income_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("income_amount"), "0")));
            parent_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_amount"), "0")));
            parent_recive_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_recive_amount"), "0")));
            //上级成本=上级金额-实际支出
            if (StringUtils.isNotNull(team_member_commission_id)) {
                if ("Y".equalsIgnoreCase(is_recive_parent_amount_str)) {
                    parent_income_amount = NumberUtil.round(parent_recive_amount - amount);
                } else {
                    parent_income_amount = NumberUtil.round(parent_amount - amount);
                }
            } else {
                sales_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("sales_amount"), "0")));
                parent_income_amount = NumberUtil.round(sales_amount - amount);
            }
            if ("3".equals(status)) {
                real_payment_amount = amount;
                //调整金额
                adjust_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("adjust_amount"), "0")));
                income_amount = NumberUtil.round(income_amount + adjust_amount);
                real_payment_amount = NumberUtil.round(real_payment_amount + adjust_amount);
                //成本金额
                parent_income_amount = NumberUtil.round(parent_income_amount - adjust_amount);
            } else {
                real_payment_amount = 0;
            }
            //支出
            temp_product.put("commission_amount", db_object.get("amount"));
            //应支付金额
            temp_product.put("payment_amount", amount);
            //实际付款金额=状态为3时为应支付金额加调整金额，其它时为0
            temp_product.put("real_payment_amount", real_payment_amount);
            //收益金额
            temp_product.put("income_amount", income_amount);
            //下级成本
            temp_product.put("recive_amount", parent_amount);
            //下级应收
            temp_product.put("real_recive_amount", parent_recive_amount);
            //上级成本
            temp_product.put("parent_income_amount", parent_income_amount);
            order_product.add(temp_product);
        }
        /**
         * 添加用户信息
         */
        if (StringUtils.isNotNull(vip_id)) {
            BasicDBObject vip_query = new BasicDBObject();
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
            if (db_object != null) {
                //转换ObjectId对象为String对象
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
        JSONObject result_data = new JSONObject();
        result_data.put("message", settlement_order_info);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DataResponse personalSettlementBillItemList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();

        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        String status = data.getString("status");
        if (StringUtils.isNull(status)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算单状态");
            return response;
        }


        String name = data.getString("name");

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;

        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        //名称正则表达式
        Pattern regexp_name = null;
        //查询游标
        DBCursor db_cursor = null;
        BasicDBObject data_query = new BasicDBObject();
        JSONArray team_id_array = new JSONArray();
        //ObjectId对象
        Object _id = null;
        DBObject db_object = null;
        List<String> temp_team_id_array = null;
        //如果名称不为空查询名称
        if (StringUtils.isNotNull(name)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            team_id_array = teamAgent.getData(param_user, "/team/queryAllTeamWithNothing").getJSONArray("list");
            if (team_id_array.size() <= 0) {
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            }
            //团队查询条件
            BasicDBObject team_query = new BasicDBObject();
            BasicDBObject basic_query = new BasicDBObject("team_id", new BasicDBObject("$in", team_id_array));
            //用户和团队名称查询信息
            BasicDBList user_team_name_list = new BasicDBList();
            regexp_name = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
            BasicDBObject user_name_query = new BasicDBObject("is_leader", "Y");
            user_name_query.put("name", regexp_name);
            user_team_name_list.add(user_name_query);
            user_team_name_list.add(new BasicDBObject("team_name", regexp_name));
            BasicDBObject or_user_team_name_query = new BasicDBObject("$or", user_team_name_list);
            BasicDBList query_list = new BasicDBList();
            query_list.add(basic_query);
            query_list.add(or_user_team_name_query);
            team_query.put("$and", query_list);

            try {
                temp_team_id_array = mongoTemplate.getCollection("def_team_member").distinct("team_id", team_query);
            } catch (Exception e) {
                log.error("get team by:" + team_query + " error:" + e.getLocalizedMessage(), e);
            }
            if (temp_team_id_array == null || temp_team_id_array.size() <= 0) {
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            }
        }
        data_query.put("is_send", "Y");
        data_query.put("status", status);
        if (temp_team_id_array != null && temp_team_id_array.size() > 0) {
            data_query.put("team_id", new BasicDBObject("$in", temp_team_id_array.toArray(new String[temp_team_id_array.size()])));
        }
        data_query.put("settlement_user_id", user_id);
        BasicDBObject show_key = new BasicDBObject();

        try {
            db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now).limit(page_size);
        } catch (Exception e) {
            log.error("get data by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            return response;
        }
        if (db_cursor == null) {
            log.error("not find data by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            return response;
        }
        //结算单明细对象
        Map map = null;

        JSONArray data_array = new JSONArray();
        //结算单类型
        String type = null;
        //结算单团队ID
        String temp_team_id = null;
        //结算单用户ID
        String temp_user_id = null;
        //用户信息对象
        JSONObject temp_user_info = null;
        //团队信息对象
        JSONObject temp_team_info = null;
        //单个结算单信息
        JSONObject temp_settlement_info = null;
        //结算单项目数量
        int order_count = 0;
        //结算单订单列表
        JSONArray order_list = null;
        //单条结算单信息
        JSONObject order_info = null;
        //实际支出
        double amount = 0;
        //调整金额
        double adjust_amount = 0;
        //有效结算单数组
        JSONArray valid_order_array = null;
        //有效结算单商品数据数组
        JSONArray valid_order_product_array = null;
        //商品金额
        double parent_amount = 0;
        //商品数量
        int order_product_count = 0;
        //单条商品信息对象
        JSONObject order_product_info = null;
        //结算单商品列表
        JSONArray order_product_array = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            //转换ObjectId对象为String对象
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.put("id", _id.toString());
            map.remove("_id");
            temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
            type = StringUtils.valueOf(map.get("type"));
            /**
             * 添加所属团队信息
             */
            try {
                temp_team_id = temp_settlement_info.getString("settlement_team_id");
                /**
                 * 添加团队信息
                 */
                temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
                temp_team_info.remove("material_admins");
                temp_team_info.remove("child_teams");
                temp_team_info.remove("members");
                temp_team_info.remove("admins");
                temp_settlement_info.put("team_info", temp_team_info);

                /**
                 * 添加用户信息
                 */
                temp_user_id = temp_settlement_info.getString("settlement_user_id");
                temp_user_info = userRedisUtils.getUser(temp_user_id, false);
                temp_settlement_info.put("user_info", temp_user_info);

            } catch (Exception e) {
                log.error("get team or user error:" + e.getLocalizedMessage(), e);
            }
            order_list = temp_settlement_info.getJSONArray("team_member_commissioms_orders");
            if (order_list == null || order_list.isEmpty()) {
                log.error("order list is null");
                continue;
            }
            order_count = order_list.size();

            //有效结算单数组
            valid_order_array = new JSONArray();
            for (int i = 0; i < order_count; i++) {
                order_info = order_list.getJSONObject(i);
                if (order_info == null || order_info.isEmpty()) {
                    log.error("order info is null");
                    continue;
                }
                amount = NumberUtil.round(order_info.getDoubleValue("amount"));
                if (amount == 0) {
                    log.error("amount is 0");
                    continue;
                }
                valid_order_array.add(order_info);
            }
            if (valid_order_array.size() <= 0) {
                log.error("before filter order data is null");
                continue;
            }
            amount = NumberUtil.round(temp_settlement_info.getDoubleValue("amount"));
            temp_settlement_info.put("recive_amount", amount);
            if ("1".equals(status)) {
                //状态为1时实际应收金额为0
                temp_settlement_info.put("real_recive_amount", 0);
            } else {
                adjust_amount = NumberUtil.round(temp_settlement_info.getDoubleValue("adjust_amount"));
                //实际应收金额
                temp_settlement_info.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
            }
            data_array.add(temp_settlement_info);
        }
        JSONObject result_data = new JSONObject();
        int count = data_array.size();
        int pages = count / page_size;
        if (count % page_size > 0) pages += 1;
        result_data.put("page_num", page_num);
        result_data.put("page_size", page_size);
        result_data.put("pages", pages);
        result_data.put("count", count);
        result_data.put("message", data_array);

        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

}
