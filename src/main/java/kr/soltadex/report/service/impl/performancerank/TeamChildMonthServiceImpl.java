/*
 * Builds a monthly performance ranking of the active child teams of one team, for the month that
 * contains begin_date, and returns it under "list". Child team ids come from def_team_child. For
 * past months, each child's row is first looked up in redis, and only the misses are summed in one
 * aggregation over def_team_member_commission. Each aggregated row gets the team name and the
 * leader's user name through TeamAgent and UserAgent, then is cached for a day when the month is
 * past. Rows are sorted by sales_amount descending, and uncached children with no commission rows
 * are appended afterwards with zero amounts.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 子团队月排名。
 * 有业绩的子团队按照销售额从大到小排序，没有业绩的子团队排在后面
 */
@Service("performanceRankTeamChildMonthServiceImpl")
public class TeamChildMonthServiceImpl implements ReportDataService {


    private static final Logger log = LogManager.getLogger(TeamChildMonthServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    UserAgent user_agent;
    @Autowired
    RedisClient redis_client;
    @Value("${spring.redis.performance.database}")
    int data_index;


    /**
     * 查询指定团队下所有有效子团队在 begin_date 所在月份的业绩排名。
     * 非当前月份的结果会缓存到 redis 中。
     *
     * @param param 包含 team_id、begin_date、page_size、page_num
     * @return list 为各子团队的业绩数据
     */
    @Override
    public JSONObject getData(JSONObject param) {

        // Selects the configured redis database on the client before any cache read or write in
        // this call.
        redis_client.setDataBase(data_index);

        JSONObject report_data = new JSONObject();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");

        // 查询的是时间是否 正确合理
        String begin_date = param.getString("begin_date"); // 按照月份查询，取所在月份的 1号
        // Any day of a month is moved to that month's 1st, so any two dates in the same month give
        // the same query range and the same cache keys.
        LocalDate ld_begin_date = TimeUtils.parse(begin_date);
        ld_begin_date = ld_begin_date.with(TemporalAdjusters.firstDayOfMonth());
        begin_date = dtf.format(ld_begin_date);

        LocalDate ld_now = LocalDate.now();
        // Only the month's 1st is compared with today, so any date in the current month is
        // accepted and only later months are rejected.
        if (ld_now.isBefore(ld_begin_date)) { // 查询的时间，必须是今天及以前的。不能查询超过今天的以后的日期
            throw new CommonException("开始时间不能大于当前时间");
        }

        LocalDate ld_end_date = ld_begin_date.with(TemporalAdjusters.lastDayOfMonth());
        boolean is_current_month = false;
        // The 1st is already known not to be after today, so this holds exactly when the month is
        // the current one. The end is then clamped to today, and redis is neither read nor
        // written, since the month's totals can still grow.
        if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) { // 查询的是属于当前的月份的
            is_current_month = true; // mark
            ld_end_date = ld_now; // 查询到今天为止
        }

        // 结束时间取结束日期当天的最后一秒，查询时用 <=
        String end_date_last = dtf.format(ld_end_date) + " 23:59:59";


        // month_string is the yyyy-MM part of every redis key, so all days of one month share one
        // cached entry per child team.
        dtf = DateTimeFormatter.ofPattern("yyyy-MM");
        String month_string = dtf.format(ld_begin_date);

        // 页长
        int page_size = 10;
        try {
            // getIntValue gives 0 for an absent key, so a missing, zero or negative page_size
            // falls back to 10 on the next line.
            page_size = param.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        // 页数，这里的页数，是指页数，不是数据的记录数
        int page_num = 0;
        try {
            page_num = param.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // Negative page numbers are clamped to 0.
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;


        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // The parent team must resolve. A failed call, or a reply without a non-empty
            // "message" object, aborts the request with CommonException instead of returning an
            // empty list.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }


        String leader_id = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }


        /**
         * 先取出指定团队下所有有效的子团队
         */


        String commission_str = null;
        JSONObject commission_info = null;
        JSONArray commission_data = new JSONArray();
        List<JSONObject> commission_list = new ArrayList();
        // Selects links whose to_team_id is the requested team and that are marked active,
        // fetching only the from_team_id field, which is read as the child team id.
        BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
        team_child_query.put("is_active", "Y"); // 有效的/没有删除的
        BasicDBObject show_key = new BasicDBObject("from_team_id", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_child").find(team_child_query, show_key);
        } catch (Exception e) {
            log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询子团队失败");
        }
        DBObject db_object = null;
        // 是否有子团队，根据原始数据 确定
        if (db_cursor == null) {
            log.error("not find team child by:" + team_child_query);
            // Without a cursor, the result has no "list" key at all.
            return report_data;
        }
        String team_child_id = null;
        StringBuilder redis_key = new StringBuilder();
        JSONArray team_child_id_array = new JSONArray();
        // Splits the children: cache hits go straight into commission_list, and the rest are
        // collected in team_child_id_array for aggregation. Children with an empty id are skipped
        // and appear nowhere in the result.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            team_child_id = StringUtils.valueOf(db_object.get("from_team_id"));
            if (StringUtils.isNull(team_child_id)) {
                log.error("from team can not be null");
                continue;
            }


            // 缓存中已有的子团队直接使用，其余的子团队再汇总查询
            redis_key.setLength(0);
            // The key is the parent id, child id and month joined by dashes, passed through
            // StringUtils.doShort and prefixed with "ttcm-". The two cache writes further down
            // build the same key, so all three places must stay in step.
            redis_key.append(team_id).append("-").append(team_child_id).append("-").append(month_string);
            if (!is_current_month) { // 如果不是查询本月的数据，则可以去尝试从redis取出缓存中的数据
                commission_str = redis_client.getValueOps().getValueString("ttcm-" + StringUtils.doShort(redis_key.toString()));
                if (StringUtils.isNotNull(commission_str)) {
                    try {
                        commission_info = JSONObject.parseObject(commission_str);
                    } catch (Exception e) {
                        log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                    }
                    if (commission_info != null && !commission_info.isEmpty()) {
                        commission_list.add(commission_info);
                        // 缓存命中，不需要再汇总查询
                        continue;
                    }
                }
            }
            team_child_id_array.add(team_child_id);
        }

        int rank = 1;
        // 注意，下面的循环里面会对team_child_id_array 根据查询到的情况做remove操作，从而减少，但是不会增加。
        int team_child_count = team_child_id_array.size();
        // When every child was a cache hit, or there are no children, the cached rows are sorted
        // and returned without running the aggregation. No children yields an empty list.
        if (team_child_count <= 0) {
            log.error("not find team child by to_team_id:" + team_id);
            // do sort by sales Amount
            commission_list.sort((JSONObject jo1, JSONObject jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
            commission_data = JSONArray.parseArray(JSON.toJSONString(commission_list));

            report_data.put("list", commission_data);
            return report_data;
        }

        /**
         * 一次性获取所有子团队的业绩，再分类
         */
        BasicDBObject match_query = new BasicDBObject("from_team_id", team_id);
        match_query.put("type", "team");

        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        // Both bounds are strings. The upper bound has 23:59:59 appended so that times on the end
        // day still fall inside the $lte range.
        order_datetime_query.put("$lte", end_date_last);
        match_query.put("order_datetime", order_datetime_query);


        /**
         * 只汇总有效的、没有缓存的子团队
         */
        match_query.put("team_id", new BasicDBObject("$in", team_child_id_array));

        /**
         * 按团队汇总业绩
         */
        BasicDBObject group_object = new BasicDBObject();
        // Grouping by team_id yields one row per child that has commission rows, holding the four
        // sums. The source field amount comes out as commission_amount.
        group_object.put("_id", "$team_id");
        group_object.put("commission_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("income_amount", new BasicDBObject("$sum", "$income_amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));

        BasicDBObject db_sorts = new BasicDBObject("sales_amount", -1);
        // The pipeline holds only $match and $group. Ordering happens in Java after the cache hits
        // are merged in.
        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        // An aggregation error is only logged. The response then has no "list" key, dropping even
        // the cached rows already found.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }

        Map map = null;
        int group_data_count = 0; // 从mongo里面查询到的
        JSONObject temp_commission_jo = null;
        JSONObject team_info = null;
        JSONObject user_info = null;
        JSONObject team_param = new JSONObject();
        JSONObject user_param = new JSONObject();
        for (DBObject object : ao.results()) {
            team_child_id = StringUtils.valueOf(object.get("_id"));
            if (StringUtils.isNull(team_child_id)) {
                log.error("team id is null");
                continue;
            }
            // The group key _id is replaced by a team_id field so callers can locate the row's
            // team.
            map = object.toMap();
            map.remove("_id");

            map.put("team_id", team_child_id); // 团队作为一个用来最后返回定位的，给出去
            try {
                temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                // 浮点数的精度有损失
                temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
                temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
                temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
                temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));

                // The id is removed as soon as its aggregate row is parsed, before the lookups. If
                // the team or leader lookup then fails, the child is dropped from the result and
                // is not zero-filled later.
                team_child_id_array.remove(team_child_id);
                team_param.clear();
                team_param.put("team_id", team_child_id);
                try {
                    team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
                } catch (Exception e) {
                    log.error("get team error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (team_info != null && !team_info.isEmpty()) {
                    team_info = team_info.getJSONObject("message");
                }
                if (team_info == null || team_info.isEmpty()) {
                    log.error("not find team form rest:" + team_param);
                    continue;
                }
                // leader_id is overwritten for each child. The leader's user record supplies
                // user_name, read from the "user" object of the reply.
                leader_id = team_info.getString("leader");
                temp_commission_jo.put("team_name", team_info.getString("name"));

                user_param.clear();
                user_param.put("user_id", leader_id);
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

                commission_list.add(temp_commission_jo);
                group_data_count++;
                if (!is_current_month) {
                    redis_key.setLength(0);
                    redis_key.append(team_id).append("-").append(team_child_id).append("-").append(month_string);
                    try {
                        // Only fully enriched rows reach the cache, and each entry expires after
                        // one day.
                        redis_client.getValueOps().setValueStringWithExpire("ttcm-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1l, TimeUnit.DAYS);
                    } catch (Exception e) {
                        log.error("set redis error:" + e.getLocalizedMessage(), e);
                    }
                }
            }
            else {
                log.error("map to jsonobject result data is null");
            }
        }


        // do sort by sales Amount
        commission_list.sort((JSONObject jo1, JSONObject jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
        // Sorted rows come first in commission_data. The zero rows below are appended after them
        // in the order of team_child_id_array and are not sorted.
        commission_data.addAll(JSONArray.parseArray(JSON.toJSONString(commission_list)));


        // 没有业绩的子团队，补充为业绩为0的数据
        int not_commission_team_child_count = team_child_id_array.size();
        // The ids still left are the uncached children that had no commission rows in the month
        // range.
        for (int i = 0; i < not_commission_team_child_count; i++) {
            team_child_id = team_child_id_array.getString(i);
            temp_commission_jo = new JSONObject(); // 之前的数据已经加到前面了，这里是新的数据
            team_param.clear();
            team_param.put("team_id", team_child_id);
            try {
                team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (team_info != null && !team_info.isEmpty()) {
                team_info = team_info.getJSONObject("message");
            }
            if (team_info == null || team_info.isEmpty()) {
                log.error("not find team form rest:" + team_param);
                continue;
            }

            leader_id = team_info.getString("leader");
            temp_commission_jo.put("team_name", team_info.getString("name"));

            user_param.clear();
            user_param.put("user_id", leader_id);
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
            temp_commission_jo.put("team_id", team_child_id);
            // Amounts are written as integer 0, not rounded doubles; otherwise the row has the
            // same keys as an aggregated one.
            temp_commission_jo.put("commission_amount", 0);
            temp_commission_jo.put("income_amount", 0);
            temp_commission_jo.put("standard_amount", 0);
            temp_commission_jo.put("sales_amount", 0);
            commission_data.add(temp_commission_jo);
            if (!is_current_month) {
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(team_child_id).append("-").append(month_string);
                try {
                    // Zero rows are cached too. On a later request for the same past month they
                    // come back as cache hits and are sorted together with the other cached rows.
                    redis_client.getValueOps().setValueStringWithExpire("ttcm-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1l, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }
        }


        // "list" holds cached rows, aggregated rows and zero rows together, in that
        // ranked-then-appended order.
        report_data.put("list", commission_data);

        return report_data;
    }


}
