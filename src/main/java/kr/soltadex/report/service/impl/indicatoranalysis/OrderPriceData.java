/*
 * Builds an average-order-value report for one team over a date range read from MongoDB. getData
 * first loads the team's active members into a map keyed by user_id. It then runs one aggregation
 * over def_team_member_commission for the members' personal rows, changes the same pipeline
 * objects in place, and runs a second aggregation for rows passed up from child teams. For each
 * group it counts distinct order ids, divides the summed sales by that count, and attaches a name
 * taken from the member map or from the team service. A failed aggregation returns what has been
 * built so far, so team_child_data, or both arrays, can be missing.
 */
package kr.soltadex.report.service.impl.indicatoranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 客单价
 */
@Component
@Scope("prototype")
public class OrderPriceData {

    private final static Logger log = LogManager.getLogger(OrderPriceData.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    TeamAgent team_agent;

    /**
     * 查询客单价
     */
    public JSONObject getData(String team_id, String begin_date_str, String end_date_str) {
        JSONObject report_data = new JSONObject();
        // Maps user_id to the member's projected document, so each commission group can be named
        // with one lookup.
        JSONObject team_member_map = new JSONObject();

        // 查询团队成员
        BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
        team_member_query.put("is_active", "Y");
        // 使用user_id作为key使用
        BasicDBObject show_key = new BasicDBObject("user_id","1");
        show_key.put("name", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_member")
                    .find(team_member_query, show_key);
        } catch (Exception e) {
            log.error("get team member by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
        }
        // A null cursor here means find threw; a team with no active members still yields a cursor
        // and continues with an empty map.
        if (db_cursor == null) {
            log.error("not find team member by:" + team_member_query);
            throw new CommonException("未查询到团队成员");
        }

        DBObject db_object = null;
        JSONArray team_member_array = new JSONArray();
        JSONObject temp_team_member_info = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            try {
                // Round-trips the document through a JSON string to get a fastjson object; a
                // conversion failure skips only that member.
                temp_team_member_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
            }  catch (Exception e) {
                log.error("string to jsonobject error:" + e.getLocalizedMessage(), e);
                continue ;
            }
            if (temp_team_member_info != null && !temp_team_member_info.isEmpty()) {
                team_member_array.add(temp_team_member_info);
                // If two active members share a user_id, the later one overwrites the earlier, so
                // the last one read supplies the name.
                team_member_map.put(temp_team_member_info.getString("user_id"), temp_team_member_info);
            } else {
                log.error("string to jsonobject data is null");
            }
        }

        // 查询团队成员佣金金额
        JSONArray team_member_commission_list = new JSONArray();
        BasicDBObject match_query = new BasicDBObject("team_id", team_id);
        // The bounds compare as strings, so matching relies on order_datetime being stored in a
        // layout that sorts like the inputs; the callers pass a bare "yyyy-MM-dd" start and a
        // "yyyy-MM-dd 23:59:59" end to cover whole days.
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date_str);
        order_datetime_query.put("$lte", end_date_str);
        match_query.put("order_datetime", order_datetime_query);
        // Only this team's personal commission rows enter the first pass; rows of type team are
        // matched in the second pass.
        match_query.put("type","personal");
        BasicDBObject group_object =new BasicDBObject();
        group_object.put("_id","$user_id");
        // $addToSet keeps each order id once per user, so several commission rows for the same
        // order count as one order.
        group_object.put("order_id_list",new BasicDBObject("$addToSet","$order_id"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
        BasicDBObject sort_query = new BasicDBObject( "sales_amount", -1);
        List<DBObject> aggregate_list = new ArrayList<>();
        // The list holds references to match_query and group_object, so the edits made to those
        // objects below change the pipeline that the second aggregate call runs.
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission")
                    .aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // If the first aggregation fails, the report is returned with neither array set.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }
        // These working variables are reused across iterations and across both passes; each is
        // assigned before it is read within an iteration.
        int order_count = 0;
        double sales_amount = 0.0;
        double unit_price = 0.0;
        String temp_user_id = null;
        JSONArray order_id_array = null;
        JSONObject temp_commission_info = null;
        for (DBObject object : ao.results()) {
            temp_user_id = StringUtils.valueOf(object.get("_id"));
            try {
                temp_commission_info = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue ;
            }
            if (temp_commission_info != null && !temp_commission_info.isEmpty()) {
                order_id_array = temp_commission_info.getJSONArray("order_id_list");
                // The id list is dropped from the output, and only its size survives as
                // order_count.
                temp_commission_info.remove("order_id_list");
                sales_amount = NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount"));
                if (order_id_array == null) {
                    order_count = 0;
                    unit_price = 0.00;
                } else {
                    order_count = order_id_array.size();
                    // Example: a user whose rows sum to 300.0 across 4 distinct order ids gets
                    // order_count 4 and unit_price 300.0 / 4 = 75.0, computed from the already
                    // rounded sum and then passed through NumberUtil.round.
                    unit_price = NumberUtil.round(sales_amount/order_count);
                }
                // A group with no matching active member gets no user_name, and active members
                // with no commission rows in the range never appear in team_member_data.
                temp_team_member_info = team_member_map.getJSONObject(temp_user_id);
                if (temp_team_member_info != null) {
                    temp_commission_info.put("user_name", temp_team_member_info.getString("name"));
                    team_member_array.remove(temp_team_member_info);
                }
                // user_id is written out explicitly because the group key comes back under _id,
                // which also stays in the output.
                temp_commission_info.put("user_id", temp_user_id);
                temp_commission_info.put("sales_amount", sales_amount);
                temp_commission_info.put("order_count", order_count);
                temp_commission_info.put("unit_price", unit_price);
                team_member_commission_list.add(temp_commission_info);
                continue ;
            } else {
                log.error("map to jsonobject result data is null");
            }
        }
        report_data.put("team_member_data", team_member_commission_list);

        // 查询下级团队
        JSONArray team_child_commission_list = new JSONArray();
        // The first pass's match and group objects are reworked in place. Rows are now those
        // credited from child teams to this team, of type team, grouped per child team_id, and the
        // order_datetime range is kept.
        match_query.remove("team_id");
        match_query.put("from_team_id", team_id);
        match_query.put("type", "team");
        group_object.put("_id", "$team_id");
        ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission")
                    .aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // If the second aggregation fails, the report keeps team_member_data but has no
        // team_child_data.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }
        String temp_team_id = null;
        JSONObject temp_team_info = null;
        // One parameter object is cleared and refilled for each child team rather than allocated
        // anew.
        JSONObject team_param = new JSONObject();
        for (DBObject object : ao.results()) {
            temp_team_id = StringUtils.valueOf(object.get("_id"));
            try {
                temp_commission_info = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue ;
            }
            if (temp_commission_info != null && !temp_commission_info.isEmpty()) {
                order_id_array = temp_commission_info.getJSONArray("order_id_list");
                sales_amount = NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount"));
                if (order_id_array == null) {
                    order_count = 0;
                    unit_price = 0.00;
                } else {
                    order_count = order_id_array.size();
                    unit_price = NumberUtil.round(sales_amount/order_count);
                }
                // 查询团队信息
                team_param.clear();
                team_param.put("team_id", temp_team_id);
                temp_team_info = null;
                try {
                    // The team service is called once per child group; a failure or an empty reply
                    // only leaves team_name unset for that row.
                    temp_team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
                } catch (Exception e) {
                    log.error("get team from rest error:" + e.getLocalizedMessage(), e);
                }
                if (temp_team_info != null && !temp_team_info.isEmpty()) {
                    // The service reply wraps the team document under "message".
                    temp_team_info = temp_team_info.getJSONObject("message");
                }
                if (temp_team_info != null) {
                    temp_commission_info.put("team_name", temp_team_info.getString("name"));
                }
                temp_commission_info.put("team_id", temp_team_id);
                temp_commission_info.put("sales_amount", sales_amount);
                temp_commission_info.put("order_count", order_count);
                temp_commission_info.put("unit_price", unit_price);
                temp_commission_info.remove("order_id_list");
                team_child_commission_list.add(temp_commission_info);
                continue ;
            } else {
                log.error("map to jsonobject result data is null");
            }
        }
        report_data.put("team_child_data", team_child_commission_list);
        return report_data;
    }
}
