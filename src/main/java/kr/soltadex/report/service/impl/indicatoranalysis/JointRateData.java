/*
 * Builds a per-member and per-child-team sales report for one team over a date range from two
 * MongoDB collections. Active members are loaded first into a map keyed by user id. Commission
 * rows are then aggregated twice: once per user for "personal" rows of this team, once per team
 * for "team" rows whose from_team_id is this team. Each group gets a distinct order count, a joint
 * rate (products per order) and a unit price (sales per order), plus a name from the member map or
 * the team REST lookup. The second aggregation mutates the match and group objects built for the
 * first, so the two passes must stay in this order.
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
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
* @description 客单价-指标分析
*/
@Component
public class JointRateData {

    private static final Logger log = LogManager.getLogger(JointRateData.class);

    /**
     * Used only for raw collection access, through find and aggregate on named collections.
     */
    @Autowired
    MongoTemplate mongo_template;

    /**
     * Resolves child team names through a REST path during the second pass.
     */
    @Autowired
    TeamAgent team_agent;

    /**
     * @param team_id 团队id
     * @param begin_date_str 开始时间
     * @param end_date_str 结束时间
     * @return 返回数据
     */
    public JSONObject getData(
                String team_id , String begin_date_str , String end_date_str) {

        JSONObject report_data = new JSONObject();

        /**
         * 团队成员，下级团队信息
         */
        /** 团队成员 */
        JSONObject team_member_map = new JSONObject();

        // 获取团队成员信息（用户id，姓名）
        BasicDBObject team_member_query = new BasicDBObject("team_id" , team_id);

        // Only active members are mapped, so an inactive user who still has commission rows is
        // reported without a user_name.
        team_member_query.put("is_active" , "Y");

        // 展示信息
        BasicDBObject show_key = new BasicDBObject("user_id" , "1");
        // Projection keeps just user_id and name; MongoDB still returns _id unless it is excluded.
        show_key.put("name" , "1");

        // 结果
        DBCursor db_cursor = null;

        // 查询团队成员
        try {
            // A failed find is logged and leaves db_cursor null, so the check below throws and the
            // whole report aborts, unlike a failed aggregation, which returns partial data.
            db_cursor = mongo_template.getCollection("def_team_member")
                            .find(team_member_query , show_key);
        } catch (Exception e) {
            log.error("get team member by:" + team_member_query + " error:"
                            + e.getLocalizedMessage() , e);
        }
        // 结果为null时报错
        if (db_cursor == null) {
            log.error("not find team member by:" + team_member_query);
            throw new CommonException("未查询到团队成员");
        }

        // 员工
        DBObject db_object = null;
        // 员工list
        JSONArray team_member_array = new JSONArray();
        // 员工信息
        JSONObject temp_team_member_info = null;

        while (db_cursor.hasNext()) {

            db_object = db_cursor.next();

            try {
                // Each document goes through a map and a JSON string into a JSONObject; a document
                // that fails or comes back empty skips only that member.
                temp_team_member_info =
                                JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
            } catch (Exception e) {
                log.error("string to jsonobject error:" + e.getLocalizedMessage() , e);
                continue;
            }

            if (temp_team_member_info == null || temp_team_member_info.isEmpty()) {

                log.error("string to jsonobject data is null");

                continue;

            }

            // 写入员工list
            team_member_array.add(temp_team_member_info);

            // 写入员工map
            team_member_map.put(temp_team_member_info.getString("user_id"),
                            temp_team_member_info);

        }

        /**
         * 每个人的 
         * 订单数，销售金额，单品数量，连带率，客单价
         */
        // 结果
        JSONArray team_member_commission_list = new JSONArray();

        // Personal pass: rows of this team whose order_datetime string lies between begin and end
        // inclusive. The comparison is on strings, so a bare begin date sorts before any timestamp
        // on that day, and an end with " 23:59:59" admits the whole last day.
        BasicDBObject match_query = new BasicDBObject("team_id" , team_id);

        // 开始时间结束时间
        BasicDBObject order_datetime_query = new BasicDBObject("$gte" , begin_date_str);
        order_datetime_query.put("$lte" , end_date_str);
        match_query.put("order_datetime" , order_datetime_query);
        match_query.put("type" , "personal");

        // $addToSet keeps each order_id once per group, so an order spread over several commission
        // rows counts as one order, while product_count and sales_amount are summed over every
        // row.
        BasicDBObject group_object = new BasicDBObject();

        // group依据
        group_object.put("_id" , "$user_id");
        // 订单集合
        group_object.put("order_id_list" ,
                        new BasicDBObject("$addToSet" , "$order_id"));
        // 商品数
        group_object.put("product_count" ,
                        new BasicDBObject("$sum" , "$product_count"));
        // 销售额
        group_object.put("sales_amount" ,
                        new BasicDBObject("$sum" , "$sales_amount"));


        // 排序依据
        BasicDBObject sort_object = new BasicDBObject("sales_amount" , -1);

        // The pipeline holds references to match_query and group_object, not copies, so the later
        // mutations of those objects change what the second aggregate call runs.
        List<DBObject> aggregate_list = new ArrayList<DBObject>();
        aggregate_list.add(new BasicDBObject("$match" , match_query));
        aggregate_list.add(new BasicDBObject("$group" , group_object));

        // 聚合结果
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage() , e);
        }
        // At this point report_data has no keys, so a failed personal aggregation yields an empty
        // object.
        if (ao == null) {

            log.error("not data");

            return report_data;

        }


        // 订单数
        int order_count = 0;
        // 销售额
        double sales_amount = 0D;
        // 商品数
        int product_count = 0;
        // 连带率
        double joint_rate = 0D;
        // 客单价
        double unit_price = 0D;

        // 暂时保存个人用户的id
        String temp_user_id = null;
        // 订单列表
        JSONArray order_id_array = null;

        // 个人结果
        JSONObject temp_commission_info = null;

        // The counters declared above are reused across iterations, so each branch below must
        // assign all of them.
        for (DBObject object : ao.results()) {

            // 员工key
            temp_user_id = StringUtils.valueOf(object.get("_id"));

            // 员工个人项目结果
            try {
                temp_commission_info =
                                JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage() , e);
                continue;
            }
            // 员工个人项目结果
            if (temp_commission_info == null || temp_commission_info.isEmpty()) {

                log.error("map to jsonobject result data is null");

                continue;

            }

            // 商品数
            product_count = temp_commission_info.getIntValue("product_count");
            // 销售额
            sales_amount = NumberUtil
                            .round(temp_commission_info.getDoubleValue("sales_amount"));


            // 订单数
            order_id_array = temp_commission_info.getJSONArray("order_id_list");

            // The raw order id list is removed from the output; only its size survives as
            // order_count.
            temp_commission_info.remove("order_id_list");

            // Example: 3 distinct orders, 7 products, sales 300 give order_count 3, joint_rate 7/3
            // rounded by NumberUtil.round and unit_price 100. Multiplying by 1D forces floating
            // division; integer division would give 2.
            if (order_id_array != null && order_id_array.size() > 0) {

                order_count = order_id_array.size();

                // 连带率
                joint_rate = NumberUtil.round(product_count * 1D / order_count);

                // 客单价
                unit_price = NumberUtil.round(sales_amount / order_count);

            } else {

                // Reset explicitly because otherwise the previous user's values would carry over.
                order_count = 0;

                joint_rate = 0D;

                unit_price = 0D;

            }


            // 员工信息
            temp_team_member_info = team_member_map.getJSONObject(temp_user_id);

            if (temp_team_member_info != null) {

                temp_commission_info.put("user_name" ,
                                temp_team_member_info.getString("name"));

                // Afterwards team_member_array holds only active members with no commission rows
                // in the range.
                team_member_array.remove(temp_team_member_info);

            }

            // 员工key
            temp_commission_info.put("user_id" , temp_user_id);

            temp_commission_info.put("order_count" , order_count);

            temp_commission_info.put("product_count" , product_count);

            temp_commission_info.put("joint_rate" , joint_rate);

            temp_commission_info.put("unit_price" , unit_price);

            // The stored sales_amount is still the unrounded sum from the aggregation, so it is
            // rounded again here for output.
            temp_commission_info.put("sales_amount" ,
                            NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount")));

            // 每个人的结果map接入员工list
            team_member_commission_list.add(temp_commission_info);

        }

        // Written before the second pass so it survives the early return there.
        report_data.put("team_member_data" , team_member_commission_list);


        /**
         * 下级团队销售数据
         * 订单数，销售金额，单品数量，平均单价，连带率
         */


        // 结果
        JSONArray team_child_commission_list = new JSONArray();

        // Child-team pass: the same date range is kept, team_id is swapped for from_team_id and
        // type becomes team; the group key is switched to $team_id next, reaching aggregate_list
        // through the shared references.
        match_query.remove("team_id");
        match_query.put("from_team_id" , team_id);
        // 展示团队
        match_query.put("type" , "team");

        // group依据
        group_object.put("_id" , "$team_id");

        // Reset so a failure of this call is detected rather than the first pass's output being
        // reused.
        ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage() , e);
        }
        // This early return still carries team_member_data from the personal pass.
        if (ao == null) {

            log.error("not data");

            return report_data;

        }

        // 暂时保存下级团队的id
        String temp_team_id = null;
        // 团队信息
        JSONObject temp_team_info = null;

        // One parameter object serves every lookup; it is cleared each iteration so only the
        // current team_id is sent.
        JSONObject team_param = new JSONObject();

        for (DBObject object : ao.results()) {

            // 团队key
            temp_team_id = StringUtils.valueOf(object.get("_id"));

            // 团队个人项目结果
            try {
                temp_commission_info =
                                JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage() , e);
                continue;
            }
            // 团队个人项目结果
            if (temp_commission_info == null || temp_commission_info.isEmpty()) {

                log.error("map to jsonobject result data is null");

                continue;

            }

            // 商品数
            product_count = temp_commission_info.getIntValue("product_count");

            // 订单数
            order_id_array = temp_commission_info.getJSONArray("order_id_list");

            temp_commission_info.remove("order_id_list");

            if (order_id_array != null && order_id_array.size() > 0) {

                order_count = order_id_array.size();

                // 连带率
                joint_rate = NumberUtil.round(product_count * 1D / order_count);

                // 客单价
                unit_price = NumberUtil.round(NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount")) / order_count);

            } else {

                order_count = 0;

                joint_rate = 0D;

                unit_price = 0D;

            }


            team_param.clear();

            team_param.put("team_id" , temp_team_id);

            try {
                // A lookup failure is logged and the team is still added to the list.
                temp_team_info = team_agent.getData(team_param ,
                                "/team/queryTeamByIdWithNothing");
            } catch (Exception e) {
                log.error("get team from rest error:" + e.getLocalizedMessage() , e);
            }
            // The REST response wraps the team record under "message".
            if (temp_team_info != null && !temp_team_info.isEmpty()) {

                temp_team_info = temp_team_info.getJSONObject("message");

            }

            if (temp_team_info != null) {

                temp_commission_info.put("team_name" , temp_team_info.getString("name"));

            }

            // 团队key
            temp_commission_info.put("team_id" , temp_team_id);

            temp_commission_info.put("order_count" , order_count);

            temp_commission_info.put("unit_price" , unit_price);

            temp_commission_info.put("product_count" , product_count);

            temp_commission_info.put("joint_rate" , joint_rate);

            temp_commission_info.put("sales_amount" ,
                            NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount")));

            // 每个人的结果map接入团队list
            team_child_commission_list.add(temp_commission_info);

        }

        // team_child_data is present only when both aggregations succeeded.
        report_data.put("team_child_data" , team_child_commission_list);

        return report_data;

    }

}
