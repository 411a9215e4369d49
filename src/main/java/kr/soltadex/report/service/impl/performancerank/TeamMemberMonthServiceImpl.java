/*
 * Builds a one-month performance ranking for the active members of one team, with each member's
 * summed commission, income, standard and sales amounts and their user name, ordered by sales
 * amount descending. The requested date is widened to its whole month, the team is checked through
 * the team service, and the active member ids are read from def_team_member. For a past month each
 * member's totals are first looked up in Redis; only members without a cached entry are summed by
 * a MongoDB aggregation over def_team_member_commission and then named through the user service.
 * Sorted members with sales come first, then zero rows for members with no matching records, and
 * past-month rows are written back to Redis for one day.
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
 * 团队排行，团队内的人业绩排名，以当月业绩倒序排列
 **/
@Service("performanceRankTeamMemberMonthServiceImpl")
public class TeamMemberMonthServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(TeamMemberMonthServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    UserAgent user_agent;
    @Autowired
    TeamAgent team_agent;

    @Autowired
    RedisClient redis_client;

    /**
     * Redis database number that each call selects on the shared client before any cache read or
     * write.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;

    @Override
    public JSONObject getData(JSONObject param) {

        // This switches the database on the injected client itself, so it has to run before the
        // first cache lookup below.
        redis_client.setDataBase(data_index);

        JSONObject report_data = new JSONObject();


        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");

        String begin_date = param.getString("begin_date");

        LocalDate ld_begin_date = TimeUtils.parse(begin_date);

        // Any day of a month is moved to that month's first day, so a mid-month start still
        // reports the whole month.
        ld_begin_date = ld_begin_date.with(TemporalAdjusters.firstDayOfMonth());

        begin_date = dtf.format(ld_begin_date);

        LocalDate ld_now = LocalDate.now();

        // Only a month that starts after today is rejected; a start day later in the current month
        // passes once snapped to the first.
        if (ld_now.isBefore(ld_begin_date)) {
            throw new CommonException("开始时间不能大于当前时间");
        }

        LocalDate ld_end_date = ld_begin_date.with(TemporalAdjusters.lastDayOfMonth());

        boolean is_current_month = false;

        // When the month has not ended yet, the end is cut to today and the month is treated as
        // current, which turns off all Redis reads and writes below because its totals can still
        // change.
        if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
            is_current_month = true;
            ld_end_date = ld_now;
        }

        // order_datetime is compared as a string, so the bare begin date sorts before every time
        // on that day and the appended 23:59:59 keeps the whole last day inside the range.
        String end_date_last = dtf.format(ld_end_date) + " 23:59:59";

        dtf = DateTimeFormatter.ofPattern("yyyy-MM");
        String month_string = dtf.format(ld_begin_date);

        int page_size = 10;

        try {
            page_size = param.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        // getIntValue gives 0 for a missing key, so an absent or non-positive page_size falls back
        // to 10.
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

            // Any failure of the team lookup, or an empty reply, ends the request with a
            // CommonException; the team data sits under "message" in the reply.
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

        String team_leader = temp_team_info.getString("leader");

        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }

        String commission_str = null;
        JSONObject commission_info = null;

        JSONArray commission_data = new JSONArray();
        List<JSONObject> commission_list = new ArrayList<>();


        StringBuilder redis_key = new StringBuilder();

        //def_team_member
        BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
        // Only members flagged active count, and the projection below reads just their user_id.
        team_member_query.put("is_active", "Y");

        BasicDBObject show_key = new BasicDBObject("user_id", "1");

        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_member").find(team_member_query, show_key);

        } catch (Exception e) {
            log.error("get team meber by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团成员失败");
        }

        // Without a cursor the report is returned with no "list" key.
        if (db_cursor == null) {
            log.error("not find team meber by:" + team_member_query);
            return report_data;
        }

        DBObject db_object = null;
        JSONArray user_id_array = new JSONArray();
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();

            user_id = StringUtils.valueOf(db_object.get("user_id"));

            if (StringUtils.isNull(user_id)) {
                log.error("user_id can not be null");
                continue;
            }

            // The builder is reused for every member, so it is cleared before each key is built as
            // team-user-month.
            redis_key.setLength(0);
            redis_key.append(team_id).append("-").append(user_id).append("-").append(month_string);

            if (!is_current_month) {
                commission_str = redis_client.getValueOps().getValueString("ttmm-" + StringUtils.doShort(redis_key.toString()));

                if (StringUtils.isNotNull(commission_str)) {

                    try {
                        commission_info = JSONObject.parseObject(commission_str);
                    } catch (Exception e) {
                        log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                    }
                    // A cached entry is used only when it parses to a non-empty object; otherwise
                    // the member is queued in user_id_array to be aggregated.
                    if (commission_info != null && !commission_info.isEmpty()) {
                        commission_list.add(commission_info);
                        continue;
                    }
                }
            }
            user_id_array.add(user_id);
        }

        // Reached when there are no active members or every member came from the cache; the cached
        // rows are then sorted and returned without querying commissions.
        int team_member_count = user_id_array.size();
        if (team_member_count <= 0) {
            log.error("not find team child by to_team_id:" + team_id);

            // The comparator ranks by sales in hundredths, truncated to int: for 12.345 and 12.34
            // it gets 1234.5 - 1234 = 0.5, which becomes 0, so the two tie.
            commission_list.sort((jo1, jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
            // The JSON round trip turns the list of objects into the JSONArray returned under
            // "list".
            commission_data = JSONArray.parseArray(JSON.toJSONString(commission_list));

            report_data.put("list", commission_data);
            return report_data;
        }


        BasicDBObject match_query = new BasicDBObject("team_id", team_id);

        // Only personal commission records are summed.
        match_query.put("type", "personal");

        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        match_query.put("order_datetime", order_datetime_query);


        // The match is limited to the active members not served from the cache, so cached members
        // are not counted twice and former or inactive members stay out of the ranking.
        match_query.put("user_id", new BasicDBObject("$in", user_id_array));

        // Grouping by user_id gives one document per member, holding the four summed amounts.
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$user_id");
        group_object.put("commission_amount", new BasicDBObject("$sum", "$amount"));
        group_object.put("income_amount", new BasicDBObject("$sum", "$income_amount"));
        group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));

        BasicDBObject sort_object_by_sales_amount = new BasicDBObject("sales_amount", -1);

        List aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }

        // If the aggregation throws, the report goes back without a "list", so any entries already
        // read from the cache are not returned either.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }

        Map map = null;

        int group_data_count = 0;

        JSONObject temp_commission_jo = null;

        JSONObject user_info = null;
        JSONObject user_param = new JSONObject();

        for (DBObject object : ao.results()) {
            user_id = StringUtils.valueOf(object.get("_id"));

            if (StringUtils.isNull(user_id)) {
                log.error("user id is null");
                continue;
            }

            // The group key is renamed from _id to user_id so aggregated rows have the same shape
            // as cached and zero rows.
            map = object.toMap();
            map.remove("_id");
            map.put("user_id", user_id);

            try {
                temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }

            if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                // All four sums go through NumberUtil.round before they are stored and cached.
                temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
                temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
                temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
                temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));
            } else {
                log.error("map to jsonobject result data is null");
                continue;
            }

            // Removal happens before the name lookup, so once the loop ends user_id_array holds
            // only members with no commission records; a member whose lookup fails here is left
            // out of both the ranked and the zero rows.
            user_id_array.remove(user_id);
            user_param.clear();
            user_param.put("user_id", user_id);
            try {
                // The user service reply wraps the user data under "user".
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

            // Past-month totals are cached for one day under the same key that the member loop
            // reads.
            if (!is_current_month) {//不是当月

                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(user_id).append("-").append(month_string);
                try {
                    redis_client.getValueOps().setValueStringWithExpire("ttmm-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1L, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }
        }

        // Cached and freshly aggregated rows are sorted together, so the order does not depend on
        // where a row came from.
        commission_list.sort((jo1, jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
        commission_data.addAll(JSONArray.parseArray(JSON.toJSONString(commission_list)));

        // Zero rows are appended after the sorted rows, in the order the member cursor returned
        // them, and are not sorted among themselves.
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

            // A member the user service does not return is skipped and gets no zero row.
            if (user_info == null || user_info.isEmpty()) {
                log.error("not find user from rest:" + user_param);
                continue;
            }

            temp_commission_jo.put("user_name", user_info.getString("user_name"));
            temp_commission_jo.put("user_id", user_id);
            // These amounts are plain integer zeros rather than rounded doubles.
            temp_commission_jo.put("commission_amount", 0);
            temp_commission_jo.put("income_amount", 0);
            temp_commission_jo.put("standard_amount", 0);
            temp_commission_jo.put("sales_amount", 0);

            commission_data.add(temp_commission_jo);

            // Zero rows of a past month are cached as well, so a repeated request finds every
            // member in Redis and skips the aggregation.
            if (!is_current_month) {//不是当月

                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(user_id).append("-").append(month_string);
                try {
                    redis_client.getValueOps().setValueStringWithExpire("ttmm-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1L, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }
        }

        // The list holds ranked rows followed by zero rows; the paging values read above do not
        // limit it.
        report_data.put("list", commission_data);

        return report_data;
    }
}
