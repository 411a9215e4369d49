/*
 * Builds a weekly sales ranking of a team's products from MongoDB commission records, and caches
 * each product's weekly result in Redis for past weeks. getData snaps the requested date to a
 * Monday-to-Sunday week and confirms the team through TeamAgent. It then reads the team's product
 * ids and uses cached entries where it can. Only the uncached products are aggregated, and
 * ProductAgent supplies the display details. Products with sales are sorted by quantity,
 * descending, and the team products with no sales in the range are appended after them with zero
 * totals.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.soltadex.business.common.agent.ProductAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.report.service.define.ReportDataService;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

//每周 适用于商品周销售额排行榜
@Service("performanceRankProductWeekServiceImpl")
public class ProductWeekServiceImpl implements ReportDataService {

    private static final Logger log = Logger.getLogger(ProductWeekServiceImpl.class);

    @Autowired
    MongoTemplate mongo_template;

    @Autowired
    TeamAgent team_agent;

    @Autowired
    UserAgent user_agent;

    @Autowired
    RedisClient redis_client;

    @Autowired
    ProductAgent product_agent;

    /**
     * Redis database index that getData selects before any cache read or write.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;

    @Override
    public JSONObject getData(JSONObject param) {

        // The client's database is switched first, so every later "tpw-" key is read and written
        // in the performance database.
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String begin_date = param.getString("begin_date");
        LocalDate ld_begin_date = TimeUtils.parse(begin_date);
        // Any date is moved to the Monday of its own week, so a Wednesday becomes the Monday two
        // days earlier; the result is also reformatted as yyyy-MM-dd.
        ld_begin_date = ld_begin_date.with(DayOfWeek.MONDAY);
        begin_date = dtf.format(ld_begin_date);
        LocalDate ld_now = LocalDate.now();
        // The check runs on the snapped Monday, so a later day of the current week still passes.
        if (ld_now.isBefore(ld_begin_date)) {
            throw new CommonException("开始时间不能大于当前时间");
        }

        // Sunday of the same Monday-based week, which makes the range seven days.
        LocalDate ld_end_date = ld_begin_date.with(DayOfWeek.SUNDAY);

        boolean is_current_week = false;
        //当前周：结束时间截止到今天
        if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
            is_current_week = true;
            ld_end_date = ld_now;
        }
        // The time suffix makes the upper string bound cover the whole last day, while the lower
        // bound is the bare date.
        String end_date_last = dtf.format(ld_end_date) + " 23:59:59";

        String week_string = TimeUtils.getWeekOfYear(begin_date);

        int page_size = 10;
        try {
            page_size = param.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        // A missing page_size reads as 0 and falls back to 10.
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
            // A failed call and an empty "message" below both end the request with the same
            // exception.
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

        int team_product_count = 0;
        BasicDBObject team_product_query = new BasicDBObject("team_id", team_id);
        BasicDBObject show_key = new BasicDBObject("product_id", "1");
        DBCursor db_cursor = null;
        try {
            //获取团队的商品 query = {team_id:...},show_key={product_id,"1"}
            db_cursor = mongo_template.getCollection("def_team_product").find(team_product_query, show_key);
        } catch (Exception e) {
            log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队商品失败");
        }

        // An empty product list is only logged here; the early return comes after the loop.
        if (db_cursor == null || db_cursor.size() <= 0) {
            log.error("not find team product:" + team_product_query);
        }
        Map map = null;
        Object _id = null;
        String product_id = null;
        String from_team_id = null;
        DBObject db_object = null;
        JSONArray team_product_id_array = new JSONArray();
        JSONArray redis_product_id_array = new JSONArray();
        StringBuilder redis_key = new StringBuilder();
        if (db_cursor != null && db_cursor.size() > 0) {

            // This counts cursor rows, including rows whose product_id is null and are skipped
            // below.
            team_product_count = db_cursor.size();

            // Each product ends up in exactly one of two arrays: redis_product_id_array when a
            // cached entry was used, or team_product_id_array when it still needs querying.
            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();
                product_id = StringUtils.valueOf(db_object.get("product_id"));
                if (StringUtils.isNull(product_id)) {
                    log.error("product id can not be null");
                    continue;
                }
                /*用(团队+商品ID+周标识)作为key从缓存取数据。优先使用缓存数据*/
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(product_id).append("-").append(week_string);
                if (!is_current_week) {
                    // The cache key is "tpw-" plus the shortened team-product-week string. It is
                    // only consulted for past weeks.
                    commission_str = redis_client.getValueOps().getValueString("tpw-" + StringUtils.doShort(redis_key.toString()));
                    if (StringUtils.isNotNull(commission_str)) {
                        try {
                            commission_info = JSONObject.parseObject(commission_str);
                        } catch (Exception e) {
                            log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                        }

                        // An unparsable or empty cached value falls through, and the product is
                        // queried like any uncached one.
                        if (commission_info != null && !commission_info.isEmpty()) {
                            redis_product_id_array.add(product_id);
                            commission_list.add(commission_info);
                            continue;
                        }
                    }
                }
                team_product_id_array.add(product_id);
            }
        }

        // With no team product rows, commission_list is still empty, so this returns an empty
        // list.
        if (team_product_count <= 0) {
            log.error("team product and my product is 0");
            commission_list.sort((jo1, jo2) -> jo2.getIntValue("sales_count") - jo1.getIntValue("sales_count"));
            commission_data = JSONArray.parseArray(JSON.toJSONString(commission_list));
            report_data.put("list", commission_data);
            return report_data;
        }

        BasicDBObject basic_query = new BasicDBObject();
        BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
        order_datetime_query.put("$lte", end_date_last);
        basic_query.put("order_datetime", order_datetime_query);

        // The query is narrowed only when there are cache hits, using whichever id list is
        // shorter. With 3 uncached and 7 cached products it uses $in over the 3; with 7 uncached
        // and 3 cached it uses $nin over the 3. If every product was cached, $in over an empty
        // array matches nothing.
        if (commission_list.size() > 0) {//缓存已有数据。
            if (team_product_id_array.size() < redis_product_id_array.size()) {
                basic_query.put("product_id", new BasicDBObject("$in", team_product_id_array));
            } else {
                basic_query.put("product_id", new BasicDBObject("$nin", redis_product_id_array));
            }
        }

        // A record counts for the team either as a personal record under team_id or as a team
        // record whose from_team_id is this team.
        BasicDBList team_query_list = new BasicDBList();
        BasicDBObject team_query = new BasicDBObject("team_id", team_id);
        team_query.put("type", "personal");
        team_query_list.add(team_query);

        team_query = new BasicDBObject("from_team_id", team_id);
        team_query.put("type", "team");
        team_query_list.add(team_query);


        BasicDBList query_list = new BasicDBList();
        query_list.add(basic_query);
        query_list.add(new BasicDBObject("$or", team_query_list));

        BasicDBObject match_query = new BasicDBObject("$and", query_list);

        // Totals are grouped per product_id: product_count is summed into sales_count and
        // sales_amount into sales_amount.
        BasicDBObject group_object = new BasicDBObject();
        group_object.put("_id", "$product_id");
        group_object.put("sales_count", new BasicDBObject("$sum", "$product_count"));
        group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));

        BasicDBObject sort_obj = new BasicDBObject("sales_count", -1);

        List aggregate_list = new ArrayList();

        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group_object));
        AggregationOutput ao = null;
        try {
            ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get data error:" + e.getLocalizedMessage(), e);
        }

        // If the aggregation fails, the response has no "list" key, so cache hits gathered above
        // are not returned either.
        if (ao == null) {
            log.error("not data");
            return report_data;
        }

        int group_data_count = 0;

        JSONObject temp_commission_jo = null;
        JSONObject product_info = null;
        JSONObject product_param = new JSONObject();

        for (DBObject object : ao.results()) {
            product_id = StringUtils.valueOf(object.get("_id"));
            if (StringUtils.isNull(product_id)) {
                log.error("product id is null");
                continue;
            }

            // _id holds the grouped product id; it is renamed to product_id so the cached value
            // carries the id.
            map = object.toMap();
            map.remove("_id");
            map.put("product_id", product_id);
            try {
                temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
            } catch (Exception e) {
                log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                continue;
            }

            if (temp_commission_jo == null || temp_commission_jo.isEmpty()) {
                log.error("map to jsonobject result data is null");
                continue;
            }

            // Removing the id here leaves only products with no sales in the range for the
            // zero-sales loop below. If the product lookup then fails, the product appears in
            // neither part of the list.
            if (team_product_id_array.contains(product_id)) {//如果从mongodb里获取的数据在团队关联的商品中存在。不过滤
                team_product_id_array.remove(product_id);
                product_param.clear();
                product_param.put("user_id", user_id);
                product_param.put("product_id", product_id);
                try {
                    product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
                } catch (Exception e) {
                    log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (product_info != null) {
                    product_info = product_info.getJSONObject("message");
                }
                if (product_info == null || product_info.isEmpty()) {
                    log.error("get product from rest by id:" + product_id + " data is null");
                    continue;
                }
                // The aggregated totals are copied onto the product details, and sales_amount is
                // rounded through NumberUtil.
                product_info.put("sales_count", NumberUtil.getInt(object.get("sales_count"), 0));
                product_info.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));
                commission_list.add(product_info);
                // This swap makes the cache store the enriched product record rather than the bare
                // totals.
                temp_commission_jo = product_info;
            }
            /*过滤不是当前周的数据，是历史数据。存入缓存。提高查询性能。*/
            if (!is_current_week) {
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(product_id).append("-").append(week_string);
                try {
                    redis_client.getValueOps().setValueStringWithExpire("tpw-" + StringUtils.doShort(redis_key.toString()),
                            temp_commission_jo.toJSONString(), 1L, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }

        }

        //将从缓存取出的数据，和新查询的数据，进行排序。周销售排行榜
        commission_list.sort((jo1, jo2) -> jo2.getIntValue("sales_count") - jo1.getIntValue("sales_count"));

        // The sorted entries, cached and fresh, come first; the zero-sales products are appended
        // after them unsorted.
        commission_data.addAll(JSONArray.parseArray(JSON.toJSONString(commission_list)));

        int no_sales_product_count = team_product_id_array.size();

        for (int i = 0; i < no_sales_product_count; i++) {
            product_id = team_product_id_array.getString(i);
            // product_param is reused; both keys are overwritten on every pass, so the earlier
            // clear is not needed here.
            product_param.put("product_id", product_id);
            product_param.put("user_id", user_id);
            try {
                product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
            } catch (Exception e) {
                log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if (product_info != null) {
                product_info = product_info.getJSONObject("message");
            }
            if (product_info == null || product_info.isEmpty()) {
                log.error("get product from rest by id:" + product_id + " data is null");
                continue;
            }

            // Team products without matching records in the range are listed with zero totals.
            product_info.put("sales_amount", 0);
            product_info.put("sales_count", 0);
            commission_data.add(product_info);
            // Zero-sales entries for past weeks are cached too, so a later request for the same
            // week finds every product in the cache.
            if (!is_current_week) {
                redis_key.setLength(0);
                redis_key.append(team_id).append("-").append(product_id).append("-").append(week_string);
                try {
                    redis_client.getValueOps().setValueStringWithExpire("tpw-" + StringUtils.doShort(redis_key.toString()),
                            product_info.toJSONString(), 1L, TimeUnit.DAYS);
                } catch (Exception e) {
                    log.error("set redis error:" + e.getLocalizedMessage(), e);
                }
            }
        }

        // The list is the full set of ranked products; page_size and page_num do not limit it.
        report_data.put("list", commission_data);
        return report_data;
    }

}
