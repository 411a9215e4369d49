/*
 * Builds a team performance report for a range the caller chooses, with one row per month between
 * begin_date and end_date plus rounded totals. It loads the team through TeamAgent, then handles
 * each month in one of two ways. The current month is computed live through GetNearReportData. An
 * earlier month is read from the performance Redis database, or computed and cached for a day when
 * the read misses. Each row is stamped with team, leader and month and folded into a running sum
 * by the shared merge function. Past-month keys use the same "tm-" scheme as
 * NearSixMonthServiceImpl, so both services share those cache entries.
 */
package kr.soltadex.report.service.impl.performancetrend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 自定义起止时间取数据
 */
@Service("performanceTrendCustomServiceImpl")
public class CustomServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(CustomServiceImpl.class);

    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    RedisClient redis_client;
    @Value("${spring.redis.performance.database}")
    int data_index;

    /**
     * Expects team_id, begin_date and end_date in param. A failed or empty team lookup throws
     * CommonException, and so does a failed live computation of a past month.
     */
    @Override
    public JSONObject getData(JSONObject param) {
        //绩效使用库
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();

        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String begin_date = param.getString("begin_date");
        String end_date = param.getString("end_date");



        //查团队对象
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        //调团队服务
        try {
            // The team service answers with a wrapper whose "message" object holds the team. Any
            // failure of this call is logged and rethrown as CommonException, so callers see a
            // single error type.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // Unwraps only a non-empty response. The check that follows then covers both a missing
        // response and an empty "message".
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            String temp_leader_id = temp_team_info.getString("leader");
            JSONObject sum_commission_info = new JSONObject();
            List<JSONObject> commission_data = new ArrayList<>();
            JSONObject commission_info = null;
            StringBuilder redis_key = new StringBuilder();
            String temp_redis_key = null;
            try {
                // TimeUtils supplies the months between the two dates. The loop walks them from
                // last to first, and the reverse after the loop puts the output rows back into the
                // list's own order.
                List<String> months = TimeUtils.getDaysByTwoDate(begin_date, end_date, "month");
                for (int i = months.size() - 1; i >= 0; i--) {
                    String month = months.get(i);
                    String month_digits = month.replace("-","");
                    //如果是本月，取实时数据，非本月读缓存
                    if (!TimeUtils.isTheMonth(month_digits)) {
                        // The cache key and the row's date both use the year-month prefix of the
                        // entry, so a key is built from the team id, a dash and the year-month
                        // before it is shortened.
                        month = month.substring(0, 7);
                        redis_key.setLength(0);
                        redis_key.append(team_id).append("-").append(month);
                        // NearSixMonthServiceImpl builds the identical key for the same team and
                        // month, so an entry written by either service is read by the other.
                        temp_redis_key = "tm-" + StringUtils.doShort(redis_key.toString());
                        String commission_str = redis_client.getValueOps().getValueString(temp_redis_key);
                        // Resetting to null makes a missing or unparsable cached value lead to a
                        // fresh computation instead of reusing the previous month's row.
                        commission_info = null;
                        if (StringUtils.isNotNull(commission_str)) {
                            try {
                                commission_info = JSONObject.parseObject(commission_str);
                            } catch (Exception e) {
                                log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                            }
                        }

                        // Reached on a cache miss, on a parse failure and on a cached empty
                        // object.
                        if (commission_info == null || commission_info.isEmpty()) {
                            //如果缓存中查不到则实时计算
                            String begin_date_str = month + "-01";
                            // The end is the last date of the month at 23:59:59, so the range
                            // covers the whole month. For a 30-day month that is day 01 through
                            // the end of day 30.
                            String end_date_str = TimeUtils.getLastDateByDate(begin_date_str) + " 23:59:59";
                            try {
                                // A failure here aborts the whole report rather than returning a
                                // partial range.
                                commission_info = get_near_report_data.getTeamReportData(team_id, begin_date_str, end_date_str);
                            } catch (Exception e) {
                                log.error("get month:" + month + " report data error:" + e.getLocalizedMessage(), e);
                                throw new CommonException("查询数据失败");
                            }
                            //存入redis缓存
                            try {
                                // The row is kept for one day. A failed write is only logged, and
                                // the row is still used in the report.
                                redis_client.getValueOps().setValueStringWithExpire(temp_redis_key, commission_info.toJSONString(), 1, TimeUnit.DAYS);
                            } catch (Exception e) {
                                log.error("set redis error:" + e.getLocalizedMessage(), e);
                            }
                        }
                    } else {
                        // month_digits is reduced to "yyyyMM" digits for monthFirstDay, and month to
                        // "yyyy-MM". The range then covers the whole current month.
                        month_digits = month_digits.substring(0, 6);
                        month = month.substring(0, 7);
                        String begin_date_str = TimeUtils.monthFirstDay(month_digits, TimeUtils.DATE_FORMAT_DATE);
                        String end_date_str = TimeUtils.getLastDateByDate(month) + " 23:59:59";
                        // The current month is always computed live and never written to the
                        // cache. Unlike past months, an exception here propagates unwrapped.
                        commission_info = get_near_report_data.getTeamReportData(team_id, begin_date_str, end_date_str);
                    }
                    // A zero-filled row keeps one row per month in the list and gives the merge
                    // numeric fields to add.
                    if (commission_info == null || commission_info.isEmpty()) {
                        commission_info = new JSONObject();
                        commission_info.put("commission_amount", 0);
                        commission_info.put("income_amount", 0);
                        commission_info.put("standard_amount", 0);
                        commission_info.put("sales_amount", 0);
                    }
                    commission_info.put("team_id", team_id);
                    commission_info.put("leader", temp_leader_id);
                    // The date is set to the year-month form, so output labels match the month
                    // used in the cache key.
                    commission_info.put("date", month);
                    commission_data.add(commission_info);
                    //求和
                    sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission_info);
                }
            } catch (Exception e) {
                throw e;
            }

            Collections.reverse(commission_data);

            // Drops the nested member and admin collections, so the response carries only the
            // team's own fields.
            temp_team_info.remove("material_admins");
            temp_team_info.remove("child_teams");
            temp_team_info.remove("members");
            temp_team_info.remove("admins");

            // getDoubleValue yields 0 for an absent key, so a total missing from the merged object
            // reports as 0 before NumberUtil.round. begin_date and end_date are echoed from the
            // input unchanged.
            report_data.put("sum_commission_amount", NumberUtil.round(sum_commission_info.getDoubleValue("commission_amount")));
            report_data.put("sum_income_amount", NumberUtil.round(sum_commission_info.getDoubleValue("income_amount")));
            report_data.put("sum_standard_amount", NumberUtil.round(sum_commission_info.getDoubleValue("standard_amount")));
            report_data.put("sum_sales_amount", NumberUtil.round(sum_commission_info.getDoubleValue("sales_amount")));
            report_data.put("begin_date", begin_date);
            report_data.put("end_date", end_date);
            report_data.put("team_info", temp_team_info);
            report_data.put("list", commission_data);
        } else {
            // Reached when the service returned nothing or an empty "message".
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        return report_data;
    }
}
