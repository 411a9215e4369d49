package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    public DataResponse teamSettlementBillList(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("querySettlement param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }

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

        //获取团队
        JSONObject team_jo = null;
        try {
            team_jo = userTeamAuthority.getTeam(team_id, null);
        } catch (Exception e) {
            log.error("get team error：" + e.getLocalizedMessage(), e);
        }
        if (team_jo == null) {
            log.error("not find team by id:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团");
            return response;
        }
        //是否是团长
        boolean is_leader = user_id.equals(team_jo.getString("leader"));
        if (!is_leader) {
            log.error("only leader or admin can set");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
            return response;
        }

        //展示字段
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("creator_id", "1");
        show_key.put("created_date", "1");
        show_key.put("modified_date", "1");
        show_key.put("settlement_bill_no", "1");
        show_key.put("begin_date", "1");
        show_key.put("end_date", "1");
        show_key.put("amount", "1");//实际支付
        show_key.put("commission_amount", "1");//应付
        show_key.put("status", "1");
        show_key.put("revice_amount", "1");
        show_key.put("real_recive_amount", "1");
        show_key.put("income_amount", "1");

        //条件
        BasicDBObject team_grade_query = new BasicDBObject("team_id", team_id);
        String status = data.getString("status");
        if (StringUtils.isNotNull(status)) {
            team_grade_query.put("status", status);
        }
        DBCursor cursor = null;
        try {
            cursor = mongoTemplate.getCollection("slm_settlement_bill").find(team_grade_query, show_key).skip(record_now).limit(page_size);
        } catch (Exception e) {
            log.error("get team settlement bill by team id:" + team_id + " error:" + e.getLocalizedMessage(), e);
        }
        if (cursor == null) {
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
            return response;
        }

        String user_name = "";
        Object _id = null;
        DBObject object = null;
        Map<String, Object> map = null;
        JSONObject settlement_info = null;
        JSONArray array = new JSONArray();
        Map<String, JSONObject> settlemtn_map = new HashMap<>();
        JSONArray settlemtn_id_array = new JSONArray();
        while (cursor.hasNext()) {
            object = cursor.next();
            _id = object.get("_id");
            map = object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            try {
                JSONObject user = userRedisUtils.getUser(object.get("creator_id").toString(), false);
                if (user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("created_name", user_name);
            } catch (Exception e) {
                log.error("get team or user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            settlemtn_id_array.add(_id.toString());
            settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
            settlement_info.put("payment_amount", NumberUtil.round(settlement_info.getDoubleValue("commission_amount")));
            settlement_info.put("real_payment_amount", NumberUtil.round(settlement_info.getDoubleValue("amount")));
            settlemtn_map.put(_id.toString(), settlement_info);
            array.add(settlement_info);
            settlement_info.remove("commission_amount");
            settlement_info.remove("amount");
        }
        int count = cursor.count();
        int pages = count / page_size;
        if (count % page_size > 0) {
            pages += 1;
        }

        JSONObject result_data = new JSONObject();
        result_data.put("page_num", page_num);
        result_data.put("page_size", page_size);
        result_data.put("pages", pages);
        result_data.put("count", count);
        result_data.put("message", array);
        //对账记录汇总
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("settlement_bill_id", new BasicDBObject("$in", settlemtn_id_array));
        BasicDBObject group = new BasicDBObject("_id", "$settlement_bill_id");
        group.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$recive_amount", 0})));
        group.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$real_recive_amount", 0})));
        group.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_income_amount", 0})));

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group));

        AggregationOutput output = null;
        try {
            output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get sum by:" + aggregate_list + " error:" + e.getLocalizedMessage(), e);
        }

        if (output != null) {
            String settlement_id = null;
            for (DBObject out_object : output.results()) {
                settlement_id = StringUtils.valueOf(out_object.get("_id"));
                settlement_info = settlemtn_map.get(settlement_id);
                settlement_info.put("recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("recive_amount")))));//预期收款
                settlement_info.put("real_recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("real_recive_amount")))));//实际收款
                settlement_info.put("income_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("income_amount")))));//收益
            }
        }


        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    @Override
    public DataResponse teamSettlementBillInfo(DataRequest request) {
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
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
            return response;
        }

        //查询数据
        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_id));
        } catch (Exception e) {
            log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
            return response;
        }

        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(data_query);
        } catch (Exception e) {
            log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }

        if (db_object == null) {
            log.error("not find settlement by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
        String create_id = settlement_info.getString("creator_id");

        settlement_info.put("payment_amount", NumberUtil.round(settlement_info.getDoubleValue("commission_amount")));
        settlement_info.put("real_payment_amount", NumberUtil.round(settlement_info.getDoubleValue("amount")));
        settlement_info.remove("commission_amount");
        settlement_info.remove("amount");

        //获取创建人及团队

        try {
            JSONObject user_info = userRedisUtils.getUser(create_id, false);
            settlement_info.put("user_info", user_info);
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }
        try {
            JSONObject team_info =  userTeamAuthority.getTeam(team_id,null);
            settlement_info.put("team_info", team_info);
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }

        response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);

        //对账记录汇总
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("settlement_bill_id", settlement_bill_id);
        BasicDBObject group = new BasicDBObject("_id", "$settlement_bill_id");
        group.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$recive_amount", 0})));
        group.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$real_recive_amount", 0})));
        group.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_income_amount", 0})));

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group));

        AggregationOutput output = null;
        try {
            output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get sum by:" + aggregate_list + " error:" + e.getLocalizedMessage(), e);
        }

        if (output != null) {
            for (DBObject out_object : output.results()) {
                settlement_info.put("recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("recive_amount")))));//预期收款
                settlement_info.put("real_recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("real_recive_amount")))));//实际收款
                settlement_info.put("income_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("income_amount")))));//收益
            }
        }
        return response;
    }

    @Override
    public DataResponse querySettlementMember(DataRequest request) {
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

        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
            return response;
        }

        //查询数据
        BasicDBObject settlement_query = new BasicDBObject();
        try {
            settlement_query.put("_id", new ObjectId(settlement_bill_id));
        } catch (Exception e) {
            log.error("string:" + settlement_bill_id + " can not to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单信息有误");
            return response;
        }

        //只展示这两个字段
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("team_childs", "1");
        show_key.put("team_members", "1");

        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(settlement_query, show_key);
        } catch (Exception e) {
            log.error("get settlement by:" + settlement_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (db_object == null) {
            log.error("not find settlement by:" + settlement_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单信息有误");
            return response;
        }
        String team_childs_str = StringUtils.valueOf(db_object.get("team_childs"));
        String team_members_str = StringUtils.valueOf(db_object.get("team_members"));

        JSONArray team_childs = null;
        JSONArray team_members = null;
        if (StringUtils.isNotNull(team_childs_str)) {
            try {
                team_childs = JSONArray.parseArray(team_childs_str);
            } catch (Exception e) {
                log.error("team_childs to jsonarray error:" + e.getLocalizedMessage(), e);
            }
        }
        if (StringUtils.isNotNull(team_members_str)) {
            try {
                team_members = JSONArray.parseArray(team_members_str);
            } catch (Exception e) {
                log.error("team_members to jsonarray error:" + e.getLocalizedMessage(), e);
            }
        }

        if (team_childs == null || team_childs.isEmpty()) {
            if (team_members == null || team_members.isEmpty()) {
                log.error("settlement id:" + settlement_bill_id + " not has member");
                response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单未选择结算成员");
                return response;
            }
        }

        JSONArray team_child_id_array = new JSONArray();
        JSONObject temp_info = null;
        int data_count = 0;

        //--------------------团队查询-----------------------------
        Map map = null;
        Object _id = null;
        DBCursor db_cursor = null;
        JSONArray team_child_array = new JSONArray();
        if (team_childs != null && !team_childs.isEmpty()) {
            String from_team_id = null;
            data_count = team_childs.size();
            for (int i = 0; i < data_count; i++) {
                temp_info = team_childs.getJSONObject(i);
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("data:" + team_childs + "index:" + i + " data is null");
                    continue;
                }
                from_team_id = temp_info.getString("from_team_id");
                if (StringUtils.isNull(from_team_id)) {
                    log.error("data:" + temp_info + " from_team_id is null");
                    continue;
                }
                try {
                    team_child_id_array.add(new ObjectId(from_team_id));
                } catch (Exception e) {
                    log.error("string:" + from_team_id + " to objectid error:" + e.getLocalizedMessage(), e);
                }
            }
            if (team_child_id_array.size() > 0) {
                BasicDBObject team_query = new BasicDBObject();
                team_query.put("_id", new BasicDBObject("$in", team_child_id_array));
                try {
                    db_cursor = mongoTemplate.getCollection("def_team").find(team_query);
                } catch (Exception e) {
                    log.error("get team by:" + team_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (db_cursor != null) {
                    while (db_cursor.hasNext()) {
                        db_object = db_cursor.next();
                        _id = db_object.get("_id");
                        map = db_object.toMap();
                        map.remove("_id");
                        map.put("id", _id.toString());
                        try {
                            temp_info = JSONObject.parseObject(JSON.toJSONString(map));
                        } catch (Exception e) {
                            log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                            continue;
                        }
                        if (temp_info == null || temp_info.isEmpty()) {
                            log.error("team child data is null");
                            continue;
                        }
                        team_child_array.add(temp_info);
                    }
                }
            }
        }

        //------------------用户查询----------------------------
        JSONArray team_member_array = new JSONArray();
        if (team_members != null && !team_members.isEmpty()) {
            String temp_user_id = null;
            data_count = team_members.size();
            for (int i = 0; i < data_count; i++) {
                temp_info = team_members.getJSONObject(i);
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("data:" + team_members + "index:" + i + " data is null");
                    continue;
                }
                temp_user_id = temp_info.getString("user_id");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("data:" + temp_info + " user_id is null");
                    continue;
                }
                try {
                    temp_info = userRedisUtils.getUser(temp_user_id, false);
                } catch (Exception e) {
                    log.error("get user by id:" + temp_user_id + " error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("not find user by id:" + temp_user_id);
                } else {
                    team_member_array.add(temp_info);
                }
            }
        }
        JSONObject result_item = new JSONObject();
        result_item.put("team_childs", team_child_array);
        result_item.put("team_members", team_member_array);
        JSONObject result_data = new JSONObject();
        result_data.put("message", result_item);
        response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        return response;
    }

}
