/*
 * Ranks the active child teams under one parent team by commission totals for a single day, the
 * day named by begin_date. getData confirms the parent team through TeamAgent, lists active child
 * ids from def_team_child, and sums each child's rows in def_team_member_commission with a
 * match-group-sort aggregation. Every resulting row gets its team name and leader's user name from
 * TeamAgent and UserAgent. Children with sales are ranked first by descending sales_amount, and
 * the rest follow with zero amounts, all returned under "list".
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

/**
 * 下级团队当日业绩排名
 */
@Service("performanceRankTeamChildDayServiceImpl")
public class TeamChildDayServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(TeamChildDayServiceImpl.class);
    /**
     * Used for both the def_team_child lookup and the def_team_member_commission aggregation.
     */
    @Autowired
    MongoTemplate mongo_template;
    /**
     * Team lookups by id; the team itself sits under "message" in the reply.
     */
    @Autowired
    TeamAgent team_agent;
    /**
     * User lookups by id; the user sits under "user" in the reply.
     */
    @Autowired
    UserAgent user_agent;

    /**
     * Returns {"list": [...]} ranked from 1 with no gaps, or an empty object when there are no
     * children or the aggregation fails. An unresolvable parent team raises CommonException.
     */
    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = new JSONObject();
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String begin_date = param.getString("begin_date");
        // begin_date is used as given, with no parsing or range check. As a string bound, the bare
        // date sorts before every time on that day and the 23:59:59 upper bound sorts after them,
        // so the range covers exactly that day.
        String end_date = begin_date + " 23:59:59";

        // 分页
        int page_size = 10;
        try {
            // A missing key yields 0, which becomes 10 on the next line; a value fastjson cannot
            // convert throws, is logged, and keeps the default.
            page_size = param.getIntValue("page_size");
        }catch (Exception e){log.error(" error:"+e.getLocalizedMessage(),e);}
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try {
            page_num = param.getIntValue("page_num");
        }catch (Exception e){log.error(" error:"+e.getLocalizedMessage(),e);}
        page_num = page_num<0 ? 0 : page_num;

        int record_now = page_size * page_num;

        JSONObject temp_team_info = null;

        // 获取团队信息
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id",team_id);
        try {
            // Any failure to resolve the parent team aborts the report with CommonException,
            // unlike the per-child lookups later.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:"+e.getLocalizedMessage(),e);
            throw new CommonException("\u56e2\u961f\u4fe1\u606f\u6709\u8bef");
        }

        // Unwraps "message"; an empty reply or empty team object is treated as not found.
        if(temp_team_info != null && !temp_team_info.isEmpty()){
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if(temp_team_info == null || temp_team_info.isEmpty()){
            log.error("not find team form rest:"+temp_team_param);
            throw new CommonException("\u56e2\u961f\u4fe1\u606f\u6709\u8bef");
        }

        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if(admins_ja == null){
            admins_ja = new JSONArray();
        }

        // 获取下级团队
        BasicDBObject team_child_query = new BasicDBObject("to_team_id",team_id);
        // Only active links are read, and the projection keeps from_team_id, the child's id.
        team_child_query.put("is_active","Y");

        BasicDBObject show_key = new BasicDBObject("from_team_id","1");

        DBCursor db_cursor = null;
        try{
            db_cursor = mongo_template.getCollection("def_team_child").find(team_child_query, show_key);
        }catch (Exception e){
            log.error("get team child by:"+team_child_query+" error:"+e.getLocalizedMessage(),e);
            throw new CommonException("\u67e5\u8be2\u5b50\u56e2\u961f\u5931\u8d25");
        }

        DBObject db_object = null;
        if(db_cursor == null){
            log.error("not find team child by:"+team_child_query);
            return report_data;
        }

        String team_child_id = null;
        JSONArray team_child_id_array = new JSONArray();
        // Child ids are gathered in cursor order; blank ones as judged by StringUtils.isNull are
        // skipped.
        while(db_cursor.hasNext()){
            db_object = db_cursor.next();
            team_child_id = StringUtils.valueOf(db_object.get("from_team_id"));

            if(StringUtils.isNull(team_child_id)){
                log.error("from team can not be null");
                continue;
            }
            team_child_id_array.add(team_child_id);
        }
        int team_child_count = team_child_id_array.size();
        // No children means nothing to rank, so the empty object is returned before any
        // aggregation.
        if(team_child_count <= 0){
            log.error("not find team child by to_team_id:"+team_id);
            return report_data;
        }

        // Incremented only when an entry is added by either loop, so skipped children leave no gap
        // in the numbering.
        int rank = 1;

        // 查询子团队当天的业绩
        BasicDBObject match_query = new BasicDBObject("from_team_id",team_id);
        // The match keeps rows booked for the parent in from_team_id, of type team, within the day
        // and owned by one of the children.
        match_query.put("type","team");

        BasicDBObject order_datetime_query = new BasicDBObject("$gte",begin_date);
        order_datetime_query.put("$lte",end_date);
        match_query.put("order_datetime",order_datetime_query);
        match_query.put("team_id",new BasicDBObject("$in",team_child_id_array));

        BasicDBObject group_object = new BasicDBObject();
        // Groups per child team_id; amount is summed into commission_amount and the other three
        // totals keep their field names.
        group_object.put("_id","$team_id");
        group_object.put("commission_amount", new BasicDBObject("$sum","$amount"));
        group_object.put("income_amount", new BasicDBObject("$sum","$income_amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum","$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum","$sales_amount"));

        // Sorting by sales_amount descending defines the rank order; ties have no further key.
        BasicDBObject sort_object = new BasicDBObject("sales_amount",-1);

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        aggregate_list.add(new BasicDBObject("$sort", sort_object));

        AggregationOutput ao = null;

        try{
            // On failure ao stays null, so the report comes back empty instead of throwing.
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        }catch (Exception e){
            log.error("get data error:"+e.getLocalizedMessage(),e);
        }

        if(ao == null){
            log.error("not data");
            return report_data;
        }

        JSONArray commission_data = new JSONArray();
        Map map = null;
        int group_data_count = 0;
        JSONObject temp_commission_jo = null;
        String leader_id = null;
        JSONObject team_info = null;
        JSONObject user_info = null;

        JSONObject team_param = new JSONObject();
        JSONObject user_param = new JSONObject();

        // Each sorted row is renamed, rounded and enriched, then ranked.
        for(DBObject object : ao.results()){
            team_child_id = StringUtils.valueOf(object.get("_id"));
            if(StringUtils.isNull(team_child_id)){
                log.error("team id is null");
                continue;
            }
            // _id holds the group key and is moved to team_id before the JSON round-trip that
            // produces a JSONObject.
            map = object.toMap();
            map.remove("_id");
            map.put("team_id",team_child_id);
            try {
                temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
            }catch (Exception e){
                log.error("map to jsonobject error:"+e.getLocalizedMessage(),e);
                continue;
            }
            if (temp_commission_jo == null || temp_commission_jo.isEmpty()){
                log.error("map to jsonobject result data is null");
                continue;
            }

            // 金额取整处理
            temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
            temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
            temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
            temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));

            // 从集合里面移除已经有业绩的团队
            team_child_id_array.remove(team_child_id);
            // 获取团队信息
            team_param.clear();
            // The id was already removed from the pending list, so if this lookup or the leader
            // lookup fails the child is dropped rather than shown with zeros. The shared param
            // objects are cleared before each reuse.
            team_param.put("team_id",team_child_id);
            try {
                // A lookup failure here skips only this child.
                team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
            }catch (Exception e){
                log.error("get team error:"+e.getLocalizedMessage(),e);
                continue;
            }

            if(team_info != null && !team_info.isEmpty()){
                team_info = team_info.getJSONObject("message");
            }
            if(team_info == null || team_info.isEmpty()){
                log.error("not find team form rest:"+team_param);
                continue;
            }
            // 团队长id
            leader_id = team_info.getString("leader");
            // leader is the user id queried below.
            temp_commission_jo.put("team_name",team_info.getString("name"));

            // 获取人员信息
            user_param.clear();
            user_param.put("user_id",leader_id);
            try {
                // The reply is unwrapped from "user"; a failure or empty result skips the child
                // without consuming a rank.
                user_info = user_agent.getData(user_param, "/user/info");
            }catch (Exception e){
                log.error("get user error:"+e.getLocalizedMessage(),e);
                continue;
            }

            if(user_info != null && !user_info.isEmpty()){
                user_info = user_info.getJSONObject("user");
            }
            if(user_info == null || user_info.isEmpty()){
                log.error("not find user from rest:"+user_param);
                continue;
            }
            temp_commission_jo.put("user_name",user_info.getString("user_name"));

            temp_commission_jo.put("rank", rank++);


            // 添加到result里面
            commission_data.add(temp_commission_jo);

            group_data_count++;
        }

        // 剩下的是没有业绩的子团队，按零业绩排在后面
        int not_commission_team_child_count = team_child_id_array.size();
        // Remaining ids had no rows that day; they are listed after the ranked rows in
        // def_team_child order, each needing the same two lookups to be included.
        for(int i=0; i < not_commission_team_child_count;i++){
            team_child_id = team_child_id_array.getString(i);

            temp_commission_jo = new JSONObject();

            // 获取团队信息
            team_param.clear();
            team_param.put("team_id",team_child_id);
            try {
                team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
            }catch (Exception e){
                log.error("get team error:"+e.getLocalizedMessage(),e);
                continue;
            }

            if(team_info != null && !team_info.isEmpty()){
                team_info = team_info.getJSONObject("message");
            }
            if(team_info == null || team_info.isEmpty()){
                log.error("not find team form rest:"+team_param);
                continue;
            }
            // 团队长id
            leader_id = team_info.getString("leader");
            temp_commission_jo.put("team_name",team_info.getString("name"));

            // 获取人员信息
            user_param.clear();
            user_param.put("user_id",leader_id);
            try {
                user_info = user_agent.getData(user_param, "/user/info");
            }catch (Exception e){
                log.error("get user error:"+e.getLocalizedMessage(),e);
                continue;
            }

            if(user_info != null && !user_info.isEmpty()){
                user_info = user_info.getJSONObject("user");
            }
            if(user_info == null || user_info.isEmpty()){
                log.error("not find user from rest:"+user_param);
                continue;
            }
            temp_commission_jo.put("user_name",user_info.getString("user_name"));

            // 设置各个默认值
            temp_commission_jo.put("team_id", team_child_id);
            // These zeros are integers, while aggregated entries hold the rounded values.
            temp_commission_jo.put("commission_amount", 0);
            temp_commission_jo.put("income_amount", 0);
            temp_commission_jo.put("standard_amount", 0);
            temp_commission_jo.put("sales_amount", 0);

            temp_commission_jo.put("rank", rank++);

            // 添加到result里面
            commission_data.add(temp_commission_jo);
        }

        // Each entry has team_id, team_name, user_name, the four amounts and rank.
        report_data.put("list", commission_data);
        return report_data;
    }
}
