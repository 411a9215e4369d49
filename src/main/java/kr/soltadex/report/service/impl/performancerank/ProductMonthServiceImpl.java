/*
 * Builds a team's monthly per-product sales ranking for the month containing begin_date. It loads
 * the team through TeamAgent and the team's products from def_team_product; for a past month it
 * reuses per-product rows cached in Redis. Products without a cached row have their sales summed
 * from def_team_member_commission by a Mongo aggregation and are filled in with product details
 * from ProductAgent. Products with no sales get zero rows. Rows are returned under "list", sorted
 * by sales_count, and for past months each new row is cached for one day; the current month never
 * touches the cache.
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

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service("performanceRankProductMonthServiceImpl")
public class ProductMonthServiceImpl implements ReportDataService {
    private static final Logger log = LogManager.getLogger(ProductMonthServiceImpl.class);
    @Autowired
    MongoTemplate                                   mongo_template;
    @Autowired
    TeamAgent                                       team_agent;
    @Autowired
    UserAgent                                       user_agent;
    @Autowired
    RedisClient                                     redis_client;
    @Autowired
    ProductAgent product_agent;
    /**
     * Index of the Redis database that getData selects on the shared client before any tpm- cache
     * read or write.
     */
    @Value("${spring.redis.performance.database}")
    int data_index;


    /**
     * Reads user_id, team_id, begin_date, page_size and page_num from param. Throws
     * CommonException when the start month lies after today, when the team call fails, or when the
     * team reply is empty. Returns an object whose "list" holds product rows carrying sales_count
     * and sales_amount; only a failed aggregation returns it without "list".
     */
    @Override
    public JSONObject getData(JSONObject param) {
        // Must run first, because every getValueString and setValueStringWithExpire call below
        // goes to whichever database is selected here.
        redis_client.setDataBase(data_index);
        JSONObject report_data = new JSONObject();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String user_id = param.getString("user_id");
        String team_id = param.getString("team_id");
        String begin_date = param.getString("begin_date");
        String end_date_last;

        LocalDate ld_begin_date = TimeUtils.parse(begin_date);
        // Any day is snapped to the first of its month, so a mid-month begin_date still queries
        // from day 1; the reformatted string replaces the caller's value for the Mongo range.
        ld_begin_date = ld_begin_date.with(TemporalAdjusters.firstDayOfMonth());
        //重新生成月初开始时间
        begin_date = dtf.format(ld_begin_date);

        LocalDate ld_now = LocalDate.now();
        // Only a month starting after today is rejected; because of the snap, a begin_date later
        // in the current month passes.
        if (ld_now.isBefore(ld_begin_date)) {
            throw new CommonException("开始时间不能大于当前时间");
        }

        LocalDate ld_end_date = ld_begin_date.with(TemporalAdjusters.lastDayOfMonth());
        boolean is_current_month = false;
        // Today cannot be before the month's first day here, so today on or before the last day
        // means the month is current and the range is cut at today; a past month keeps its last
        // day, e.g. 30 for a 30-day month.
        if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
            is_current_month = true;
            ld_end_date = ld_now;
        }
        // The upper bound covers the whole end day up to 23:59:59 in string form, while the lower
        // bound stays a bare yyyy-MM-dd date.
        end_date_last = dtf.format(ld_end_date);
        end_date_last += " 23:59:59";

        dtf = DateTimeFormatter.ofPattern("yyyy-MM");
        // The yyyy-MM month is part of every cache key; the end date always lies in the same month
        // as begin_date.
        String month_string = dtf.format(ld_end_date);


        int page_size = 10;
        try {
            page_size = param.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // fastjson's getIntValue yields 0 for a missing key, so an absent or non-positive
        // page_size falls back to 10.
        page_size = page_size <= 0 ? 10 : page_size;

        int page_num = 0;
        try {
            page_num = param.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // Negative page numbers are clamped to 0.
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        JSONObject temp_team_info = null;
        JSONObject temp_team_param = new JSONObject();
        temp_team_param.put("team_id", team_id);
        try {
            // A thrown agent error becomes a CommonException here; an empty reply reaches the else
            // branch at the end instead.
            temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
            throw new CommonException("团队信息有误");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            // The agent reply wraps the team in "message"; a reply without it leaves
            // temp_team_info null and takes the error branch.
            temp_team_info = temp_team_info.getJSONObject("message");
        }
        if (temp_team_info != null && !temp_team_info.isEmpty()) {
            String leader_user_id = temp_team_info.getString("leader");
            JSONArray admins_ja = temp_team_info.getJSONArray("admins");
            admins_ja = admins_ja == null ? new JSONArray() : admins_ja;
            String commission_str = null;
            JSONObject commission_info = null;
            List<JSONObject> commission_list = new ArrayList<>();
            //获取团队商品信息

            int team_product_count = 0;
            // Only product_id is projected; each team product document is one candidate row for
            // the ranking.
            BasicDBObject team_product_query = new BasicDBObject("team_id", team_id);
            BasicDBObject show_key = new BasicDBObject("product_id", "1");
            DBCursor db_cursor = null;
            try {
                db_cursor = mongo_template.getCollection("def_team_product").find(team_product_query, show_key);
            } catch (Exception e) {
                log.error("get team product by:" + team_product_query + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("查询团队商品失败");
            }
            // An empty product list is only logged, and the method then returns an empty list
            // below rather than failing.
            if (db_cursor == null || db_cursor.size() <= 0) {
                log.error("not find team product:" + team_product_query);
            }

            Map map = null;
            Object _id = null;
            String product_id = null;
            String from_team_id = null;
            DBObject db_object = null;
            JSONArray redis_product_id_array = new JSONArray();
            JSONArray team_product_id_array = new JSONArray();

            StringBuilder redis_key_builder = new StringBuilder();
            // Sorts team products into redis_product_id_array (served from cache) and
            // team_product_id_array (still needing aggregation and a product lookup); documents
            // without product_id go into neither, though team_product_count still counts them.
            if (db_cursor != null && db_cursor.size() > 0) {
                team_product_count = db_cursor.size();
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    product_id = StringUtils.valueOf(db_object.get("product_id"));
                    if (StringUtils.isNull(product_id)) {
                        log.error("product id can not be null");
                        continue;
                    }

                    redis_key_builder.setLength(0);
                    // The key before shortening is team-product-month, e.g. team T1 and product P9
                    // give "T1-P9-" followed by the yyyy-MM month; doShort of it, prefixed with
                    // tpm-, is the Redis key.
                    redis_key_builder.append(team_id).append("-").append(product_id).append("-").append(month_string);
                    // Current-month rows are never taken from cache, so their figures are always
                    // recomputed.
                    if (!is_current_month) {
                        commission_str = redis_client.getValueOps().getValueString("tpm-" + StringUtils.doShort(redis_key_builder.toString()));
                        //查询是否有缓存
                        if (StringUtils.isNotNull(commission_str)) {
                            commission_info = null;
                            try {
                                commission_info = JSONObject.parseObject(commission_str);
                            } catch (Exception e) {
                                log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
                                //redis格式转换
                            }
                            // An unparsable or empty cached value counts as a miss: the product
                            // falls through to be recomputed and its entry rewritten.
                            if (commission_info != null && !commission_info.isEmpty()) {
                                commission_list.add(commission_info);
                                redis_product_id_array.add(product_id);
                                continue;
                            }
                        }
                    }
                    team_product_id_array.add(product_id);
                }
            }

            // team_product_count counts cursor documents, so this runs only when the team has no
            // products at all; the list is then empty and the sort changes nothing.
            if (team_product_count <= 0) {
                log.error("team product and my product is 0");
                commission_list.sort((jo1, jo2) -> {
                    return jo2.getIntValue("sales_count") - jo1.getIntValue("sales_count");
                });
                report_data.put("list", commission_list);
                return report_data;
            }

            //获取个人业绩信息
            BasicDBObject basic_query = new BasicDBObject();

            // The range is compared as strings: begin_date is yyyy-MM-dd and end_date_last adds
            // 23:59:59.
            BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
            order_datetime_query.put("$lte", end_date_last);
            basic_query.put("order_datetime", order_datetime_query);
            // With no cache hits there is no product filter, so every product with matching
            // commission records is grouped. With hits, the shorter array is sent: 3 uncached and
            // 7 cached ids give $in over the 3, while 5 uncached and 2 cached give $nin over the
            // 2.
            if (commission_list.size() > 0) {
                //说明redis缓存了
                if (team_product_id_array.size() < redis_product_id_array.size()) {
                    basic_query.put("product_id", new BasicDBObject("$in", team_product_id_array));
                } else {
                    basic_query.put("product_id", new BasicDBObject("$nin", redis_product_id_array));
                }
            }

            // A record counts for the team either as a personal record with this team_id or as a
            // team record whose from_team_id is this team; the $or takes both.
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

            // The date and product filters are ANDed with that ownership $or.
            BasicDBObject match_query = new BasicDBObject("$and", query_list);

            // Groups by product_id, summing product_count into sales_count and sales_amount into
            // sales_amount; only $match and $group are sent, and ordering is done in Java below.
            BasicDBObject group_object = new BasicDBObject();
            group_object.put("_id", "$product_id");

            group_object.put("sales_count", new BasicDBObject("$sum", "$product_count"));
            group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
            BasicDBObject group_sort_object = new BasicDBObject();
            group_sort_object.put("sales_count", -1);


            List aggregate_list = new ArrayList<>();
            aggregate_list.add(new BasicDBObject("$match", match_query));
            aggregate_list.add(new BasicDBObject("$group", group_object));
            AggregationOutput ao = null;

            try {
                ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
            } catch (Exception e) {
                log.error("get data error:" + e.getLocalizedMessage(), e);
            }
            // A failed aggregation is only logged and yields an object without "list", unlike the
            // no-products case, which returns an empty list.
            if (ao == null) {
                log.error("not data");
                return report_data;
            }

            int group_data_count = 0;
            JSONObject temp_commission_jo;
            JSONObject product_info = null;
            JSONObject product_param = new JSONObject();
            // Each grouped row carries the product id in _id; rows with a null id or a failed
            // conversion are skipped without caching and without being removed from
            // team_product_id_array.
            for (DBObject object : ao.results()) {
                product_id = StringUtils.valueOf(object.get("_id"));
                if (StringUtils.isNull(product_id)) {
                    log.error("product id is null");
                    continue;
                }
                map = object.toMap();
                //map没有序列化能力,只能转换成jsonobject使用
                map.remove("_id");
                // _id is swapped for product_id so the converted row uses the same field names as
                // list entries.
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
                // Only uncached team products get a lookup and a list entry. Removing the id here
                // leaves team_product_id_array holding just the team products that no grouped row
                // claimed, and these become zero-sale rows below.
                if(team_product_id_array.contains(product_id)){
                    team_product_id_array.remove(product_id);
                    product_param.put("product_id", product_id);
                    product_param.put("user_id", user_id);

                    try {
                        product_info = product_agent.getData(product_param, "/product/v2/queryProductSimpleInfo");
                    } catch (Exception e) {
                        log.error("get product from rest by id:" + product_id + " error:" + e.getLocalizedMessage(), e);
                        // A product whose lookup fails is already out of the id list, so it is
                        // neither listed nor cached with zero figures.
                        continue;
                    }
                    if (product_info != null) {
                        product_info = product_info.getJSONObject("message");
                    }
                    if (product_info == null || product_info.isEmpty()) {
                        log.error("get product from rest by id:" + product_id + " data is null");
                        continue;
                    }
                    // sales_count falls back to 0 through NumberUtil.getInt, and sales_amount goes
                    // through NumberUtil.round.
                    product_info.put("sales_count", NumberUtil.getInt(object.get("sales_count"), 0));
                    product_info.put("sales_amount",NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));
                    commission_list.add(product_info);
                    // The cache write below now stores the enriched list row. For a grouped
                    // product not in team_product_id_array, temp_commission_jo stays the bare
                    // product_id, sales_count and sales_amount map, which is cached but not
                    // listed.
                    temp_commission_jo = product_info;
                }

                if(!is_current_month) {
                    redis_key_builder.setLength(0);
                    redis_key_builder.append(team_id).append("-").append(product_id).append("-")
                            .append(month_string);

                    try{
                        // What gets cached here is the team product's list row (product info with
                        // sales_count, sales_amount), kept for one day under "tpm-" plus the shortened
                        // team-product-month key. A later request for the same month reads it back
                        // as a list entry.
                        redis_client.getValueOps().setValueStringWithExpire("tpm-"+ StringUtils.doShort(redis_key_builder.toString()),
                                temp_commission_jo.toJSONString(),1, TimeUnit.DAYS);
                    }catch (Exception e){
                        log.error("set redis error:"+e.getLocalizedMessage(),e);
                    }
                }
            }
            // Sorts descending by sales_count by subtraction, over cached and aggregated rows
            // together. Zero-sale rows are appended afterwards, so they land last whenever all
            // counts are non-negative.
            commission_list.sort((jo1,jo2) ->{
                return jo2.getIntValue("sales_count") - jo1.getIntValue("sales_count");
            });

            //获取没有业绩的商品信息

            int no_sales_product_count = team_product_id_array.size();
            // Each remaining id is looked up and listed with zero figures; a failed or empty
            // lookup just drops that product.
            for(int i =0 ;i < no_sales_product_count ;i ++){
                product_id = team_product_id_array.getString(i);
                // product_param is shared across lookups, so it is cleared before each request.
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
                product_info.put("sales_amount", 0);
                product_info.put("sales_count", 0);
                commission_list.add(product_info);
                // Past-month zero-sale rows are cached too, so a later request for that month
                // serves them from Redis without another product lookup.
                if (!is_current_month) {
                    redis_key_builder.setLength(0);
                    redis_key_builder.append(team_id).append("-").append(product_id).append("-")
                            .append(month_string);

                    try {
                        redis_client.getValueOps().setValueStringWithExpire("tpm-" + StringUtils.doShort(redis_key_builder.toString()),
                              product_info.toJSONString(), 1, TimeUnit.DAYS);
                    } catch (Exception e) {
                        log.error("set redis error:" + e.getLocalizedMessage(), e);
                    }
                }
            }

            report_data.put("list", commission_list);

            return report_data;
        } else {
            // A missing or empty team reply ends with the same CommonException as a failed team
            // call.
            log.error("not find team form rest:" + temp_team_param);
            throw new CommonException("团队信息有误");
        }
    }
}
