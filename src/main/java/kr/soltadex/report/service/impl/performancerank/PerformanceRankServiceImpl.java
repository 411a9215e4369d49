/*
 * Builds performance rankings for one team over a date range, ranking its child teams, its members
 * or its products by sales. getData checks the request and hands it to a ReportDataService bean
 * whose name is built from display_type and date_type. getDataV2 runs the same checks, widens week
 * and month requests to a whole period, writes the dates back into the request and calls the
 * matching method of this class. Those methods list the entities to rank from MongoDB, take each
 * entity's totals from Redis or from aggregations over def_order, and return them sorted in
 * descending order under "list". Each data method first selects Redis database data_index, and
 * cache entries expire after one day.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.ProductAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.report.service.define.PerformanceRankService;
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
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class PerformanceRankServiceImpl implements PerformanceRankService {
    private static final Logger log = LogManager.getLogger(PerformanceRankServiceImpl.class);
    /**
     * Used only by getData, which looks up the report bean by a name built from the request.
     */
    @Autowired
    ReportDataServiceFactory report_data_service_factory;
    @Autowired
    TeamAgent team_agent;
    @Autowired
    MongoTemplate mongo_template;
    /**
     * Supplies child-team sales totals and rewrites order queries for a trade_type filter; the
     * product and member methods use the rewritten query it returns.
     */
    @Autowired
    GetNearReportData get_near_report_data;
    @Autowired
    UserTeamAuthority userTeamAuthority;
    @Autowired
    UserRedisUtils userRedisUtils;
    @Autowired
    ProductAgent product_agent;
    /**
     * Each data method calls setDataBase(data_index) on this client before any cache read or
     * write, so the cache lookups depend on that call coming first.
     */
    @Autowired
    RedisClient redis_client;

    /**
     * Index of the Redis database that holds cached ranking entries, read from the
     * spring.redis.performance.database property.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;

    @Override
    public DataResponse getData(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        // A missing or empty data object is rejected before any field is read, so the getString
        // calls below never run on null.
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择时间类型");
            return response;
        }
        // Accepted values are compared case-insensitively, but the bean name below keeps the
        // caller's spelling, so "week" and "Week" pass here yet produce different bean names.
        if (!"Day".equalsIgnoreCase(date_type) && !"Week".equalsIgnoreCase(date_type) && !"Month".equalsIgnoreCase(date_type) && !"Custom".equalsIgnoreCase(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("时间类型只能是：日、周、月、自定义中的一种");
            return response;
        }
        String begin_date = data.getString("begin_date");
        if (StringUtils.isNull(begin_date)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("业绩排行开始日期不能为空");
            return response;
        }
        String end_date = data.getString("end_date");
        if (StringUtils.isNull(end_date)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("业绩排行结束日期不能为空");
            return response;
        }
        String display_type = data.getString("display_type");
        if (StringUtils.isNull(display_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的数据类型");
            return response;
        }
        if (!"TeamChild".equalsIgnoreCase(display_type) && !"TeamMember".equalsIgnoreCase(display_type) && !"Product".equalsIgnoreCase(display_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据类型只能是，子团队、团员、商品中的一种");
            return response;
        }
        // Dates are compared as strings against today's date formatted with DATE_FORMAT_DATE; this
        // orders them correctly only when both strings share the same zero-padded, year-first
        // layout.
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        if (begin_date.compareTo(now) > 0) {
            // Thrown outside any try block, so this leaves the method as an exception rather than
            // as a FAILED response.
            throw new CommonException("开始时间不能大于当前时间");
        }
        // An end date in the future is clamped to today; only the range check below sees the
        // clamped value, since data is passed on unchanged.
        if (end_date.compareTo(now) > 0) {
            end_date = now;
        }

        try {
            // Rejects ranges of more than 366 days with a FAILED response; any other exception
            // from the day calculation is ignored and the request goes on unchecked.
            int days = TimeUtils.calculateDateInDay(end_date, begin_date, TimeUtils.DATE_FORMAT_DATE);
            if (days > 366) {
                throw new CommonException("两个时间不能超过一年");
            }
        } catch (CommonException e) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
            return response;
        } catch (Exception e) {
        }

        ReportDataService rds = null;
        // For example, display_type "Product" and date_type "Week" give
        // "performanceRankProductWeekServiceImpl".
        String bean_name = "performanceRank" + display_type + date_type + "ServiceImpl";

        // A lookup failure is only logged; the null check below then turns it into a FAILED
        // response.
        try {
            rds = report_data_service_factory.getReportDataService(bean_name);
        } catch (Exception e) {
            log.error("get bean by name:" + bean_name + " error:" + e.getLocalizedMessage(), e);
        }

        if (rds == null) {
            log.error("not find bean:" + bean_name);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
            return response;
        }
        try {
            // CommonException messages reach the caller as they are; any other exception is
            // replaced by the generic failure message.
            JSONObject result_data = rds.getData(data);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
        }
        return response;
    }

    @Override
    public DataResponse getDataV2(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param must not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }
        String team_id = data.getString("team_id");
        if (StringUtils.isNull(team_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团队");
            return response;
        }
        String date_type = data.getString("date_type");
        if (StringUtils.isNull(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择时间类型");
            return response;
        }
        if (!"Day".equalsIgnoreCase(date_type) && !"Week".equalsIgnoreCase(date_type) && !"Month".equalsIgnoreCase(date_type) && !"Custom".equalsIgnoreCase(date_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("时间类型只能是：日、周、月、自定义中的一种");
            return response;
        }
        String begin_date = data.getString("begin_date");
        if (StringUtils.isNull(begin_date)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("业绩排行开始日期不能为空");
            return response;
        }
        String end_date = data.getString("end_date");
        if (StringUtils.isNull(end_date)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("业绩排行结束日期不能为空");
            return response;
        }
        String display_type = data.getString("display_type");
        if (StringUtils.isNull(display_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的数据类型");
            return response;
        }
        if (!"TeamChild".equalsIgnoreCase(display_type) && !"TeamMember".equalsIgnoreCase(display_type) && !"Product".equalsIgnoreCase(display_type)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据类型只能是，子团队、团员、商品中的一种");
            return response;
        }
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        // As in getData, this escapes as an exception instead of a FAILED response.
        if (begin_date.compareTo(now) > 0) {
            throw new CommonException("开始时间不能大于当前时间");
        }
        // Clamping happens before the week and month widening below, so the widened end date can
        // again fall after today.
        if (end_date.compareTo(now) > 0) {
            end_date = now;
        }

        try {
            String weeks [];
            // getWeek returns a comma-separated list; its first and seventh entries become the new
            // range, so a Week request always spans the seven dates returned for end_date,
            // whatever begin_date was sent.
            if ("Week".equalsIgnoreCase(date_type)) {
                weeks = TimeUtils.getWeek(end_date).split(",");
                begin_date = weeks[0];
                end_date = weeks[6];
            }else if("Month".equalsIgnoreCase(date_type)){
                // Only begin_date's month is kept: "YYYY-MM-DD" becomes "YYYYMM", monthFirstDay
                // turns that into begin_date, and end_date is derived from the new begin_date. Day
                // and Custom keep the dates as sent.
                String month = begin_date.substring(0,7).replace("-","");
                begin_date = TimeUtils.monthFirstDay(month,TimeUtils.DATE_FORMAT_DATE);
                end_date = TimeUtils.getLastDateByDate(begin_date);
            }

            // Inside the try, so a range over 366 days becomes a FAILED response carrying this
            // message.
            int days = TimeUtils.calculateDateInDay(end_date, begin_date, TimeUtils.DATE_FORMAT_DATE);
            if (days > 366) {
                throw new CommonException("两个时间不能超过一年");
            }

            // The helper methods read begin_date and end_date from data, so the widened values
            // must be written back before dispatch.
            data.put("begin_date", begin_date);
            data.put("end_date", end_date);

            System.out.println(data.toString());

            JSONObject result_data = new JSONObject();
            // Validation above guarantees one branch matches; the initial empty object is only a
            // fallback.
            if ("TeamChild".equalsIgnoreCase(display_type)) {
                result_data = getTeamChildData(data);
            } else if ("TeamMember".equalsIgnoreCase(display_type)) {
                result_data = getTeamMemberData(data);
            } else if ("Product".equalsIgnoreCase(display_type)) {
                result_data = getProductDataV2(data);
            }


            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        } catch (CommonException e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取数据失败");
        }
        return response;
    }

    /**
     * 获取子团队数据
     *
     * @param param
     * @return
     * @throws Exception
     */
    public JSONObject getTeamChildData(JSONObject param) throws Exception {
        redis_client.setDataBase(data_index);
        //初始化参数
        JSONObject report_data = new JSONObject();
        String team_id = param.getString("team_id");
        String date_type = param.getString("date_type");
        String begin_date = param.getString("begin_date");
        String end_date = param.getString("end_date");
        // Appending the end-of-day time makes the string $lte bound include records stamped later
        // on the end date.
        String end_date_last = end_date + " 23:59:59";
        // trade_type may be absent; StringBuilder.append then writes "null" into the cache key,
        // which keeps keys distinct per trade type.
        String trade_type = param.getString("trade_type");
        //当前时间
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        //判断查找的时间是否在本月
        boolean is_current_month = true;
        String month_string = "";
        boolean is_current_week = true;
        String week_string = "";
        String begin_date_digits = begin_date.replace("-", "");
        if ("month".equals(date_type)) {
            if (!TimeUtils.isTheMonth(begin_date_digits)) {
                is_current_month = false;
                // "YYYY-MM" part of begin_date; together with week_string it is the period suffix
                // of the cache key.
                month_string = begin_date.substring(0, 7);
            }
        } else if ("week".equals(date_type)) {
            String week = TimeUtils.getWeek(begin_date);
            if (!week.contains(now)) {
                is_current_week = false;
                week_string = TimeUtils.getWeekOfYear(begin_date);
            }
        }
        //获取子团队
        BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
        team_child_query.put("is_active", "Y");
        BasicDBObject show_key = new BasicDBObject("from_team_id", "1");
        DBCursor db_cursor = null;
        DBObject db_object = null;
        JSONArray commission_data = new JSONArray();
        StringBuilder redis_key = new StringBuilder();
        try {
            // The whole loop is inside this try, so any failure while iterating, including a Redis
            // read, ends the method with CommonException and no partial list.
            db_cursor = mongo_template.getCollection("def_team_child").find(team_child_query, show_key);
            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();
                String team_child_id = StringUtils.valueOf(db_object.get("from_team_id"));
                if (StringUtils.isNull(team_child_id)) {
                    log.error("from team can not be null");
                    continue;
                }
                JSONObject temp_commission_jo = new JSONObject();
                temp_commission_jo.put("team_id", team_child_id);
                //redis key
                String key_redis = "";
                // Key is team_id-childId-trade_type-period, shortened by doShort and prefixed
                // "ttcm-" for months or "ttcw-" for weeks, so the same child under another parent
                // or trade type gets its own entry.
                if (!is_current_month || !is_current_week) {
                    redis_key.setLength(0);
                    redis_key.append(team_id).append("-").append(team_child_id).
                            append("-").
                            append(trade_type).append("-");

                    if (StringUtils.isNotNull(month_string)) {
                        redis_key.append(month_string);
                        key_redis = "ttcm-" + StringUtils.doShort(redis_key.toString());
                    } else if (StringUtils.isNotNull(week_string)) {
                        redis_key.append(week_string);
                        key_redis = "ttcw-" + StringUtils.doShort(redis_key.toString());
                    }
                    String commission_str = redis_client.getValueOps().getValueString(key_redis);

                    if (StringUtils.isNotNull(commission_str)) {
                        try {
                            // A cached entry already holds team_id, because it is written after
                            // the id is added below.
                            temp_commission_jo = JSONObject.parseObject(commission_str);
                        } catch (Exception e) {
                            log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                        }
                        if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                            commission_data.add(temp_commission_jo);
                            continue;
                        }
                    }
                }
                // getTeamChild returns null when the team or its leader cannot be found; such
                // children are left out of the list and are not cached.
                temp_commission_jo = getTeamChild(team_child_id, trade_type, begin_date, end_date_last);
                if (temp_commission_jo == null) continue;
                temp_commission_jo.put("team_id", team_child_id);
                //缓存
                if (!is_current_month || !is_current_week) {
                    try {
                        // A failed cache write is only logged; the freshly computed entry is still
                        // returned.
                        redis_client.getValueOps().setValueStringWithExpire(key_redis, temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
                    } catch (Exception e) {
                        log.error("set redis error:" + e.getLocalizedMessage(), e);
                    }
                }
                commission_data.add(temp_commission_jo);
            }
        } catch (Exception e) {
            log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询子团队失败");
        }
        if (db_cursor == null) {
            log.error("not find team child by:" + team_child_query);
            return report_data;
        }
        // Sorted by sales_amount read as a double, highest first.
        commission_data = JSONArraySortUtil.sortDesc(commission_data, "sales_amount", "double");
        report_data.put("list", commission_data);
        return report_data;
    }


    /**
     * 根据子团队和日期获取数据
     *
     * @param team_child_id
     * @param trade_type
     * @param begin_date
     * @param end_date_last
     * @return
     */
    private JSONObject getTeamChild(String team_child_id, String trade_type,
                                    String begin_date, String end_date_last) {
        //返回组装
        JSONObject temp_commission_jo = new JSONObject();
        // Zero default, replaced by the value from getTeamReportData at the end.
        temp_commission_jo.put("sales_amount", 0.0);
        //获取团队信息
        JSONObject team_info = userTeamAuthority.getTeam(team_child_id,
                null);
        if (team_info == null) return null;
        temp_commission_jo.put("team_name", team_info.getString("name"));

        String leader_id = team_info.getString("leader");
        // The leader id comes from the team record; a missing or empty user record drops the whole
        // child from the ranking.
        JSONObject user_info = userRedisUtils.getUser(leader_id, false);
        if (user_info == null || user_info.isEmpty())
            return null;
        temp_commission_jo.put("user_name", user_info.getString("user_name"));

        // Totals come from GetNearReportData rather than an aggregation here; only its
        // sales_amount is copied.
        JSONObject commission_info = get_near_report_data.
                getTeamReportData(team_child_id, begin_date, end_date_last, trade_type);
        temp_commission_jo.put("sales_amount", commission_info.getDouble("sales_amount"));
        return temp_commission_jo;
    }

    /**
     * 获取商品数据
     *
     * @param param
     * @return
     * @throws Exception
     */
    public JSONObject getProductDataV2(JSONObject param) throws Exception {
        redis_client.setDataBase(data_index);
        //初始化参数
        JSONObject report_data = new JSONObject();
        String team_id = param.getString("team_id");
        String trade_type = param.getString("trade_type");
        String date_type = param.getString("date_type");
        String begin_date = param.getString("begin_date");
        String end_date = param.getString("end_date");
        String end_date_last = end_date + " 23:59:59";
        //当前时间
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);

        //判断查找的时间是否在本月
        boolean is_current_month = true;
        String month_string = "";
        boolean is_current_week = true;
        String week_string = "";
        String begin_date_digits = begin_date.replace("-", "");
        if ("month".equals(date_type)) {
            if (!TimeUtils.isTheMonth(begin_date_digits)) {
                is_current_month = false;
                month_string = begin_date.substring(0, 7);
            }
        } else if ("week".equals(date_type)) {
            String week = TimeUtils.getWeek(begin_date);
            if (!week.contains(now)) {
                is_current_week = false;
                week_string = TimeUtils.getWeekOfYear(begin_date);
            }
        }
        //获取团队商品
        JSONArray commission_data = new JSONArray();
        StringBuilder redis_key = new StringBuilder();
        // def_team_product rows for this team give the product ids and names; only those two
        // fields are projected.
        BasicDBObject team_product_query = new BasicDBObject("team_id", team_id);
        BasicDBObject show_key = new BasicDBObject("product_id", "1");
        show_key.put("product_name", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_product").find(team_product_query, show_key);
            BasicDBList product_ids = new BasicDBList();
            DBObject db_object = null;
            // Keeps names of the uncached products so the zero-sales entries below can be
            // labelled.
            Map<String, String> map = new HashMap<>();
            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();
                String product_id = StringUtils.valueOf(db_object.get("product_id"));
                String product_name = StringUtils.valueOf(db_object.get("product_name"));
                if (StringUtils.isNull(product_id)) {
                    log.error("product id can not be null");
                    continue;
                }
                JSONObject temp_commission_jo = new JSONObject();
                //redis key
                String key_redis = "";
                if (!is_current_month || !is_current_week) {
                    redis_key.setLength(0);
                    redis_key.append(team_id).append("-").append(product_id).
                            append("-").
                            append(trade_type).append("-");

                    if (StringUtils.isNotNull(month_string)) {
                        redis_key.append(month_string);
                        key_redis = "tpm-" + StringUtils.doShort(redis_key.toString());
                    } else if (StringUtils.isNotNull(week_string)) {
                        redis_key.append(week_string);
                        key_redis = "tpw-" + StringUtils.doShort(redis_key.toString());
                    }
                    String commission_str = redis_client.getValueOps().getValueString(key_redis);
                    if (StringUtils.isNotNull(commission_str)) {
                        try {
                            temp_commission_jo = JSONObject.parseObject(commission_str);

                            if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                                // id and name are overwritten from def_team_product, so a cached
                                // entry shows the product's current name rather than the one
                                // stored.
                                temp_commission_jo.put("product_id", product_id);
                                temp_commission_jo.put("product_name", product_name);

                                commission_data.add(temp_commission_jo);
                            }

                        } catch (Exception e) {
                            log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                        }


                    }
                }
                if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) continue;

                // Only products without a usable cache entry reach here and are queried below.
                map.put(product_id, product_name);
                product_ids.add(product_id);
            }
            // One aggregation for every uncached product; with no uncached products the $in list
            // is empty and MongoDB matches no orders.
            JSONArray commission_list = getProductV2(product_ids, team_id, trade_type, begin_date, end_date_last);

            for (int i = 0; i < commission_list.size(); i++) {
                String product_id = commission_list.getJSONObject(i).getString("product_id");
                // Removing each product found in the orders leaves product_ids holding only
                // uncached products with no sales in the range.
                product_ids.remove(product_id);

                //redis key
                String key_redis = "";
                // Uses the same key layout as the lookup above ("tpm-" or "tpw-" plus
                // team-product-trade_type-period). Only products with sales are cached, so
                // zero-sales products are re-queried on every request.
                if (!is_current_month || !is_current_week) {
                    redis_key.setLength(0);
                    redis_key.append(team_id).append("-").append(product_id).
                            append("-").
                            append(trade_type).append("-");

                    if (StringUtils.isNotNull(month_string)) {
                        redis_key.append(month_string);
                        key_redis = "tpm-" + StringUtils.doShort(redis_key.toString());
                    } else if (StringUtils.isNotNull(week_string)) {
                        redis_key.append(week_string);
                        key_redis = "tpw-" + StringUtils.doShort(redis_key.toString());
                    }
                    //缓存
                    try {
                        redis_client.getValueOps().setValueStringWithExpire(key_redis, commission_list.getJSONObject(i).toJSONString(), 1, TimeUnit.DAYS);
                    } catch (Exception e) {
                        log.error("set redis error:" + e.getLocalizedMessage(), e);
                    }
                }
            }
            // Zero-sales entries carry the same fields as aggregated ones so the sort and the
            // client see a uniform shape.
            for (int i = 0; i < product_ids.size(); i++) {
                String product_id = product_ids.get(i).toString();
                JSONObject temp_commission_jo = new JSONObject();
                temp_commission_jo.put("trade_type", trade_type);
                temp_commission_jo.put("product_id", product_id);
                temp_commission_jo.put("product_name", map.get(product_id));
                temp_commission_jo.put("sales_count", 0);
                temp_commission_jo.put("sales_amount", 0.0);
                commission_data.add(temp_commission_jo);
            }
            commission_data.addAll(commission_list);
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队商品失败");
        }
        // Sorted by sales_count read as a double, highest first, unlike the child-team and member
        // rankings that sort by sales_amount.
        commission_data = JSONArraySortUtil.sortDesc(commission_data, "sales_count", "double");
        report_data.put("list", commission_data);
        return report_data;
    }

    /**
     * 根据团队获取团队成员商品的购买数量和金额
     *
     * @param product_ids
     * @param team_id
     * @param trade_type
     * @param begin_date
     * @param end_date_last
     * @return {"product_id":"","product_name":"","sales_amount":"","sales_count":""}
     */
    private JSONArray getProductV2(BasicDBList product_ids, String team_id, String trade_type, String begin_date, String end_date_last) {
        JSONArray commission_list = new JSONArray();
        //获取下级团队
        JSONObject param_child_team = new JSONObject();
        param_child_team.put("team_id", team_id);
        // "is_contains_self" and "is_all_child" ask the team service for the team itself plus
        // every descendant; its "list" is used as-is in the $in filter below.
        param_child_team.put("is_contains_self", "Y");
        param_child_team.put("is_all_child", "Y");
        JSONArray child_teams = team_agent.getData(param_child_team, "/team/getChildTeams").getJSONArray("list");

        //聚合
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("is_active", "Y");
        match_query.put("pay_status", "1");
        // The $match runs after $unwind, so these productList conditions apply to each individual
        // line item: only lines for the listed products sold under the listed teams are summed.
        match_query.put("productList.product_id", new BasicDBObject("$in", product_ids));
        match_query.put("productList.team_id", new BasicDBObject("$in", child_teams));
        if (StringUtils.isNotNull(trade_type)) {
            // disposeTradeType returns the query to use, so its result must replace match_query.
            match_query = get_near_report_data.disposeTradeType(match_query, trade_type);
        }
        // created_date is compared as a string from begin_date, a bare date, to end_date_last with
        // its end-of-day time.
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        match_query.put("created_date", order_datetime_query);
        BasicDBObject group_object = new BasicDBObject();
        // Groups line items by product id; with no $sort stage, $first takes the name from
        // whichever line MongoDB sees first.
        group_object.put("_id", "$productList.product_id");
        group_object.put("product_id", new BasicDBObject("$first", "$productList.product_id"));
        group_object.put("product_name", new BasicDBObject("$first", "$productList.product_name"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$productList.product_amount"));
        group_object.put("sales_count", new BasicDBObject("$sum", "$productList.product_num"));

        List aggregate_list = new ArrayList();
        // The order unwind, match, group is what makes the sums per line item rather than per
        // order.
        aggregate_list.add(new BasicDBObject("$unwind", "$productList"));
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_order").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        if (ao == null) {
            log.error("not data");
            return commission_list;
        }
        //组装
        for (DBObject object : ao.results()) {
            JSONObject temp_commission_jo = new JSONObject();
            temp_commission_jo.put("trade_type", trade_type);
            temp_commission_jo.put("product_id", object.get("product_id"));
            temp_commission_jo.put("product_name", object.get("product_name"));
            // A missing sales_count becomes 0; sales_amount goes through NumberUtil.round with
            // scale 2.
            temp_commission_jo.put("sales_count", NumberUtil.getInt(object.get("sales_count"), 0));
            temp_commission_jo.put("sales_amount", NumberUtil.round(object.get("sales_amount").toString(), 2));
            commission_list.add(temp_commission_jo);
        }
        return commission_list;
    }

    /**
     * 获取商品数据v1
     *
     * @param param
     * @return
     * @throws Exception
     */
    public JSONObject getProductData(JSONObject param) throws Exception {
        redis_client.setDataBase(data_index);
        //初始化参数
        JSONObject report_data = new JSONObject();
        String team_id = param.getString("team_id");
        String trade_type = param.getString("trade_type");
        String date_type = param.getString("date_type");
        String begin_date = param.getString("begin_date");
        String end_date = param.getString("end_date");
        String end_date_last = end_date + " 23:59:59";
        //当前时间
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        //判断查找的时间是否在本月
        boolean is_current_month = true;
        String month_string = "";
        boolean is_current_week = true;
        String week_string = "";
        String begin_date_digits = begin_date.replace("-", "");
        if ("month".equals(date_type)) {
            if (!TimeUtils.isTheMonth(begin_date_digits)) {
                is_current_month = false;
                month_string = begin_date.substring(0, 7);
            }
        } else if ("week".equals(date_type)) {
            String week = TimeUtils.getWeek(begin_date);
            if (!week.contains(now)) {
                is_current_week = false;
                week_string = TimeUtils.getWeekOfYear(begin_date);
            }
        }
        //获取下级团队
        JSONObject param_child_team = new JSONObject();
        param_child_team.put("team_id", team_id);
        param_child_team.put("is_contains_self", "Y");
        param_child_team.put("is_all_child", "Y");
        // The descendant team list is fetched once and reused for every product's aggregation.
        JSONArray child_teams = team_agent.
                getData(param_child_team, "/team/getChildTeams").getJSONArray("list");
        //获取团队商品
        JSONArray commission_data = new JSONArray();
        StringBuilder redis_key = new StringBuilder();
        BasicDBObject team_product_query = new BasicDBObject("team_id", team_id);
        BasicDBObject show_key = new BasicDBObject("product_id", "1");
        show_key.put("product_name", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_product").find(team_product_query, show_key);
            String product_id = null, product_name = null;
            DBObject db_object = null;
            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();
                product_id = StringUtils.valueOf(db_object.get("product_id"));
                product_name = StringUtils.valueOf(db_object.get("product_name"));
                if (StringUtils.isNull(product_id)) {
                    log.error("product id can not be null");
                    continue;
                }
                // Pre-filled with id and name so the entry stays labelled after the sales fields
                // are merged in; a cache hit replaces it with the stored object, which already
                // holds them.
                JSONObject temp_commission_jo = new JSONObject();
                temp_commission_jo.put("product_id", product_id);
                temp_commission_jo.put("product_name", product_name);
                //redis key
                String key_redis = "";
                if (!is_current_month || !is_current_week) {
                    redis_key.setLength(0);
                    redis_key.append(team_id).append("-").append(product_id).
                            append("-").
                            append(trade_type).append("-");

                    if (StringUtils.isNotNull(month_string)) {
                        redis_key.append(month_string);
                        key_redis = "tpm-" + StringUtils.doShort(redis_key.toString());
                    } else if (StringUtils.isNotNull(week_string)) {
                        redis_key.append(week_string);
                        key_redis = "tpw-" + StringUtils.doShort(redis_key.toString());
                    }
                    String commission_str = redis_client.getValueOps().getValueString(key_redis);
                    if (StringUtils.isNotNull(commission_str)) {
                        try {
                            temp_commission_jo = JSONObject.parseObject(commission_str);
                        } catch (Exception e) {
                            log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                        }
                        if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                            commission_data.add(temp_commission_jo);
                            continue;
                        }
                    }
                }
                // Copies sales_amount, sales_count and trade_type onto the labelled entry before
                // it is cached.
                JSONObject sales_obj = getProduct(product_id, child_teams, trade_type, begin_date, end_date_last);
                for (String key : sales_obj.keySet()) {
                    temp_commission_jo.put(key, sales_obj.get(key));
                }
                //缓存
                if (!is_current_month || !is_current_week) {
                    try {
                        redis_client.getValueOps().setValueStringWithExpire(key_redis, temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
                    } catch (Exception e) {
                        log.error("set redis error:" + e.getLocalizedMessage(), e);
                    }
                }
                commission_data.add(temp_commission_jo);
            }
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队商品失败");
        }
        // Sorted by sales_count, highest first, as in the V2 version.
        commission_data = JSONArraySortUtil.sortDesc(commission_data, "sales_count", "double");
        report_data.put("list", commission_data);
        return report_data;
    }

    /**
     * 根据商品和下级团队获取团队成员商品的购买数量和金额
     *
     * @param product_id
     * @param child_teams
     * @param trade_type
     * @param begin_date
     * @param end_date_last
     * @return {"sales_amount":"","sales_count":"","trade_type":""}
     */
    private JSONObject getProduct(String product_id, JSONArray child_teams, String trade_type, String begin_date, String end_date_last) {
        //返回组装
        JSONObject temp_commission_jo = new JSONObject();
        temp_commission_jo.put("sales_amount", 0.0);
        temp_commission_jo.put("sales_count", 0);
        temp_commission_jo.put("trade_type", trade_type);

        BasicDBObject match_query = new BasicDBObject();
        match_query.put("is_active", "Y");
        match_query.put("pay_status", "1");
        // Matched against each unwound line item, so only lines for this product count.
        match_query.put("productList.product_id", product_id);
        match_query.put("productList.team_id", new BasicDBObject("$in", child_teams));
        if (StringUtils.isNotNull(trade_type)) {
            match_query = get_near_report_data.disposeTradeType(match_query, trade_type);
        }
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        match_query.put("created_date", order_datetime_query);
        BasicDBObject group_object = new BasicDBObject();
        // A constant _id puts every matching line into one group, so the aggregation yields at
        // most one document and the loop below runs at most once.
        group_object.put("_id", 1);
        group_object.put("sales_amount", new BasicDBObject("$sum", "$productList.product_amount"));
        group_object.put("sales_count", new BasicDBObject("$sum", "$productList.product_num"));

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$unwind", "$productList"));
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_order").aggregate(aggregate_list);
        } catch (Exception e) {
            // Failure is only logged; the zero defaults are returned.
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }
        if (ao == null) {
            log.error("not data");
            return temp_commission_jo;
        }

        //组装
        for (DBObject object : ao.results()) {
            temp_commission_jo.put("sales_count", NumberUtil.getInt(object.get("sales_count"), 0));
            temp_commission_jo.put("sales_amount", NumberUtil.round(object.get("sales_amount").toString(), 2));
        }
        return temp_commission_jo;
    }

    /**
     * 获取团队成员报表数据
     */
    public JSONObject getTeamMemberData(JSONObject param) throws Exception {
        redis_client.setDataBase(data_index);
        //初始化参数
        JSONObject report_data = new JSONObject();
        // The requester's id read here is overwritten by each member's id in the loop and is not
        // used otherwise.
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String trade_type = param.getString("trade_type");
        String date_type = param.getString("date_type");
        String begin_date = param.getString("begin_date");
        String end_date = param.getString("end_date");
        String end_date_last = end_date + " 23:59:59";
        //当前时间
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        //判断查找的时间是否在本月
        boolean is_current_month = true;
        String month_string = "";
        boolean is_current_week = true;
        String week_string = "";
        String begin_date_digits = begin_date.replace("-", "");
        if ("month".equals(date_type)) {
            if (!TimeUtils.isTheMonth(begin_date_digits)) {
                is_current_month = false;
                month_string = begin_date.substring(0, 7);
            }
        } else if ("week".equals(date_type)) {
            String week = TimeUtils.getWeek(begin_date);
            if (!week.contains(now)) {
                is_current_week = false;
                week_string = TimeUtils.getWeekOfYear(begin_date);
            }
        }
        //获取团员
        BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
        team_member_query.put("is_active", "Y");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongo_template.getCollection("def_team_member").find(team_member_query);
            if (db_cursor == null) {
                log.error("not find team member by:" + team_member_query);
                return report_data;
            }
        } catch (Exception e) {
            log.error("get team meber by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团成员失败");
        }
        JSONArray commission_data = new JSONArray();
        StringBuilder redis_key = new StringBuilder();
        DBObject db_object = null;
        // This loop runs outside any try, so a Redis or MongoDB error here leaves the method as an
        // exception that getDataV2 turns into the generic failure message.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            user_id = StringUtils.valueOf(db_object.get("user_id"));
            if (StringUtils.isNull(user_id)) {
                log.error("user_id can not be null");
                continue;
            }
            // Members without a user record are skipped and do not count in the team totals.
            JSONObject user_info = userRedisUtils.getUser(user_id, false);
            if (user_info == null || user_info.isEmpty()) {
                log.error("not find user from rest:" + user_id);
                continue;
            }
            JSONObject temp_commission_jo = new JSONObject();
            temp_commission_jo.put("user_id", user_id);
            temp_commission_jo.put("user_name", user_info.getString("user_name"));
            //redis key
            String key_redis = "";
            // Key is team_id-user_id-trade_type-period, shortened and prefixed "ttmm-" for months
            // or "ttmw-" for weeks.
            if (!is_current_month || !is_current_week) {
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(user_id).
                        append("-").
                        append(trade_type).append("-");

                if (StringUtils.isNotNull(month_string)) {
                    redis_key.append(month_string);
                    key_redis = "ttmm-" + StringUtils.doShort(redis_key.toString());
                } else if (StringUtils.isNotNull(week_string)) {
                    redis_key.append(week_string);
                    key_redis = "ttmw-" + StringUtils.doShort(redis_key.toString());
                }
                String commission_str = redis_client.getValueOps().getValueString(key_redis);
                if (StringUtils.isNotNull(commission_str)) {
                    try {
                        temp_commission_jo = JSONObject.parseObject(commission_str);
                    } catch (Exception e) {
                        log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                    }
                    if (temp_commission_jo != null && !temp_commission_jo.isEmpty()) {
                        commission_data.add(temp_commission_jo);
                        // Cached entries skip the "0" defaults below, so they contain
                        // orders_amount and products_amount only if the aggregation produced them
                        // before caching.
                        continue;
                    }
                }
            }
            JSONObject sales_obj = getTeamMember(user_id, team_id, trade_type, begin_date, end_date_last);
            for (String key : sales_obj.keySet()) {
                temp_commission_jo.put(key, sales_obj.get(key));
            }
            //缓存
            if (!is_current_month || !is_current_week) {
                try {
                    // Written before the defaults are filled in, so the cached text holds exactly
                    // what getTeamMember returned.
                    redis_client.getValueOps().setValueStringWithExpire(key_redis, temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }
            // getTeamMember sets these two fields only when at least one order line matched, so
            // members with no sales get string zeros here.
            if (StringUtils.isNull(temp_commission_jo.get("products_amount"))) {
                temp_commission_jo.put("products_amount", "0");
            }
            if (StringUtils.isNull(temp_commission_jo.get("orders_amount"))) {
                temp_commission_jo.put("orders_amount", "0");
            }
            commission_data.add(temp_commission_jo);
        }
        // Totals are taken over the entries before sorting; entries lacking a field are skipped
        // for that total.
        int orders_team_account = 0;
        double sales_team_account = 0.0;
        int products_team_account = 0;
        for (int i = 0; i < commission_data.size(); i++) {

            if (commission_data.getJSONObject(i).getString("sales_amount") != null) {
                // Each step adds in BigDecimal and rescales to 2 places HALF_DOWN: 0.1 plus 0.2
                // gives 0.30, where double addition would give 0.30000000000000004.
                sales_team_account = Double.parseDouble(String.valueOf(BigDecimal.valueOf(sales_team_account).add(BigDecimal.valueOf(Double.parseDouble(commission_data.getJSONObject(i).getString("sales_amount")))).setScale(2, BigDecimal.ROUND_HALF_DOWN)));

            }
            if (commission_data.getJSONObject(i).getString("orders_amount") != null) {
                // orders_amount is parsed from its string form, so both the Integer count and the
                // "0" default parse to an int.
                orders_team_account += Integer.parseInt(commission_data.getJSONObject(i).getString("orders_amount"));
            }
            if (commission_data.getJSONObject(i).getString("products_amount") != null) {

                products_team_account += Integer.parseInt(commission_data.getJSONObject(i).getString("products_amount"));
            }

        }

        // Ranked by sales_amount as a double, highest first; the totals above do not depend on
        // this order.
        commission_data = JSONArraySortUtil.sortDesc(commission_data, "sales_amount", "double");
        report_data.put("list", commission_data);
        // The three totals sit next to "list" in the report object; the early return on a null
        // cursor omits them.
        report_data.put("orders_team_account", orders_team_account);
        report_data.put("sales_team_account", sales_team_account);
        report_data.put("products_team_account", products_team_account);
        return report_data;
    }

    /**
     * 获取团队成员的订单数、商品数量和金额
     *
     * @param user_id
     * @param team_id
     * @param trade_type
     * @param begin_date
     * @param end_date_last
     * @return {"sales_amount":"","products_amount":"","orders_amount":"","trade_type":""}
     */
    private JSONObject getTeamMember(String user_id, String team_id, String trade_type, String begin_date, String end_date_last) {
        //返回组装
        JSONObject temp_commission_jo = new JSONObject();
        temp_commission_jo.put("sales_amount", 0.0);
        temp_commission_jo.put("trade_type", trade_type);
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("is_active", "Y");
        match_query.put("pay_status", "1");
        // user_id is an order-level field, while productList.team_id is matched per line item
        // after the unwind below.
        match_query.put("user_id", user_id);
        match_query.put("productList.team_id", team_id);
        if (StringUtils.isNotNull(trade_type)) {
            // Returns the query to use, so its result must replace match_query before the count
            // and the aggregation both use it.
            match_query = get_near_report_data.disposeTradeType(match_query, trade_type);
        }
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        match_query.put("created_date", order_datetime_query);
        BasicDBObject group_object = new BasicDBObject();
        // Constant _id gives a single group over all of this member's matching lines.
        group_object.put("_id", 1);
        group_object.put("sales_amount", new BasicDBObject("$sum", "$productList.product_amount"));
        group_object.put("products_amount", new BasicDBObject("$sum", "$productList.product_num"));

        List aggregate_list = new ArrayList();
        aggregate_list.add(new BasicDBObject("$unwind", "$productList"));
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));

        // Counted on whole orders, before any unwind, so an order counts once if any of its lines
        // has this team_id. This call is outside the try and runs before the aggregation.
        Integer orders_count = mongo_template.getCollection("def_order").find(match_query).count();

        AggregationOutput ao = null;

        try {
            ao = mongo_template.getCollection("def_order").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }


        //组装
        for (DBObject object : ao.results()) {

            // sales_amount goes through NumberUtil.keepPrecision; products_amount is stored as the
            // string form of the summed quantities.
            temp_commission_jo.put("sales_amount", NumberUtil.keepPrecision(object.get("sales_amount").toString()));
            temp_commission_jo.put("products_amount", object.get("products_amount").toString());
            // The order count is attached only when the aggregation returned a row, so it is
            // missing when no lines matched.
            temp_commission_jo.put("orders_amount", orders_count);
        }
        return temp_commission_jo;
    }

}
