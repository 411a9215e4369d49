/*
 * Builds the same kind of member ranking for a single day. getData loads the team through
 * TeamAgent, gathers active member ids from def_team_member, and aggregates that day's personal
 * records in def_team_member_commission. It sums four amounts per member and sorts by
 * sales_amount, highest first. Ranked rows take names from UserAgent, members without records are
 * appended with zeros, and the whole list is returned without slicing.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.CallRestUtils;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service("performanceRankTeamMemberDayServiceImpl")
public class TeamMemberDayServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(TeamMemberDayServiceImpl.class);
    @Autowired
    MongoTemplate mongo_template;
    @Autowired
    CallRestUtils call_rest_utils;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    UserAgent user_agent;

    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = new JSONObject();
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String begin_date = param.getString("begin_date");
        // The window runs from begin_date to the same text plus " 23:59:59". With begin_date in
        // yyyy-MM-dd form and order_datetime stored as "yyyy-MM-dd HH:mm:ss" text, string
        // comparison keeps exactly that day. No check against today is made here.
        String end_date = begin_date + " 23:59:59";

        int page_size = 10;
        try {
            page_size = param.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = param.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // An exception, an empty reply or a reply without a non-empty "message" object all surface
        // as the same CommonException.
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        String leader = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }

        BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
        team_member_query.put("is_active", "Y");
        BasicDBObject show_key = new BasicDBObject("user_id", "1");
        DBCursor db_cursor = null;
        try {
            // Only memberships with is_active "Y" are read, and the projection keeps only user_id.
            db_cursor = mongo_template.getCollection("def_team_member").find(team_member_query, show_key);
        } catch (Exception e) {
            log.error("get team meber by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团成员失败");
        }
        // A null cursor yields an empty report rather than an error.
        if (db_cursor == null) {
            log.error("not find team meber by:" + team_member_query);
            return report_data;
        }
        DBObject db_object = null;
        JSONArray user_id_array = new JSONArray();
        // Blank user ids are skipped. The remaining ids form the $in filter and, later, the pool
        // of members not yet ranked.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            user_id = StringUtils.valueOf(db_object.get("user_id"));
            if (StringUtils.isNull(user_id)) {
                log.error("user_id can not be null");
                continue;
            }
            user_id_array.add(user_id);
        }
        int team_member_count = user_id_array.size();
        if (team_member_count <= 0) {
            log.error("not find team member by to_team_id:" + team_id);
            return report_data;
        }
        int rank = 1;
        BasicDBObject match_query = new BasicDBObject("team_id", team_id);
        match_query.put("type", "personal");
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date);
        match_query.put("order_datetime", order_datetime_query);
        // Limiting user_id to the collected ids excludes records carrying this team_id whose
        // member is not active.
        match_query.put("user_id", new BasicDBObject("$in", user_id_array));

        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$user_id");
        // The stored amount field is summed under the name commission_amount, while the other
        // three keep their names.
        group_object.put("commission_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("income_amount", new BasicDBObject("$sum", "$income_amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
        BasicDBObject sort_object = new BasicDBObject("sales_amount", -1);

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // Aggregation errors were only logged, so this check returns an empty object with no
        // "list".
        if (ao == null) {
            log.error("not data");
            return report_data;
        }
        JSONArray commission_data = new JSONArray();
        Map map = null;
        int group_data_count = 0;
        JSONObject temp_commission_jo = null;
        JSONObject team_info = null;
        JSONObject user_info = null;
        JSONObject temp_team_jo = new JSONObject();
        JSONObject user_param = new JSONObject();
        for (DBObject object : ao.results()) {//遍历结果值
            user_id = StringUtils.valueOf(object.get("_id"));
            if (StringUtils.isNull(user_id)) {
                log.error("user id is null");
                continue;
            }
            map = object.toMap();
            map.remove("_id");
            // Replacing _id with user_id gives each ranked row the same key layout as the zero
            // rows built later.
            map.put("user_id", user_id);
            try {
                temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_commission_jo == null || temp_commission_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }
            // Sums are rounded through NumberUtil.round before output.
            temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
            temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
            temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
            temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));
            // Removing the id marks the member as ranked. Because this happens before the name
            // lookup, a member whose lookup fails appears in neither section of the list.
            user_id_array.remove(user_id);
            user_param.clear();
            user_param.put("user_id", user_id);
            try {
                user_info = user_agent.getData(user_param, "/user/info");
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (user_info != null && !user_info.isEmpty()) {
                user_info = user_info.getJSONObject("user");
            }
            if (user_info == null || user_info.isEmpty()) {
                log.error("not find user from rest:" + user_param);
                continue;
            }
            temp_commission_jo.put("user_name", user_info.getString("user_name"));
            // Ranks follow the pipeline's sort order and advance only for added rows. For example,
            // if the second result's lookup fails, the third result takes rank 2.
            temp_commission_jo.put("rank", rank++);
            commission_data.add(temp_commission_jo);
            group_data_count++;
        }
        // Members left in user_id_array had no records that day. They follow the ranked rows with
        // zero amounts and continuing rank numbers, in the order def_team_member returned them.
        int not_commission_team_member_count = user_id_array.size();
        for (int i = 0; i < not_commission_team_member_count; i++) {
            user_id = user_id_array.getString(i);
            temp_commission_jo = new JSONObject();
            user_param.clear();
            user_param.put("user_id", user_id);
            try {
                user_info = user_agent.getData(user_param, "/user/info");
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (user_info != null && !user_info.isEmpty()) {
                user_info = user_info.getJSONObject("user");
            }
            if (user_info == null || user_info.isEmpty()) {
                log.error("not find user from rest:" + user_param);
                continue;
            }
            temp_commission_jo.put("user_name", user_info.getString("user_name"));
            temp_commission_jo.put("user_id", user_id);
            temp_commission_jo.put("commission_amount", 0);
            temp_commission_jo.put("income_amount", 0);
            temp_commission_jo.put("standard_amount", 0);
            temp_commission_jo.put("sales_amount", 0);
            temp_commission_jo.put("rank", rank++);
            commission_data.add(temp_commission_jo);
        }
        report_data.put("list", commission_data);
        return report_data;
    }

}
