/*
 * Serves the joint-rate indicator report for the last 30 calendar days, including today. It
 * formats the range as strings, confirms through the team REST lookup that the team exists, then
 * delegates to JointRateData. A failed or empty lookup throws CommonException. Any exception from
 * the report builder is caught and logged, and an empty JSONObject is returned instead.
 */
package kr.soltadex.report.service.impl.indicatoranalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.report.service.define.ReportDataService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
* @description 指标分析的连带率最近30天
*/
@Service("indicatorAnaysisJointRateNearThirtyDaysServiceImpl")
public class JointRateNearThirtyDaysServiceImpl implements ReportDataService {

    private static final Logger log = LogManager
                    .getLogger(JointRateNearThirtyDaysServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    /**
     * Shared report builder; only the date range passed to it differs between the period services.
     */
    @Autowired
    JointRateData joint_rate_data;


    @Autowired
    TeamAgent team_agent;

    @Override
    public JSONObject getData(JSONObject param) {

        JSONObject report_data = new JSONObject();

        // 时间参数
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // 当前用户user_id
        String user_id = param.getString("user_id");

        // 团队id
        String team_id = param.getString("team_id");

        // 统计参数
        String trade_type = param.getString("trade_type");

        // 时间参数初始化
        // 当前时间
        LocalDate ld_now = LocalDate.now();

        // Subtracting 29 days makes the range inclusive at both ends: today plus the 29 days
        // before it is 30 days.
        LocalDate ld_begin_date = ld_now.minus(29L , ChronoUnit.DAYS);

        // 统计日期
        // 结束时间
        String end_date_str = dtf.format(ld_now) + " 23:59:59";

        // 开始时间
        String begin_date_str = dtf.format(ld_begin_date);


        // 获取团队信息
        JSONObject temp_team_info = null;

        JSONObject temp_team_param = new JSONObject();

        temp_team_param.put("team_id" , team_id);

        try {
            // An exception from the agent is rethrown as CommonException, so a team that cannot be
            // looked up stops the request before any report query runs.
            temp_team_info = team_agent.getData(temp_team_param , "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage() , e);
            throw new CommonException("团队信息有误");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");

        }
        // Covers a null response, a response without "message", and an empty team record.
        if (temp_team_info == null || temp_team_info.isEmpty()) {

            log.error("not find team form rest:" + temp_team_param);

            throw new CommonException("团队信息有误");
        }
        // 管理员
        String leader_id = temp_team_info.getString("leader");

        // 副管理员
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");

        if (admins_ja == null) {

            admins_ja = new JSONArray();

        }

        // 正式开始的过程
        try {
            // This also catches the CommonException the builder throws when the member query
            // fails, so the caller gets the empty report_data created above.
            report_data = joint_rate_data.getData(team_id , begin_date_str , end_date_str);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage() , e);
        }

        return report_data;

    }

}
