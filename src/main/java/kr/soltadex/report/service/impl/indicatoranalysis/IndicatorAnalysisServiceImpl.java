/*
 * Serves team sales indicators over a rolling window of the last 7, 30 or 90 days, reported as
 * sales per order, sales per item, or items per order. Both public entry points check the same
 * request fields in the same order and report every outcome through a DataResponse rather than by
 * throwing. getData hands the request to a ReportDataService bean whose name is built from
 * display_type and date_type. getDataV2 computes the window itself and builds two lists. One holds
 * per-member figures aggregated directly from the def_order collection and joined to
 * def_team_member names; the other holds per-child-team figures from the team service and
 * GetNearReportData.
 */
package kr.soltadex.report.service.impl.indicatoranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.report.service.define.IndicatorAnalysisService;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.report.service.impl.common.GetNearReportData;
import kr.soltadex.report.service.impl.common.ReportDataServiceFactory;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 지표 분석 엔트리
 */
@Service
public class IndicatorAnalysisServiceImpl implements IndicatorAnalysisService {

    private static final Logger log = LogManager.getLogger(IndicatorAnalysisServiceImpl.class);

    /**
     * Looks up a ReportDataService implementation by bean name; only getData uses it.
     */
    @Autowired
    ReportDataServiceFactory report_data_service_factory;

    /**
     * Remote team service client; getChildTeamData uses it for the list of child team ids and then
     * for each child team's details.
     */
    @Autowired
    TeamAgent teamAgent;

    /**
     * Gives direct driver access to the def_team_member and def_order collections for the
     * per-member queries.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Supplies the trade-type filter added to order matches, and the pre-summed per-team totals
     * used for child-team rows.
     */
    @Autowired
    GetNearReportData getNearReportData;

