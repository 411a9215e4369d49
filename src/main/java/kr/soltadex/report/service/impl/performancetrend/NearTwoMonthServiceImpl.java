/*
 * Builds a weekly team performance trend: the current week up to today plus the seven full weeks
 * before it, eight rows in all, with rounded totals. After loading the team through TeamAgent, it
 * computes the current week live. It then steps back one Monday at a time, reading each past week
 * from the performance Redis database under a "tw-" key, or computing it and caching it for a day
 * when the read misses. Rows carry a week label from TimeUtils.getWeekOfYear plus team and leader.
 * They are collected newest first, merged into a running sum, and reversed to oldest first before
 * being returned with trimmed team info.
 */
package kr.soltadex.report.service.impl.performancetrend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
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
 * 按周统计的团队业绩数据（本周及之前七周）
 */
@Service("performanceTrendNearTwoMonthServiceImpl")
public class NearTwoMonthServiceImpl implements ReportDataService {

    private static final Logger log = LogManager.getLogger(NearTwoMonthServiceImpl.class);

    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    RedisClient redis_client;
    @Value("${spring.redis.performance.database}")
    int data_index;

    /**
     * Only team_id is read from param. The eight-week window follows LocalDate.now().
     */
    @Override
    public JSONObject getData(JSONObject param) {
        //绩效使用库
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();


        //格式化对象:天
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        //今天
        LocalDate ld_now = LocalDate.now();
        //近本周字符串
        String week_string = TimeUtils.getWeekOfYear(dtf.format(ld_now));



        //查团队对象
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        //调团队服务
        try {
            // The team service answers with a wrapper whose "message" object holds the team. A
            // failing call is logged and rethrown as CommonException.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        // Unwraps only a non-empty response. The check that follows covers both a missing response
        // and an empty "message".
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            String temp_leader_id = temp_team_info.getString("leader");
            JSONArray admins_ja = temp_team_info.getJSONArray("admins");
            if (admins_ja == null) {
                admins_ja = new JSONArray();
            }

            //已展示的返还数据汇总对象
            JSONObject sum_commission_info = null;
            //最开始日期
            String all_begin_date_str = null;
            //最后日期
            String all_end_date_str = null;
            /** 分页合计数据集合*/
            List<JSONObject> commission_data = new ArrayList<>();
            //本周第一天
            LocalDate ld_monday = ld_now.with(DayOfWeek.MONDAY);
            // ld_now.with(DayOfWeek.MONDAY) above gives the Monday of the ISO week that contains
            // today, which is today itself when today is a Monday. This variable is filled with
            // each past week's Sunday inside the loop.
            LocalDate ld_sunday = null;

            //默认周开始日期
            String begin_date_str = dtf.format(ld_monday);
            //默认周结束日期
            String end_date_str = dtf.format(ld_now) + " 23:59:59";
            //最后日期
            all_end_date_str =  dtf.format(ld_now);
            //返还数据
            JSONObject commission_info = null;

            //先实时查询本周数据
            try {
                // The current week runs from its Monday to today at 23:59:59. A failure here is
                // only logged, and the week then shows as a zero-filled row.
                commission_info = get_near_report_data.getTeamReportData(team_id, begin_date_str, end_date_str);
            } catch (Exception e) {
                log.error("get current week report data error:" + e.getLocalizedMessage(), e);
            }

            //如果取值为空
            if (commission_info == null || commission_info.isEmpty()) {
                commission_info = new JSONObject();
                commission_info.put("commission_amount", 0);
                commission_info.put("income_amount", 0);
                commission_info.put("standard_amount", 0);
                commission_info.put("sales_amount", 0);
            }
            // The current week is labelled with the same getWeekOfYear form that past rows and
            // their cache keys use.
            commission_info.put("date", week_string);
            commission_info.put("team_id", team_id);
            commission_info.put("leader", temp_leader_id);

            // The current week goes in first, so it ends up last after the final reverse.
            commission_data.add(commission_info);
            //已展示的返还数据汇总对象
            sum_commission_info = JSONObject.parseObject(commission_info.toJSONString());
            //之前几周
            int week_count = 7;
            //缓存临时key
            String temp_redis_key = null;
            //缓存数据
            String commission_str = null;
            //缓存key
            StringBuilder redis_key = new StringBuilder();
            //如果是空数据:true
            boolean is_empty = false;

            // Seven iterations plus the current week give eight rows.
            for (int i = 0; i < week_count; i++) {
                is_empty = false;
                // Subtracting whole weeks from a Monday always gives a Monday. The third
                // iteration, for example, lands 21 days before the current week's Monday.
                ld_monday = ld_monday.minusWeeks(1);
                week_string = TimeUtils.getWeekOfYear(dtf.format(ld_monday));

                //查询缓存
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(week_string);
                // The "tw-" prefix keeps week entries apart from the "tm-" month entries stored in
                // the same database.
                temp_redis_key = "tw-" + StringUtils.doShort(redis_key.toString());
                commission_str = redis_client.getValueOps().getValueString(temp_redis_key);
                //如果缓存中有值
                if (StringUtils.isNotNull(commission_str)) {
                    try {
                        commission_info = JSONObject.parseObject(commission_str);
                    } catch (Exception e) {
                        log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                    }
                    // A non-empty cached row is listed and merged as it stands. The live
                    // computation and the cache write are skipped for that week.
                    if (commission_info != null && !commission_info.isEmpty()) {
                        commission_data.add(commission_info);
                        if (sum_commission_info != null && !sum_commission_info.isEmpty()) {
                            sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission_info);
                        } else {
                            sum_commission_info = commission_info;
                        }
                        continue;
                    }
                }


                //默认周开始日期
                begin_date_str = dtf.format(ld_monday);
                //默认周结束日期
                ld_sunday = ld_monday.with(DayOfWeek.SUNDAY);
                // with(SUNDAY) on a Monday moves forward six days to the Sunday of the same ISO
                // week, so the range is Monday through Sunday at 23:59:59.
                end_date_str = dtf.format(ld_sunday) + " 23:59:59";
                //如果缓存中取不到则计算后重新入库
                try {
                    // A failure for any past week aborts the whole report with CommonException.
                    commission_info = get_near_report_data.getTeamReportData(team_id, begin_date_str, end_date_str);
                } catch (Exception e) {
                    log.error("get week:" + week_string + " report data error:" + e.getLocalizedMessage(), e);
                    throw new CommonException("查询数据失败");
                }

                //如果取值为空
                if (commission_info == null || commission_info.isEmpty()) {
                    // A zero-filled week is listed and cached but is not added to the running
                    // total.
                    is_empty = true;
                    log.error(week_string + " report data is null");
                    commission_info = new JSONObject();
                    commission_info.put("commission_amount", 0);
                    commission_info.put("income_amount", 0);
                    commission_info.put("standard_amount", 0);
                    commission_info.put("sales_amount", 0);
                }
                // Stamping happens after the zero fill, so even an empty week carries its label,
                // team and leader.
                commission_info.put("date", week_string);
                commission_info.put("team_id", team_id);
                commission_info.put("leader", temp_leader_id);


                //存入redis缓存
                try {
                    // Rows are kept for one day, zero-filled ones included. A failed write is only
                    // logged.
                    redis_client.getValueOps().setValueStringWithExpire(temp_redis_key, commission_info.toJSONString(), 1, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }

                commission_data.add(commission_info);
                if (sum_commission_info != null && !sum_commission_info.isEmpty()) {
                    //求和
                    if (!is_empty) {
                        sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission_info);
                    }
                } else {
                    sum_commission_info = JSONObject.parseObject(commission_info.toJSONString());
                }
            }

            // After seven steps ld_monday is 49 days before the current week's Monday, so
            // begin_date is the first day of the oldest row. end_date is today.
            all_begin_date_str = dtf.format(ld_monday);

            // Rows were added newest first. Reversing them puts the oldest week first and the
            // current week last.
            Collections.reverse(commission_data);

            // Drops the nested member and admin collections before the team info is returned.
            temp_team_info.remove("material_admins");
            temp_team_info.remove("child_teams");
            temp_team_info.remove("members");
            temp_team_info.remove("admins");

            // getDoubleValue gives 0 for an absent key, so a missing total reports as 0 before
            // NumberUtil.round.
            report_data.put("sum_commission_amount", NumberUtil.round(sum_commission_info.getDoubleValue("commission_amount")));
            report_data.put("sum_income_amount", NumberUtil.round(sum_commission_info.getDoubleValue("income_amount")));
            report_data.put("sum_standard_amount", NumberUtil.round(sum_commission_info.getDoubleValue("standard_amount")));
            report_data.put("sum_sales_amount", NumberUtil.round(sum_commission_info.getDoubleValue("sales_amount")));
            report_data.put("begin_date", all_begin_date_str);
            report_data.put("end_date", all_end_date_str);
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
