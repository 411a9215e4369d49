/*
 * Builds a team's performance report for the current calendar month and the five before it, and
 * returns the settlement summary with begin_date and end_date added. Each request first loads the
 * team through TeamAgent. It stops with a CommonException when that lookup fails or yields no
 * message body. getData runs one ranged query through TeamChildSettlement's summary call.
 * getDataByRedis instead queries the current month live, takes each earlier month from Redis or
 * the settlement store, and summarizes the merged rows after switching RedisClient to the
 * configured database.
 */
package kr.soltadex.report.service.impl.settlement;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 近6个月 团队整体业绩情况
 */
@Service("settlementTeamChildNearSixMonthServiceImpl")
public class TeamChildNearSixMonthServiceImpl implements ReportDataService{
    private static final Logger log = LogManager.getLogger(TeamChildNearSixMonthServiceImpl.class);

    @Autowired
    TeamChildSettlement team_child_settlement;
    @Autowired
    TeamAgent team_agent;

    @Autowired
    RedisClient redis_client;
    /**
     * Index of the Redis database that getDataByRedis selects before it reads or writes any month
     * entry.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;

    @Override
    public JSONObject getData(JSONObject param) {
        // Requests go straight to the uncached path, so each call queries the full six-month range
        // at once.
        return getDataWithoutRedis(param);
    }

    // 无缓存 -------开始
    private JSONObject getDataWithoutRedis(JSONObject param) {
        JSONObject report_data = null;
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        //获取当前时间
        LocalDate ld_now = LocalDate.now();
        String all_end_date_str = dtf.format(ld_now);

        String all_begin_date_str = null;
        // The end bound is today's date plus the last second of the day, so rows from later today
        // are included. The returned end_date keeps only the date.
        String end_date_str = all_end_date_str+" 23:59:59";

        LocalDate ld_firstday_month = ld_now.with(TemporalAdjusters.firstDayOfMonth());
        // Stepping back five months from the first of the current month gives six months counting
        // the current one: if today is in month 8, the window starts on the first day of month 3.
        ld_firstday_month = ld_firstday_month.minusMonths(5);
        all_begin_date_str = dtf.format(ld_firstday_month);

        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id",team_id);
        //根据团队ID获取团队信息
        try {
            temp_team_info = team_agent.getData(temp_team_param,"/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            // Any failure from the team lookup, not only a missing team, becomes the same
            // CommonException.
            log.error("get team error:"+e.getLocalizedMessage(),e);
            throw new CommonException("团队信息有误");
        }
        // The agent wraps the team record under "message", and it is unwrapped only when a
        // response arrived. The next check then rejects both a missing response and an empty
        // record.
        if(temp_team_info!=null&&!temp_team_info.isEmpty()){
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if(temp_team_info==null||temp_team_info.isEmpty()){
            log.error("not find team form rest:"+temp_team_param);
            throw new CommonException("团队信息有误");
        }

        String leader_user_id = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if(admins_ja == null){
            admins_ja = new JSONArray();
        }
        // The begin bound has no time part, so the first day counts from its start. A null result
        // is replaced so the date fields can always be attached.
        report_data = team_child_settlement.getTeamChildSettlementDataWithSummary(team_id,all_begin_date_str,end_date_str);
        if(report_data==null){
            report_data = new JSONObject();
        }
        report_data.put("begin_date", all_begin_date_str);
        report_data.put("end_date", all_end_date_str);
        return report_data;
    }
    // 无缓存 -------结束

    // 根据缓存数据获取业绩情况-------开始
    private JSONObject getDataByRedis(JSONObject param) {
        // Selects the performance database on the shared client before any get or set below.
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();

        DateTimeFormatter dtf_year_month = DateTimeFormatter.ofPattern("yyyy-MM");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        //获取当前时间
        LocalDate ld_now = LocalDate.now();
        String month_string = dtf_year_month.format(ld_now);

        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id",team_id);
        //根据团队ID获取团队信息
        try {
            temp_team_info = team_agent.getData(temp_team_param,"/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:"+e.getLocalizedMessage(),e);
            throw new CommonException("团队信息有误");
        }
        if(temp_team_info!=null&&!temp_team_info.isEmpty()){
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if(temp_team_info==null||temp_team_info.isEmpty()){
            log.error("not find team form rest:"+temp_team_param);
            throw new CommonException("团队信息有误");
        }

        String leader_user_id = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if(admins_ja == null){
            admins_ja = new JSONArray();
        }

        String all_begin_date_str = null;
        String all_end_date_str = null;
        JSONArray settlement_ja = null;

        //本月第一天
        LocalDate ld_first_month = ld_now.with(TemporalAdjusters.firstDayOfMonth());
        LocalDate ld_last_month = null;
        String begin_date_str = dtf.format(ld_first_month);
        String end_date_str = dtf.format(ld_now)+" 23:59:59";

        all_end_date_str = dtf.format(ld_now);

        JSONObject temp_report_data = null;
        //获取本月的最新数据
        try {
            // The current month is always queried live and never cached, because its rows can
            // still change. A failure here is only logged, and the month then counts as empty.
            settlement_ja = team_child_settlement.getTeamChildSettlementData(team_id,begin_date_str,end_date_str);
        } catch (Exception e) {
            log.error("get current week report data error:"+e.getLocalizedMessage(),e);
        }
        if(settlement_ja==null){
            settlement_ja = new JSONArray();
        }
        //获取其他的月报数据
        //获取月数 减去本月
        int month_count = 5;
        String temp_redis_key = null;
        String commission_str = null;
        StringBuilder redis_key = new StringBuilder();
        boolean is_empty = false;
        JSONArray temp_settlement_ja = null;

        // Each pass moves back one month, five times in all. After the loop, ld_first_month is the
        // first day of the earliest month.
        for(int i=0;i<month_count;i++){
            is_empty = false;

            ld_first_month = ld_first_month.minusMonths(1L);
            month_string = dtf_year_month.format(ld_first_month);

            redis_key.setLength(0);
            redis_key.append(team_id).append("-").append(month_string);
            // The key is "stcsm-" plus the shortened form of the team id and year-month, giving
            // one entry per team per month.
            temp_redis_key = "stcsm-"+StringUtils.doShort(redis_key.toString());
            commission_str = redis_client.getValueOps().getValueString(temp_redis_key);
            if(StringUtils.isNotNull(commission_str)){
                try{
                    temp_settlement_ja = JSONArray.parseArray(commission_str);
                }catch (Exception e){
                    log.error("redis string to jsonobject error:"+e.getLocalizedMessage(),e);
                }
                // Only a non-empty cached array is used. An empty or unparseable entry falls
                // through to a fresh query, so months with no rows are queried again on every
                // call.
                if(temp_settlement_ja!=null&&!temp_settlement_ja.isEmpty()){
                    settlement_ja.addAll(temp_settlement_ja);
                    continue;
                }
            }
            begin_date_str = dtf.format(ld_first_month);
            ld_last_month = ld_first_month.with(TemporalAdjusters.lastDayOfMonth());
            // A past month is queried from its first day to the last second of its last day, for
            // example the 1st through the 30th for a 30-day month.
            end_date_str = dtf.format(ld_last_month)+" 23:59:59";

            try {
                temp_settlement_ja = team_child_settlement.getTeamChildSettlementData(team_id,begin_date_str,end_date_str);
            } catch (Exception e) {
                log.error("get week:"+month_string+" report data error:"+e.getLocalizedMessage(),e);
                // A failed query for a past month aborts the whole report, unlike a failure for
                // the current month.
                throw new CommonException("查询数据失败");
            }
            if(temp_settlement_ja==null||temp_settlement_ja.isEmpty()){
                is_empty = true;
                log.error(month_string+" report data is null");
                temp_settlement_ja = new JSONArray();
            }
            try {
                // Results are cached for one day, even when the result is an empty array. A Redis
                // write failure is logged and does not stop the report.
                redis_client.getValueOps().setValueStringWithExpire(temp_redis_key, temp_settlement_ja.toJSONString(), 1L, TimeUnit.DAYS);
            }catch (Exception e){
                log.error("set redis error:"+e.getLocalizedMessage(),e);
            }
            if(!is_empty){
                settlement_ja.addAll(temp_settlement_ja);
            }
        }

        // This begin value is formatted as year-month only, while end_date keeps a full day.
        all_begin_date_str = dtf_year_month.format(ld_first_month);

        // 汇总数据
        try {
            report_data = team_child_settlement.summary(settlement_ja);
        } catch (Exception e) {
            log.error("summary error:"+e.getLocalizedMessage(),e);
        }
        report_data.put("begin_date", all_begin_date_str);
        report_data.put("end_date", all_end_date_str);

        return report_data ;
    }
}
