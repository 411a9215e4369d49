/*
 * Serves team performance-trend requests. getData validates user, team and date type, then
 * delegates to a ReportDataService bean whose name is built from the date type. getDataV2 turns
 * the date type into a begin and end date and calls getPerformanceTrend. That method fetches team
 * info and, for each month in the range, gets its figures plus those of the previous month and of
 * the same month a year earlier, to compute month-over-month and year-over-year sales change. Past
 * months come through getBeforeMonthData, which caches each team, trade type and month in Redis
 * for a day; the current month is always queried live.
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
import kr.soltadex.report.service.define.PerformanceTrendService;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;
import kr.soltadex.report.service.impl.common.ReportDataServiceFactory;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PerformanceTrendServiceImpl implements PerformanceTrendService {

    private static final Logger log = LogManager.getLogger(PerformanceTrendServiceImpl.class);

    /**
     * Resolves a ReportDataService bean by name for getData.
     */
    @Autowired
    ReportDataServiceFactory report_data_service_factory;

    @Autowired
    GetNearReportData get_near_report_data;

    @Autowired
    TeamAgent team_agent;

    @Autowired
    RedisClient redis_client;

    @Value("${spring.redis.performance.database}")
    int data_index;

    @Override
    public DataResponse getData(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        // Checks run in order and the first missing field returns a FAILED response with code -1,
        // so only one message is reported per request.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("参数错误");
            return response;
        }
        /*参数说明：
        1.user_id
        2.team_id
        3.date_type,时间类型（NearTwoMonth：近2月，NearSixMonth：近6月，NearTwoYear：近两年，Custom：自定义）
        */
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("请选择时间类型");
            return response;
        }
        // Only the four listed date types pass, compared without regard to case.
        if (!"NearTwoMonth".equalsIgnoreCase(date_type) && !"NearSixMonth".equalsIgnoreCase(
            date_type) && !"NearTwoYear".equalsIgnoreCase(date_type) && !"Custom".equalsIgnoreCase(
            date_type)) {
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("时间类型只能是：近2月，近6月，近两年，自定义中的一种");
            return response;
        }
        ReportDataService rds = null;
        // The bean name keeps the caller's casing, e.g. NearTwoYear gives
        // performanceTrendNearTwoYearServiceImpl, the name the two-year service registers under.
        String bean_name = "performanceTrend" + date_type + "ServiceImpl";
        // A lookup exception is only logged and then reported the same way as a missing bean.
        try {
            rds = report_data_service_factory.getReportDataService(bean_name);
        }
        catch (Exception e) {
            log.error("get bean by name:" + bean_name + " error:" + e.getLocalizedMessage(), e);
        }
        if (rds == null) {
            log.error("not find bean:" + bean_name);
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("获取数据失败");
            return response;
        }
        try {
            JSONObject result_data = rds.getData(data);
            response.setStatus(Status.SUCCESS)
                .setCode("0")
                .setMsg("success")
                .setData(result_data);
        }
        catch (CommonException e) {
            // A CommonException carries text meant for the caller and is passed through; any other
            // error is logged and replaced by a generic message.
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg(e.getMessage());
        }
        catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED)
                .setCode("-1")
                .setMsg("获取数据失败");
        }

        return response;
    }

    @Override
    public DataResponse getDataV2(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("参数错误");
            return response;
        }
        /*参数说明：
        1.user_id
        2.team_id
        3.date_type,时间类型（NearTwoMonth：近2月，NearSixMonth：近6月，NearTwoYear：近两年，Custom：自定义）
        4.trade_type 交易类型
        */
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("请选择时间类型");
            return response;
        }
        // trade_type is optional; it goes into the query and into the cache key, where a null
        // value is appended by StringBuilder as the text null.
        String trade_type = data.getString("trade_type");
        try {
            // For Custom or any other date type, the begin and end dates come from the request
            // unchanged, since this method has no whitelist; the three named types overwrite both.
            String begin_date = data.getString("begin_date");
            String end_date = data.getString("end_date");
            // Each named type counts back from today by 5, 1 or 23 months. It reduces that date to
            // its month through MONTH_FORMAT and then to that month's first day, so the window
            // starts on a month boundary and ends today.
            if ("NearSixMonth".equalsIgnoreCase(date_type)) {
                end_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                begin_date = TimeUtils.getTimeBeforeByType(-5, end_date, TimeUtils.DATE_FORMAT_DATE, "month");
                begin_date = TimeUtils.MONTH_FORMAT.format(TimeUtils.DATE_FORMAT_DATE.parse(begin_date));
                begin_date = TimeUtils.monthFirstDay(begin_date, TimeUtils.DATE_FORMAT_DATE);
            } else if ("NearTwoMonth".equalsIgnoreCase(date_type)) {
                end_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                begin_date = TimeUtils.getTimeBeforeByType(-1, end_date, TimeUtils.DATE_FORMAT_DATE, "month");
                begin_date = TimeUtils.MONTH_FORMAT.format(TimeUtils.DATE_FORMAT_DATE.parse(begin_date));
                begin_date = TimeUtils.monthFirstDay(begin_date, TimeUtils.DATE_FORMAT_DATE);
            } else if ("NearTwoYear".equalsIgnoreCase(date_type)) {
                end_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
                begin_date = TimeUtils.getTimeBeforeByType(-23, end_date, TimeUtils.DATE_FORMAT_DATE, "month");
                begin_date = TimeUtils.MONTH_FORMAT.format(TimeUtils.DATE_FORMAT_DATE.parse(begin_date));
                begin_date = TimeUtils.monthFirstDay(begin_date, TimeUtils.DATE_FORMAT_DATE);
            }
            JSONObject result_data = getPerformanceTrend(team_id, begin_date, end_date, trade_type);
            response.setStatus(Status.SUCCESS)
                    .setCode("0")
                    .setMsg("success")
                    .setData(result_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED)
                    .setCode("-1")
                    .setMsg("获取数据失败");
        }

        return response;
    }

    public JSONObject getPerformanceTrend(String team_id, String start_date, String end_date, String trade_type) {
        // Selects the performance Redis database before any getBeforeMonthData call reads or
        // writes the cache.
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();

        //查询团队基本信息
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        }
        catch (Exception e) {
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
        // The total starts with only commission and sales at zero; income and standard are absent
        // until a merge adds them, and getDoubleValue reads a missing key as 0.
        JSONObject sum_commission_info = new JSONObject();
        sum_commission_info.put("commission_amount", 0);
        sum_commission_info.put("sales_amount", 0);
        List<JSONObject> commission_data = new ArrayList<>();
        try {
            //获取两个日期之间的所有月份
            List<String> months = TimeUtils.getDaysByTwoDate(start_date, end_date,"month");
            JSONObject commission = null;
            // Months are walked from last to first and the list is reversed afterwards, so the
            // output keeps the order returned by getDaysByTwoDate.
            for (int i = months.size()-1; i >= 0; i--){
                String month = months.get(i);
                //获取上个月,去年同期的日期
                String last_time = TimeUtils.getTimeBeforeByType(-1, month, TimeUtils.DATE_FORMAT_DATE, "month");
                last_time =  last_time.substring(0,7);
                String last_year = TimeUtils.getTimeBeforeByType(-1, month, TimeUtils.DATE_FORMAT_DATE, "year");
                last_year = last_year.substring(0,7);
                String month_digits = month.replace("-","");
                // isTheMonth gets the month with dashes removed; only a month it rejects goes
                // through the cache.
                if (!TimeUtils.isTheMonth(month_digits)){
                    month = month.substring(0,7);
                    commission = getBeforeMonthData(team_id, month, trade_type);
                }else {
                    // The current month is queried live from its first day to its last day and
                    // never cached, so its figures always reflect the latest data.
                    month_digits = month_digits.substring(0,6);
                    commission = getBetweenTimeData(team_id, TimeUtils.monthFirstDay(month_digits, TimeUtils.DATE_FORMAT_DATE),TimeUtils.getLastDateByDate(month), trade_type);
                    month = month.substring(0,7);
                }
                commission.put("date", month);
                //计算上个月的环比
                double sales_amount = commission.getDouble("sales_amount");
                System.out.println("======data:"+month+"========sales_amount:"+sales_amount);
                String last_time_rate = "0";
                // Each month triggers up to three lookups. The previous-month and prior-year ones
                // go through the cache, so a month already loaded within the cache's day is not
                // queried again.
                JSONObject last_time_commission = getBeforeMonthData(team_id, last_time, trade_type);
                double last_time_sales_amount = last_time_commission.getDouble("sales_amount");
                if (last_time_sales_amount != 0){
                    last_time_rate = NumberUtil.keepPrecision((((sales_amount - last_time_sales_amount) / last_time_sales_amount)*100),2);
                }
                commission.put("last_time_rate", last_time_rate);
                //计算去年同期的同比
                String last_year_rate = "0";
                // Year-over-year uses the same formula against the same month a year earlier; e.g.
                // 80 against 100 gives -20.
                JSONObject last_year_commission = getBeforeMonthData(team_id, last_year, trade_type);
                double last_year_sales_amount = last_year_commission.getDouble("sales_amount");
                if (last_year_sales_amount != 0){
                    last_year_rate = NumberUtil.keepPrecision((((sales_amount - last_year_sales_amount) / last_year_sales_amount)*100),2);
                }
                commission.put("last_year_rate", last_year_rate);
                commission_data.add(commission);
                // Every month in the range, the current one included, is merged into the total,
                // with no skip for zero months.
                sum_commission_info = get_near_report_data.merge.apply(sum_commission_info, commission);
            }
        } catch (Exception e) {
            throw e;
        }
        Collections.reverse(commission_data);
        // Membership and admin lists are removed before the team record is returned.
        temp_team_info.remove("material_admins");
        temp_team_info.remove("child_teams");
        temp_team_info.remove("members");
        temp_team_info.remove("admins");
        report_data.put("sum_commission_amount",
                NumberUtil.round(sum_commission_info.getDoubleValue("commission_amount")));
        report_data.put("sum_income_amount", NumberUtil.round(sum_commission_info.getDoubleValue("income_amount")));
        report_data.put("sum_standard_amount", NumberUtil.round(sum_commission_info.getDoubleValue("standard_amount")));
        report_data.put("sum_sales_amount", NumberUtil.round(sum_commission_info.getDoubleValue("sales_amount")));
        // The response echoes the range the months were derived from.
        report_data.put("begin_date", start_date);
        report_data.put("end_date", end_date);
        report_data.put("team_info", temp_team_info);
        report_data.put("list", commission_data);

        return report_data;
    }

    private JSONObject getBetweenTimeData(String team_id, String begin_date,String end_date, String trade_type){
        // Appending 23:59:59 makes the end date cover its whole last day.
        String end_date_str = end_date + " 23:59:59";
        JSONObject commission_info = null;
        try {
            // Any query failure becomes a CommonException, so getDataV2 reports its message to the
            // caller.
            commission_info = get_near_report_data.getTeamReportData(team_id, begin_date, end_date_str, trade_type);
        }
        catch (Exception e) {
            log.error("get current week report data error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询数据失败");
        }
        // Adding team_id makes the object non-empty even when the query returned no amounts, so
        // such a result is still cached by getBeforeMonthData.
        commission_info.put("team_id", team_id);
        return commission_info;
    }

    private JSONObject getBeforeMonthData(String team_id, String month, String trade_type){
        JSONObject commission_info = null;
        boolean is_redis = false;
        StringBuilder redis_key = new StringBuilder();
        redis_key.setLength(0);
        // Key is tm- plus StringUtils.doShort of team_id-trade_type-yyyy-MM; including the trade
        // type keeps figures for different trade types apart.
        redis_key.append(team_id).append("-").append(trade_type).append("-").append(month);
        String temp_redis_key = "tm-" + StringUtils.doShort(redis_key.toString());
        String commission_str = redis_client.getValueOps()
                .getValueString(temp_redis_key);
        // A missing value, unparsable text or an empty object all count as a cache miss.
        if (StringUtils.isNotNull(commission_str)) {
            try {
                commission_info = JSONObject.parseObject(commission_str);
            }
            catch (Exception e) {
                log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
            }
            if (commission_info != null && !commission_info.isEmpty()) {
                is_redis = true;
            }
        }
        if (!is_redis){
            //如果没有缓存，或者缓存里面的内容为空，需要重新统计
            String begin_date = month + "-01";
            String end_date = TimeUtils.getLastDateByDate(begin_date);
            commission_info = getBetweenTimeData(team_id, begin_date,end_date, trade_type);
            //设置缓存的时候默认缓存1天
            try {
                // The recomputed month is cached for one day; a failed write is only logged and
                // the fresh figures are still returned.
                redis_client.getValueOps()
                        .setValueStringWithExpire(temp_redis_key, commission_info.toJSONString(), 1, TimeUnit.DAYS);
            }
            catch (Exception e) {
                log.error("set redis error:" + e.getLocalizedMessage(), e);
            }
        }
        return commission_info;
    }
}
