/*
 * Builds a twenty-four-month bankroll trend for one team: the current month so far plus the
 * twenty-three full months before it. The team record comes first from the team agent, then each
 * month's income and sales totals. Past months are read from a Redis cache when present, otherwise
 * queried through GetNearReportData and cached for a day. The monthly entries are also folded into
 * a running sum by the shared merge function. The result holds the sums, the date span, the
 * trimmed team record and the months listed oldest first.
 */
package kr.soltadex.report.service.impl.bankroll.performancetrend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("bankrollPerformanceTrendNearTwoYearServiceImpl")
public class NearTwoYearServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(NearTwoYearServiceImpl.class);
    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    RedisClient redis_client;
    /**
     * Redis database index for performance caches, selected on the shared client at the start of
     * every call before any cache read or write.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;

    /**
     * Reads team_id from param and returns sum_income_amount, sum_sales_amount, begin_date,
     * end_date, team_info and list; throws CommonException when the team cannot be loaded or a
     * past month's query fails.
     */
    @Override
    public JSONObject getData(JSONObject param) {
        // 设置独立的存储缓存的数据库
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();
        // 定义时间格式变量
        DateTimeFormatter dtf_year_month = DateTimeFormatter.ofPattern("yyyy-MM");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 解析参数，获取用户的id
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        // 获取今天的日期和本月的字符串
        LocalDate ld_now = LocalDate.now();
        LocalDate ld_month_date = ld_now;
        // The yyyy-MM label of the current month tags its list entry as "date"; past months get
        // the same format as the loop steps back.
        String month_string = dtf_year_month.format(ld_now);
        // 获取团队的信息
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // Any exception from the team service is logged and turned into a CommonException, so
            // no report is built without a team.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // The team service wraps the record in "message"; an empty reply or a missing or empty
        // "message" falls through to the error below.
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        String temp_leader_id = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }
        // 获取今天和本月第一天的信息
        JSONObject sum_commission_info = null;

        String begin_date_str = null;
        String end_date_str = null;
        String all_begin_date_str = null;
        String all_end_date_str = dtf_year_month.format(ld_now);
        List<JSONObject> commission_data = new ArrayList<>();
        LocalDate ld_first_month = ld_now.with(TemporalAdjusters.firstDayOfMonth());
        LocalDate ld_last_month = null;
        begin_date_str = dtf.format(ld_first_month);
        end_date_str = dtf.format(ld_now);
        end_date_str += " 23:59:59";
        // This replaces the yyyy-MM value set above, so end_date is today's full yyyy-MM-dd date
        // while begin_date stays a yyyy-MM label.
        all_end_date_str = dtf.format(ld_now);

        JSONObject commission_info = null;
        try {
            // The current month runs from its first day to the end of today; a failure here is
            // only logged and replaced by zero amounts, unlike past months, which abort the call.
            commission_info = get_near_report_data.getTeamBankrollReportData(team_id, begin_date_str, end_date_str);
        } catch (Exception e) {
            log.error("get current week report data error:" + e.getLocalizedMessage(), e);
        }
        if (commission_info == null || commission_info.isEmpty()) {
            commission_info = new JSONObject();
            commission_info.put("income_amount", 0);
            commission_info.put("sales_amount", 0);
        }
        commission_info.put("date", month_string);
        commission_info.put("team_id", team_id);
        commission_info.put("leader", temp_leader_id);
        commission_data.add(commission_info);
        // The running sum starts as a copy made by a serialize and parse round trip, so later
        // merges work on a separate object from the first list entry.
        sum_commission_info = JSONObject.parseObject(commission_info.toJSONString());

        // Twenty-three earlier months plus the current one give twenty-four entries; the current
        // month is never cached and is queried on every call.
        int month_count = 23;
        String temp_redis_key = null;
        String commission_str = null;
        StringBuilder redis_key = new StringBuilder();
        boolean is_empty = false;
        // Stepping back from the first of a month always lands on the first of the previous month,
        // so month lengths never shift the date.
        ld_month_date = ld_first_month;
        for (int i = 0; i < month_count; i++) {
            is_empty = false;
            ld_month_date = ld_month_date.minusMonths(1);
            // Overwritten on every pass, so after the loop it holds the month twenty-three months
            // before the current one.
            all_begin_date_str = dtf_year_month.format(ld_month_date);
            month_string = dtf_year_month.format(ld_month_date);

            // 查询缓存数据
            redis_key.setLength(0);
            redis_key.append(team_id).append("-").append(month_string);
            // The cache key is "tmb-" followed by StringUtils.doShort of team_id, a dash and the
            // month label, so each team and month has its own entry.
            temp_redis_key = "tmb-" + StringUtils.doShort(redis_key.toString());
            commission_str = redis_client.getValueOps().getValueString(temp_redis_key);
            if (StringUtils.isNotNull(commission_str)) {
                // 转换成json对象
                commission_info = null;
                try {
                    commission_info = JSONObject.parseObject(commission_str);
                } catch (Exception e) {
                    log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                }
                // 合并数据
                if (commission_info != null && !commission_info.isEmpty()) {
                    commission_data.add(commission_info);
                    if (sum_commission_info != null && !sum_commission_info.isEmpty()) {
                        sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission_info);
                    } else {
                        sum_commission_info = commission_info;
                    }
                    // 获取上一个月的数据
                    continue;
                }
            }
            ld_first_month = ld_month_date.with(TemporalAdjusters.firstDayOfMonth());
            begin_date_str = dtf.format(ld_first_month);
            // The range ends on the month's last day at 23:59:59; starting from February 1, for
            // example, it ends February 28, or 29 in a leap year.
            ld_last_month = ld_month_date.with(TemporalAdjusters.lastDayOfMonth());
            end_date_str = dtf.format(ld_last_month);
            end_date_str += " 23:59:59";
            try {
                commission_info = get_near_report_data.getTeamBankrollReportData(team_id, begin_date_str, end_date_str);
            } catch (Exception e) {
                log.error("get month:" + month_string + " report data error:" + e.getLocalizedMessage(), e);
                // A failed query for a past month ends the whole request instead of leaving a gap
                // in the trend.
                throw new CommonException("查询数据失败");
            }
            if (commission_info == null || commission_info.isEmpty()) {
                is_empty = true;
                log.error(month_string + " report data is null");
                commission_info = new JSONObject();
                commission_info.put("income_amount", 0);
                commission_info.put("sales_amount", 0);
            }
            commission_info.put("date", month_string);
            commission_info.put("team_id", team_id);
            commission_info.put("leader", temp_leader_id);
            // 设置该月的redis缓存，有效期1天
            try {
                // The month is cached for one day, zero-filled results included; a cache write
                // error is logged and the month is still used.
                redis_client.getValueOps().setValueStringWithExpire(temp_redis_key, commission_info.toJSONString(), 1, TimeUnit.DAYS);
            } catch (Exception e) {
                log.error("set redis error:" + e.getLocalizedMessage(), e);
            }
            // 合并commission_data
            commission_data.add(commission_info);
            // 合并summary和sum_summary_info
            if (sum_commission_info != null && !sum_commission_info.isEmpty()) {
                // A zero-filled month is listed but not merged, so it leaves the sum unchanged.
                if (!is_empty) {
                    sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission_info);
                }
            } else {
                sum_commission_info = JSONObject.parseObject(commission_info.toJSONString());
            }
        }
        // Entries were added newest first; reversing puts the oldest month at the head of the
        // list.
        Collections.reverse(commission_data);
        // 处理team结果
        temp_team_info.remove("material_admins");
        temp_team_info.remove("child_teams");
        temp_team_info.remove("members");
        temp_team_info.remove("admins");
        // Totals are taken from the merged sum as doubles, a missing key counting as zero, and
        // rounded by NumberUtil.
        report_data.put("sum_income_amount", NumberUtil.round(sum_commission_info.getDoubleValue("income_amount")));
        report_data.put("sum_sales_amount", NumberUtil.round(sum_commission_info.getDoubleValue("sales_amount")));
        report_data.put("begin_date", all_begin_date_str);
        report_data.put("end_date", all_end_date_str);
        report_data.put("team_info", temp_team_info);
        report_data.put("list", commission_data);
        return report_data;
    }
}
