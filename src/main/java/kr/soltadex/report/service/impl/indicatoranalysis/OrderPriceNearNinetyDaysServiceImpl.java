/*
 * Serves the 90-day average-order-value report for the team named in param. It computes a window
 * made of today plus the 89 days before it. It then confirms through the team service that the
 * team exists. Finally it hands the team id and window strings to OrderPriceData and returns that
 * report unchanged. A failure of the team lookup or of the report query surfaces as a
 * CommonException.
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
 * 90天内
 */
@Service("indicatorAnaysisOrderPriceNearNinetyDaysServiceImpl")
public class OrderPriceNearNinetyDaysServiceImpl implements ReportDataService {

    private final static Logger log = LogManager.getLogger(OrderPriceNearNinetyDaysServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    OrderPriceData order_price_data;

    @Autowired
    TeamAgent team_agent;

    @Override
    public JSONObject getData(JSONObject param) {
        JSONObject report_data = new JSONObject();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");

        // LocalDate.now uses the system default time zone, so the window's last day is the
        // server's current date.
        LocalDate ld_now = LocalDate.now();
        // Subtracting 89 rather than 90 keeps the range at 90 days including today; with today as
        // day 100 of a year, the range runs from day 11 to day 100.
        LocalDate ld_begin_date = ld_now.minus(89, ChronoUnit.DAYS);
        // Appending 23:59:59 lets the string comparison in OrderPriceData include orders late on
        // the final day, while the bare start date sorts before any time on the first day.
        String end_date_str = dtf.format(ld_now) + " 23:59:59";
        String begin_date_str = dtf.format(ld_begin_date);

        // 查询团队
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        // A missing or empty message counts as an unknown team and stops the request before any
        // report query runs.
        if (temp_team_info == null || temp_team_info.isEmpty()) {
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
        String leader = temp_team_info.getString("leader");
        JSONArray admins_ja = temp_team_info.getJSONArray("admins");
        if (admins_ja == null) {
            admins_ja = new JSONArray();
        }
        try {
            // Exceptions from OrderPriceData, including its own CommonException when the member
            // query fails, are logged and rethrown as a generic CommonException.
            report_data = order_price_data.getData(team_id, begin_date_str, end_date_str);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("获取数据失败");
        }
        return report_data;
    }
}