    /**
     * 获取数据
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getData(DataRequest request) {
        // Every exit path returns this one object: failures set status FAILED with code -1, and
        // success sets SUCCESS with code 0 and attaches the data.
        DataResponse response = new DataResponse();
        // 转换
        JSONObject data = request.getData();
        // A missing or empty payload is rejected before any field is read, so the getString calls
        // below never run against a null object.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u53c2\u6570\u9519\u8bef");
            return response;
        }

        // 사용자 ID 획득
        String user_id = data.getString("user_id");
        // user_id is only checked for presence; it reaches the delegate only as part of the
        // forwarded payload.
        if (StringUtils.isNull(user_id)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u5148\u767b\u9646");
            return response;
        }
        // 팀 ID획득
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u8981\u67e5\u8be2\u7684\u56e2\u961f");
            return response;
        }
        // 주문종류 획득
        String trade_type = data.getString("trade_type");
        // 시간 타입 획득
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u65f6\u95f4\u7c7b\u578b");
            return response;
        }
        // The comparison ignores case, so a value such as nearsevendays passes. The bean name
        // below is built from the value exactly as sent, not from the canonical spelling.
        if (!"NearSevenDays".equalsIgnoreCase(date_type) && !"NearThirtyDays".equalsIgnoreCase(date_type) && !"NearNinetyDays".equalsIgnoreCase(date_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u65f6\u95f4\u7c7b\u578b\u53ea\u80fd\u662f\uff1aNearSevenDays[\u8fd17\u5929]\uff0cNearThirtyDays[\u8fd130\u5929]\uff0cNearNinetyDays[\u8fd190\u5929]\u4e2d\u7684\u4e00\u79cd");
            return response;
        }
        // 데이터 타입 획득
        String display_type = data.getString("display_type");
        if (StringUtils.isNull(display_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u8981\u67e5\u8be2\u7684\u6570\u636e\u7c7b\u578b");
            return response;
        }
        // Only three display types are accepted, and this check is also case-insensitive. With
        // three date types this allows nine combinations in all.
        if (!"OrderPrice".equalsIgnoreCase(display_type) && !"ProductPrice".equalsIgnoreCase(display_type) && !"JointRate".equalsIgnoreCase(display_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u6570\u636e\u7c7b\u578b\u53ea\u80fd\u662f\uff0cOrderPrice[\u5ba2\u5355\u4ef7]\u3001ProductPrice[\u4ef6\u5355\u4ef7]\u3001JointRate[\u8fde\u5e26\u7387]\u4e2d\u7684\u4e00\u79cd");
            return response;
        }

        //获取到DataService对象
        ReportDataService rds = null;
        // For example, display_type OrderPrice with date_type NearSevenDays gives
        // indicatorAnaysisOrderPriceNearSevenDaysServiceImpl.
        String bean_name = "indicatorAnaysis" + display_type + date_type + "ServiceImpl";
        // If the lookup throws, the error is logged and rds stays null. A thrown lookup and a null
        // result therefore end in the same failure reply below.
        try {
            rds = report_data_service_factory.getReportDataService(bean_name);
        } catch (Exception e) {
            log.error("get bean by name:" + bean_name + " error:" + e.getLocalizedMessage(), e);
        }
        if (rds == null) {
            log.error("not find bean:" + bean_name);
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u83b7\u53d6\u6570\u636e\u5931\u8d25");
            return response;
        }
        // 分发请求
        try {
            // The whole validated payload is forwarded, including trade_type and user_id, and the
            // delegate's JSON becomes the response data unchanged.
            JSONObject result_data = rds.getData(data);
            // 응답 설정
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        } catch (CommonException e) {
            // A CommonException's own message is passed back to the caller. Any other exception is
            // answered with a fixed message, and its details go only to the log.
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u83b7\u53d6\u6570\u636e\u5931\u8d25");
        }
        return response;
    }


    /**
     * 获取近期（7/30/90天）销售情况
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getDataV2(DataRequest request) {
        DataResponse response = new DataResponse();
        // 转换
        JSONObject data = request.getData();
        // These checks match getData's in order, codes and messages, so both entry points reject
        // exactly the same inputs.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u53c2\u6570\u9519\u8bef");
            return response;
        }

        // 사용자 ID 획득
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u5148\u767b\u9646");
            return response;
        }
        // 팀 ID 획득
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u8981\u67e5\u8be2\u7684\u56e2\u961f");
            return response;
        }
        // 주문종류 획득
        String trade_type = data.getString("trade_type");
        // 시간 타입 획득
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u65f6\u95f4\u7c7b\u578b");
            return response;
        }
        if (!"NearSevenDays".equalsIgnoreCase(date_type) && !"NearThirtyDays".equalsIgnoreCase(date_type) && !"NearNinetyDays".equalsIgnoreCase(date_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u65f6\u95f4\u7c7b\u578b\u53ea\u80fd\u662f\uff1aNearSevenDays[\u8fd17\u5929]\uff0cNearThirtyDays[\u8fd130\u5929]\uff0cNearNinetyDays[\u8fd190\u5929]\u4e2d\u7684\u4e00\u79cd");
            return response;
        }
        // 데이터 타입 획득
        String display_type = data.getString("display_type");
        if (StringUtils.isNull(display_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u8bf7\u9009\u62e9\u8981\u67e5\u8be2\u7684\u6570\u636e\u7c7b\u578b");
            return response;
        }
        if (!"OrderPrice".equalsIgnoreCase(display_type) && !"ProductPrice".equalsIgnoreCase(display_type) && !"JointRate".equalsIgnoreCase(display_type)) {
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u6570\u636e\u7c7b\u578b\u53ea\u80fd\u662f\uff0cOrderPrice[\u5ba2\u5355\u4ef7]\u3001ProductPrice[\u4ef6\u5355\u4ef7]\u3001JointRate[\u8fde\u5e26\u7387]\u4e2d\u7684\u4e00\u79cd");
            return response;
        }

        // Validation above has already limited date_type to three values, so one branch below
        // always sets ld_begin_date before it is formatted.
        try {
            // Collects the two result lists under the keys team_member_data and team_child_data.
            JSONObject report_data = new JSONObject();
            // 회원 현황 획득
            // 사용자 매출 현황 획득
            LocalDate ld_begin_date = null;
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            // The window is taken from the server's default-zone date at the time of the call.
            LocalDate ld_now = LocalDate.now();
            // The code subtracts one less than the day count, so today is included. For seven days
            // the begin date is six days ago, and the days from then through today make seven
            // calendar days.
            if ("NearSevenDays".equalsIgnoreCase(date_type)) {
                //获取七天里面的开始时间
                ld_begin_date = ld_now.minus(6, ChronoUnit.DAYS);
            } else if ("NearThirtyDays".equalsIgnoreCase(date_type)) {
                //获取三十天里面的开始时间
                ld_begin_date = ld_now.minus(29, ChronoUnit.DAYS);
            } else if ("NearNinetyDays".equalsIgnoreCase(date_type)) {
                //获取九十天里面的开始时间
                ld_begin_date = ld_now.minus(89, ChronoUnit.DAYS);
            }
            // The bounds are compared as strings. A suffix of 23:59:59 keeps every yyyy-MM-dd
            // HH:mm:ss value on today's date at or below the end, and the bare begin date sorts
            // before any time on that day.
            String end_date_str = dtf.format(ld_now) + " 23:59:59";
            String begin_date_str = dtf.format(ld_begin_date);

            // Both lists use the same window and trade_type filter. An exception in either one
            // skips setData and leads to the failure reply in the catch blocks below.
            report_data.put("team_member_data", getTeamMemberData(team_id, trade_type, display_type, begin_date_str, end_date_str));

            //下级团队将跟随用户的日期选择
            report_data.put("team_child_data", getChildTeamData(team_id, trade_type, display_type, begin_date_str, end_date_str));
            // 응답 설정
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(report_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            // 응답 설정
            response.setStatus(Status.FAILED).setCode("-1").setMsg("\u83b7\u53d6\u6570\u636e\u5931\u8d25");
        }
        return response;
    }

    /**
     * 업무직원팀 획득
     *
     * @param team_id
     * @param trade_type
     * @param display_type
     * @param begin_date_str
     * @param end_date_str
     * @return
     */
    private JSONArray getTeamMemberData(String team_id, String trade_type, String display_type, String begin_date_str, String end_date_str) {
        // Keyed by user_id so that aggregated order rows can be joined back to a member's name.
        JSONObject team_member_map = new JSONObject();
        //팀원 조회하기
        BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
        // Loads only the team's active members and projects user_id and name; MongoDB also returns
        // _id unless it is excluded.
        team_member_query.put("is_active", "Y");
        //显示字段
        BasicDBObject show_key = new BasicDBObject("user_id", "1");
        show_key.put("name", "1");

        DBCursor db_cursor = null;
        try {
            // A failed query is logged and leaves the cursor null. That is turned into a
            // CommonException, and getDataV2 passes its message to the caller.
            db_cursor = mongoTemplate.getCollection("def_team_member").find(team_member_query, show_key);
        } catch (Exception e) {
            log.error("get team member by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (db_cursor == null) {
            log.error("not find team member by:" + team_member_query);
            throw new CommonException("\u672a\u67e5\u8be2\u5230\u56e2\u961f\u6210\u5458");
        }
        DBObject db_object = null;
        JSONArray team_member_array = new JSONArray();
        JSONObject temp_team_member_info = null;
        // Each document is converted through toMap, a JSON string and a JSONObject; documents that
        // fail to convert or come out empty are skipped. If two members share a user_id, the later
        // one replaces the earlier one in the map.
        while (db_cursor.hasNext()) {
            //获取到数据
            db_object = db_cursor.next();
            try {
                temp_team_member_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
            } catch (Exception e) {
                log.error("string to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_team_member_info == null || temp_team_member_info.isEmpty()) {
                log.error("string to jsonobject data is null");
                continue;
            }

            team_member_array.add(temp_team_member_info);
            team_member_map.put(temp_team_member_info.getString("user_id"), temp_team_member_info);
        }

        JSONArray team_member_commission_list = new JSONArray();
        //根据时间和团队统计销售
        BasicDBObject match_query = new BasicDBObject();
        //要结算状态成功的
        match_query.put("pay_status", "1");
        //判断是否存在模式字段
        if (StringUtils.isNotNull(trade_type)) {
            // The filter is applied only when trade_type is non-blank. The returned object
            // replaces match_query, so the date and team criteria are added to whatever
            // disposeTradeType returns.
            match_query = getNearReportData.disposeTradeType(match_query, trade_type);
        }

        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date_str);
        order_datetime_query.put("$lte", end_date_str);
        // The match on productList.team_id succeeds when any product line carries the team. The
        // sums below use order-level fields, so they count the whole order, not only that team's
        // lines.
        match_query.put("created_date", order_datetime_query);
        //팀 카운트
        match_query.put("productList.team_id", team_id);

        //要根据会员分组统计
        BasicDBObject group_object = new BasicDBObject();
        // Produces one row per distinct user_id on the matched orders.
        group_object.put("_id", "$user_id");
        // $addToSet keeps only distinct order ids, so an order_id repeated across documents counts
        // once toward order_count. Its order_num and order_amount_pay are still summed for every
        // matched document.
        group_object.put("order_id_list", new BasicDBObject("$addToSet", "$order_id"));
        group_object.put("product_count", new BasicDBObject("$sum", "$order_num"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$order_amount_pay"));

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        AggregationOutput ao = null;
        try {
            // If aggregation fails, the error is logged and ao stays null, and the method then
            // returns null instead of a list.
            ao = mongoTemplate.getCollection("def_order").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        if (ao == null) {
            log.error("not data");
            return null;
        }
        int order_count = 0;
        double sales_amount = 0;
        double unit_price = 0;
        int product_count = 0;
        double joint_rate = 0;
        String temp_user_id = null;
        JSONArray order_id_array = null;
        JSONObject temp_commission_info = null;
        for (DBObject object : ao.results()) {
            temp_user_id = StringUtils.valueOf(object.get("_id"));
            try {
                // _id is kept in the converted row, so it is returned alongside the user_id copy
                // set below.
                temp_commission_info = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (temp_commission_info == null || temp_commission_info.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }

            // unit_price is reset for each row. A JointRate request takes neither branch below, so
            // it always reports 0 here.
            unit_price = 0;
            product_count = temp_commission_info.getIntValue("product_count");
            order_id_array = temp_commission_info.getJSONArray("order_id_list");
            // The id list is dropped from the row before it is returned; callers see only its
            // size, as order_count.
            temp_commission_info.remove("order_id_list");
            sales_amount = NumberUtil.round(temp_commission_info.getDoubleValue("sales_amount"));
            if (order_id_array != null && order_id_array.size() > 0) {
                order_count = order_id_array.size();
                // Multiplying by 1.0 avoids integer division. With 7 items over 3 orders the ratio
                // is 2.333… before NumberUtil.round, whereas int division would give 2.
                joint_rate = NumberUtil.round(product_count * 1.0 / order_count);
            } else {
                order_count = 0;
                joint_rate = 0;
            }

            // The guards prevent division by zero. For example, 300.0 in sales over 3 orders gives
            // a unit_price of 100.0 for OrderPrice, and over 6 items gives 50.0 for ProductPrice.
            if ("OrderPrice".equalsIgnoreCase(display_type)) {
                if (order_count > 0) {
                    unit_price = NumberUtil.round(sales_amount / order_count);
                }
            } else if ("ProductPrice".equalsIgnoreCase(display_type)) {
                if (product_count > 0) {
                    unit_price = NumberUtil.round(sales_amount / product_count);
                }
            }

            // A user_id that matches no active member gets no user_name, but its row is still
            // returned.
            temp_team_member_info = team_member_map.getJSONObject(temp_user_id);
            if (temp_team_member_info != null) {
                temp_commission_info.put("user_name", temp_team_member_info.getString("name"));
                //移除找到的对象
                team_member_array.remove(temp_team_member_info);
            }

            // sales_amount is overwritten with its rounded value, and product_count and
            // order_count are written back as the computed ints.
            temp_commission_info.put("user_id", temp_user_id);
            temp_commission_info.put("sales_amount", sales_amount);
            temp_commission_info.put("order_count", order_count);
            temp_commission_info.put("product_count", product_count);
            temp_commission_info.put("unit_price", unit_price);
            temp_commission_info.put("joint_rate", joint_rate);

            team_member_commission_list.add(temp_commission_info);
        }

        return team_member_commission_list;
    }

    /**
     * 하부팀 획득
     *
     * @param team_id
     * @param trade_type
     * @param display_type
     * @param begin_date_str
     * @param end_date_str
     * @return
     */
    private JSONArray getChildTeamData(String team_id, String trade_type, String display_type, String begin_date_str, String end_date_str) {
        // 모든 하위 팀 ID 조회
        JSONObject param_child_team = new JSONObject();
        param_child_team.put("team_id", team_id);
        param_child_team.put("is_contains_self", "N");
        param_child_team.put("is_all_child", "N");
        // Takes the reply's list array and reads each entry as a team id string with getString.
        JSONArray teams = teamAgent.getData(param_child_team, "/team/getChildTeams").getJSONArray("list");
        //根据时间和团队统计销售
        BasicDBObject match_query = new BasicDBObject();
        //要结算状态成功的
        match_query.put("pay_status", "1");
        //判断是否存在模式字段
        if (StringUtils.isNotNull(trade_type)) {
            match_query = getNearReportData.disposeTradeType(match_query, trade_type);
        }

        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date_str);
        order_datetime_query.put("$lte", end_date_str);
        match_query.put("created_date", order_datetime_query);

        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", 1);
        group_object.put("order_id_list", new BasicDBObject("$addToSet", "$order_id"));
        group_object.put("product_count", new BasicDBObject("$sum", "$productList.product_num"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$productList.product_amount"));

        JSONArray team_child_commission_list = new JSONArray();
        JSONObject temp_team_info = null;
        JSONObject team_param = new JSONObject();
        // Produces one row per child team, in the order the team service listed them.
        for (int i = 0; i < teams.size(); i++) {
            String child_team_id = teams.getString(i);
            //读取团队信息
            team_param.clear();
            team_param.put("team_id", child_team_id);
            try {
                // A failed lookup is only logged. On success, the team details are read from the
                // reply's message object.
                temp_team_info = teamAgent.getData(team_param, "/team/queryTeamByIdWithNothing");
            } catch (Exception e) {
                log.error("get team from rest error:" + e.getLocalizedMessage(), e);
            }
            if (temp_team_info != null && !temp_team_info.isEmpty()) {
                temp_team_info = temp_team_info.getJSONObject("message");
            }

            JSONObject temp_commission_info = new JSONObject();
            // Without team details the row has no team_name, but its figures are still filled in.
            if (temp_team_info != null) {
                temp_commission_info.put("team_name", temp_team_info.getString("name"));
            }
            //从销售过程合计读取团队数据
            JSONObject commission_info = getNearReportData.getTeamReportData(child_team_id, begin_date_str, end_date_str, trade_type);
            // These totals arrive already summed per team from GetNearReportData for the same
            // window and trade_type. Its sales_count field serves as product_count.
            int order_count = commission_info.getInteger("order_count");//주문건수
            int product_count = commission_info.getInteger("sales_count");//상품 건수
            double sales_amount = commission_info.getDouble("sales_amount");//판매금액
            double joint_rate = 0;//조인트 레이트
            double unit_price = 0;
            // Uses the same items-per-order ratio as the member rows, with zero orders giving a
            // joint_rate of 0.
            if (order_count > 0) {
                joint_rate = NumberUtil.round(product_count * 1.0 / order_count);
            } else {
                joint_rate = 0;
            }
            // Same unit-price rules as for members, each guarded against a zero divisor, and a
            // JointRate request leaves unit_price at 0.
            if ("OrderPrice".equalsIgnoreCase(display_type)) {
                if (order_count > 0) {
                    unit_price = NumberUtil.round(sales_amount / order_count);
                }
            } else if ("ProductPrice".equalsIgnoreCase(display_type)) {
                if (product_count > 0) {
                    unit_price = NumberUtil.round(sales_amount / product_count);
                }
            }
            // Child-team rows carry only team_name, not the team id, so callers must rely on the
            // list order or the name to tell teams apart.
            temp_commission_info.put("sales_amount", sales_amount);
            temp_commission_info.put("order_count", order_count);
            temp_commission_info.put("product_count", product_count);
            temp_commission_info.put("unit_price", unit_price);
            temp_commission_info.put("joint_rate", joint_rate);

            team_child_commission_list.add(temp_commission_info);
        }

        return team_child_commission_list;
    }
}
