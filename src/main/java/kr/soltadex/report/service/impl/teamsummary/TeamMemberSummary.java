/*
 * Computes one member's sales summary and sales rank within a team from the
 * def_team_member_commission MongoDB collection. It uses only rows with type "personal" and an
 * optional order_datetime range. A first aggregation groups the member's rows into distinct order
 * ids, total products and total sales, from which order count and joint rate (products per order)
 * are derived. A second aggregation uses the same team and range without the user filter; it
 * totals sales per user in descending order, and the member's position in that list sets rank.
 * When the first query fails or finds nothing, a default object of zeros is returned and the rank
 * query is skipped.
 */
package kr.soltadex.report.service.impl.teamsummary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TeamMemberSummary {
    private static final Logger log = LogManager.getLogger(TeamMemberSummary.class);

    @Autowired
    MongoTemplate mongo_template;

    /** get team member summary */
    public JSONObject getTeamMemberSummary(String team_id, String user_id, String begin_date_str, String end_date_str) {
        JSONObject team_member_summary = null;
        // This check runs before any query. The period services in this package catch the
        // exception and use an empty object instead.
        if (StringUtils.isNull(user_id)) {
            throw new CommonException("请先登陆");
        }
        BasicDBObject match_query = new BasicDBObject("team_id",team_id);
        match_query.put("user_id",user_id);
        match_query.put("type","personal");
        // Each bound is added only when its string is given. Null begin and end dates give no
        // order_datetime filter at all, and a begin date alone gives {$gte: begin}.
        BasicDBObject order_datetime_query = new BasicDBObject();
        if (StringUtils.isNotNull(begin_date_str)) {
            order_datetime_query.put("$gte",begin_date_str);
        }
        if (StringUtils.isNotNull(end_date_str)) {
            order_datetime_query.put("$lte",end_date_str);
        }
        if (!order_datetime_query.isEmpty()) {
            match_query.put("order_datetime",order_datetime_query);
        }

        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id","$user_id");
        // $addToSet keeps each order_id once, so three rows from one order count as a single order
        // in order_count.
        group_object.put("order_id_list",new BasicDBObject("$addToSet","$order_id"));
        group_object.put("product_count",new BasicDBObject("$sum","$product_count"));
        group_object.put("sales_amount",new BasicDBObject("$sum","$sales_amount"));

        BasicDBObject sort_object = new BasicDBObject("sales_amount",-1);

        // Only $match and $group run in this first pipeline. Because the match pins one user_id,
        // the group yields at most one document.
        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match",match_query));
        aggregate_list.add(new BasicDBObject("$group",group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }
        if (ao == null) {
            log.error("not data");
            team_member_summary = new JSONObject();
            team_member_summary.put("rank",0);
            team_member_summary.put("order_count",0);
            team_member_summary.put("product_count",0);
            team_member_summary.put("joint_rate",0);
            team_member_summary.put("sales_amount",0.00d);
            return team_member_summary;
        }

        boolean has_summary = false;
        int order_count = 0;
        int product_count = 0;
        double joint_rate = 0d;
        JSONArray order_id_array = null;
        // The loop takes the first result that converts to a non-empty JSON object and stops.
        // Results that fail conversion are skipped with a log entry.
        for (DBObject object : ao.results()) {
            try {
                team_member_summary = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:"+e.getLocalizedMessage(),e);
                continue;
            }
            if (team_member_summary == null || team_member_summary.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            product_count = team_member_summary.getIntValue("product_count");
            order_id_array = team_member_summary.getJSONArray("order_id_list");
            if (order_id_array == null || order_id_array.size() <= 0) {
                order_count = 0;
                joint_rate = 0d;
            } else {
                order_count = order_id_array.size();
                // Joint rate is products per distinct order. For example, product_count 7 with an
                // order_id_list of 2 ids gives 7*1.0/2 = 3.5 before NumberUtil.round. The 1.0
                // makes the division floating point, and the size check above keeps order_count
                // from being zero here.
                joint_rate = NumberUtil.round(product_count*1.0/order_count);
            }
            team_member_summary.put("order_count",order_count);
            team_member_summary.put("product_count",product_count);
            team_member_summary.put("joint_rate",joint_rate);
            team_member_summary.put("sales_amount",NumberUtil.round(team_member_summary.getDoubleValue("sales_amount")));

            // The raw id list and the group key are removed, so the returned object carries only
            // the summary fields plus rank.
            team_member_summary.remove("order_id_list");

            team_member_summary.remove("_id");
            has_summary = true;
            break;
        }
        if (!has_summary) {
            team_member_summary = new JSONObject();
            team_member_summary.put("rank",0);
            team_member_summary.put("order_count",0);
            team_member_summary.put("product_count",0);
            team_member_summary.put("joint_rate",0);
            team_member_summary.put("sales_amount",0.00d);
            return team_member_summary;
        }
        /** get team member rank */
        match_query.remove("user_id");
        group_object.clear();
        group_object.put("_id","$user_id");
        group_object.put("sales_amount",new BasicDBObject("$sum","$sales_amount"));
        sort_object = new BasicDBObject("sales_amount",-1);

        aggregate_list.clear();
        aggregate_list.add(new BasicDBObject("$match",match_query));
        aggregate_list.add(new BasicDBObject("$group",group_object));
        // The descending sort puts the highest sales total first, and the rank loop below depends
        // on that order.
        aggregate_list.add(new BasicDBObject("$sort",sort_object));
        ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }

        if (ao == null) {
            log.error("not data");
            // Returning here gives the caller the summary without a rank key.
            return team_member_summary;
        }
        int rank = 0;
        String temp_user_id = null;
        JSONObject temp_team_member_summary = null;
        for (DBObject object : ao.results()) {
            try {
                temp_team_member_summary = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:"+e.getLocalizedMessage(),e);
                continue;
            }

            if (temp_team_member_summary == null || temp_team_member_summary.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            // rank counts each usable row up to and including the member's own row. For example,
            // totals A 500, B 300 and C 100 give member B rank 2.
            rank++;
            temp_user_id = StringUtils.valueOf(object.get("_id"));
            if (user_id.equals(temp_user_id)) {
                break;
            }
        }
        team_member_summary.put("rank",rank);
        return team_member_summary;
    }
}
