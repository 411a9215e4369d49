/*
 * Builds a weekly sales ranking of a team's active members for the week that contains the
 * requested begin_date. getData sets the week to Monday through Sunday, or Monday through today
 * for the current week, checks the team through TeamAgent, and then lists active members from
 * def_team_member. For a past week, each member's totals are read from Redis first. The remaining
 * members are summed by a MongoDB aggregation over def_team_member_commission, named through
 * UserAgent, and written back to Redis for one day. The result holds one "list" array: rows sorted
 * by sales_amount descending, then zero-filled rows for members with no records.
 */
package kr.soltadex.report.service.impl.performancerank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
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

/**
 * 团队内用户周排名
 */
@Service("performanceRankTeamMemberWeekServiceImpl")
public class TeamMemberWeekServiceImpl implements ReportDataService {

	private static final Logger log = LogManager.getLogger(TeamMemberWeekServiceImpl.class);

	@Autowired
	MongoTemplate mongo_template;
	@Autowired
	TeamAgent team_agent;
	@Autowired
	UserAgent user_agent;
	@Autowired
	RedisClient redis_client;
	/**
	 * Redis database number selected at the start of every getData call, so the cache keys below
	 * are read and written in that database.
	 */
	@Value("${spring.redis.performance.database}")
	int data_index;

	@Override
	public JSONObject getData(JSONObject param) {
		// Set before anything else because every Redis read and write in this method relies on the
		// selected database.
		redis_client.setDataBase(data_index);

		JSONObject report_data = new JSONObject();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		String user_id = param.getString("user_id");
		String team_id = param.getString("team_id");
		String begin_date = param.getString("begin_date");
		// The parsed date is moved to the Monday of its Monday-to-Sunday week, so a Thursday input
		// becomes the Monday three days earlier.
		LocalDate ld_begin_date = TimeUtils.parse(begin_date);
		//当周周一
		ld_begin_date = ld_begin_date.with(DayOfWeek.MONDAY);
		begin_date = dtf.format(ld_begin_date);
		LocalDate ld_now = LocalDate.now();
		// Only a Monday later than today fails here. A begin_date later in the current week has
		// already been moved back to a Monday on or before today.
		if (ld_now.isBefore(ld_begin_date)) {
			throw new CommonException("开始时间不能大于当前时间");
		}
		LocalDate ld_end_date = ld_begin_date.with(DayOfWeek.SUNDAY);
		boolean is_current_week = false;
		// If today is on or before Sunday, the week is not over. The range then stops at today,
		// and is_current_week turns off both cache reads and cache writes, because the totals can
		// still change.
		if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
			is_current_week = true;
			ld_end_date = ld_now;
		}
		// The upper bound carries a time of day while begin_date does not, and the range filter
		// compares strings. Because "yyyy-MM-dd" sorts before any "yyyy-MM-dd HH:mm:ss" of the
		// same day, both end days are included.
		String end_date_last = dtf.format(ld_end_date) + " 23:59:59";//当周周日，本周则为今天
		String week_string = TimeUtils.getWeekOfYear(begin_date);
		//分页参数
		int page_size = 10;
		try {
			page_size = param.getIntValue("page_size");
		}
		catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		// fastjson getIntValue yields 0 for a missing key, so an absent or non-positive page_size
		// falls back to 10; a negative page_num is clamped to 0.
		page_size = page_size <= 0 ? 10 : page_size;
		int page_num = 0;
		try {
			page_num = param.getIntValue("page_num");
		}
		catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		page_num = page_num < 0 ? 0 : page_num;
		int record_now = page_size * page_num;

		//第一步查询团队信息
		JSONObject temp_team_info = null;
		JSONObject temp_team_param = new JSONObject();
		temp_team_param.put("team_id", team_id);
		try {
			// A failed call and an empty answer both end in CommonException, so no ranking is
			// built for an unknown team.
			temp_team_info = team_agent.getData(temp_team_param, "/team/queryTeamByIdWithNothing");
		}
		catch (Exception e) {
			log.error("get team error:" + e.getLocalizedMessage(), e);
			throw new CommonException("团队信息有误");
		}
		if (temp_team_info != null && !temp_team_info.isEmpty()) {
			// The team fields sit under "message". If that key is missing, the check below throws.
			temp_team_info = temp_team_info.getJSONObject("message");
		}
		if (temp_team_info == null || temp_team_info.isEmpty()) {
			log.error("not find team form rest:" + temp_team_param);
			throw new CommonException("团队信息有误");
		}
		else {
			String leader = temp_team_info.getString("leader");//负责人id
			JSONArray admins_ja = temp_team_info.getJSONArray("admins");//管理员id集合
			if (admins_ja == null) {
				admins_ja = new JSONArray();
			}

			String commission_str = null;
			JSONObject commission_info = null;
			//本次查询到的数据
			JSONArray commission_data = new JSONArray();
			//从redis和查询中得到的业绩数据
			List<JSONObject> commission_list = new ArrayList<>();

			StringBuilder redis_key = new StringBuilder();

			//查询出团队成员
			BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
			//是否有效
			team_member_query.put("is_active", "Y");
			BasicDBObject show_key = new BasicDBObject("user_id", "1");
			DBCursor db_cursor = null;
			try {
				db_cursor = mongo_template.getCollection("def_team_member").find(team_member_query, show_key);
			}
			catch (Exception e) {
				log.error("get team meber by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
				throw new CommonException("查询团成员失败");
			}
			if (db_cursor == null) {
				log.error("not find team meber by:" + team_member_query);
				return report_data;
			}

			DBObject db_object = null;
			JSONArray user_id_array = new JSONArray();
			// Splits the active members in two. For a past week, a member with a parseable,
			// non-empty cache entry goes straight into commission_list; every other member is
			// queued in user_id_array for the aggregation. Members with a blank user_id are
			// skipped.
			while (db_cursor.hasNext()) {
				db_object = db_cursor.next();
				user_id = StringUtils.valueOf(db_object.get("user_id"));
				if (StringUtils.isNull(user_id)) {
					log.error("user_id can not be null");
					continue;
				}

				//先从redis中获取数据
				redis_key.setLength(0);
				// The key is team_id-user_id-week_string, shortened by StringUtils.doShort and
				// prefixed with "ttmw-". The writes below build it the same way, so the two
				// constructions must stay identical.
				redis_key.append(team_id).append("-").append(user_id).append("-").append(week_string);
				if (!is_current_week) {
					commission_str = redis_client.getValueOps().getValueString("ttmw-" + StringUtils.doShort(redis_key.toString()));
					if (StringUtils.isNotNull(commission_str)) {
						commission_info = null;
						try {
							commission_info = JSONObject.parseObject(commission_str);
						}
						catch (Exception e) {
							log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
						}
						if (commission_info != null && !commission_info.isEmpty()) {
							commission_list.add(commission_info);
							continue;
						}
					}
				}
				user_id_array.add(user_id);
			}
			int team_member_count = user_id_array.size();
			// Every member was served from cache, or the team has none, so the cached rows are
			// sorted and returned without querying MongoDB.
			if (team_member_count <= 0) {
				log.error("not find team child by to_team_id:" + team_id);

				// Sorts descending by sales_amount at cent scale. For a = 10.00 and b = 12.50 the
				// comparator returns 1250 - 1000 = 250, which places b first. The cast to int
				// turns differences under 0.01 into ties.
				commission_list.sort((jo_1, jo_2) -> (int) (jo_2.getDoubleValue("sales_amount") * 100 - jo_1.getDoubleValue("sales_amount") * 100));

				commission_data = JSONArray.parseArray(JSON.toJSONString(commission_list));

				report_data.put("list", commission_data);

				return report_data;
			}

			//查询团队成员的个人业绩
			BasicDBObject match_query = new BasicDBObject("team_id", team_id)
					.append("type", "personal");
			// order_datetime is compared as strings, between Monday's date and the end day at
			// 23:59:59.
			BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date)
					.append("$lte", end_date_last);
			match_query.put("order_datetime", order_datetime_query);
			// Only the active members not served from cache are matched, so records of former or
			// inactive members never appear.
			match_query.put("user_id", new BasicDBObject("$in", user_id_array));
			// Produces one output row per user, with _id holding the user_id and the four amounts
			// summed.
			BasicDBObject group_object = new BasicDBObject()
					.append("_id", "$user_id")
					//佣金合计
					.append("commission_amount", new BasicDBObject("$sum", "$amount"))
					//收益合计
					.append("income_amount", new BasicDBObject("$sum", "$income_amount"))
					//基准合计
					.append("standard_amount", new BasicDBObject("$sum", "$standard_amount"))
					.append("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
			BasicDBObject order_object = new BasicDBObject("sales_amount", -1);
			List aggregate_list = new ArrayList();
			aggregate_list.add(new BasicDBObject("$match", match_query));
			aggregate_list.add(new BasicDBObject("$group", group_object));

			AggregationOutput ao = null;
			try {
				ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
			}
			catch (Exception e) {
				log.error("get data error:" + e.getLocalizedMessage(), e);
			}
			// On an aggregation error, report_data is returned without a "list", even if cached
			// rows were collected above.
			if (ao == null) {
				log.error("not data");
				return report_data;
			}

			Map map = null;
			int group_data_count = 0;

			JSONObject temp_commission_jo = null;
			JSONObject team_info = null;
			JSONObject user_info = null;
			JSONObject user_open_info = new JSONObject();
			JSONObject user_param = new JSONObject();
			for (DBObject object : ao.results()) {
				user_id = StringUtils.valueOf(object.get("_id"));
				if (StringUtils.isNull(user_id)) {
					log.error("user id is null");
					continue;
				}
				// The grouped row is turned into JSON with user_id in place of _id, so it has the
				// same shape as a cached entry.
				map = object.toMap();
				map.remove("_id");
				map.put("user_id", user_id);
				try {
					temp_commission_jo = JSONObject.parseObject(JSON.toJSONString(map));
				}
				catch (Exception e) {
					log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
					continue;
				}

				if (temp_commission_jo == null || temp_commission_jo.isEmpty()) {
					log.error("map to jsonobject result data is null");
					continue;
				}

				//金额四舍五入
				temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
				temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
				temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
				temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));

				// The user is removed from the queue before the user lookup. A member whose lookup
				// fails is therefore left out entirely rather than shown with zeros.
				user_id_array.remove(user_id);
				user_param.clear();
				user_param.put("user_id", user_id);
				try {
					user_info = user_agent.getData(user_param, "/user/info");
				}
				catch (Exception e) {
					log.error("get user error:" + e.getLocalizedMessage(), e);
					continue;
				}
				if (user_info != null && !user_info.isEmpty()) {
					// The user record sits under "user", and only user_name is copied onto the
					// row.
					user_info = user_info.getJSONObject("user");
				}
				if (user_info == null || user_info.isEmpty()) {
					log.error("not find user from rest:" + user_param);
					continue;
				}
				else {
					temp_commission_jo.put("user_name", user_info.getString("user_name"));
					commission_list.add(temp_commission_jo);
					group_data_count++;
					if (!is_current_week) {
						//放入redis
						redis_key.setLength(0);
						redis_key.append(team_id).append("-").append(user_id).append("-").append(week_string);
						try {
							// Cached for one day, so repeated requests for a closed week skip both
							// the aggregation and the user lookup.
							redis_client.getValueOps().setValueStringWithExpire("ttmw-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
						}
						catch (Exception e) {
							log.error("set redis error:" + e.getLocalizedMessage(), e);
						}
					}
				}
			}
			// Sorts cached and fresh rows together. The zero rows appended afterwards always come
			// after them, whatever their order in user_id_array.
			commission_list.sort((jo_1, jo_2) -> (int) (jo_2.getDoubleValue("sales_amount") * 100 - jo_1.getDoubleValue("sales_amount") * 100));
			commission_data.addAll(JSONArray.parseArray(JSON.toJSONString(commission_list)));
			//补充无业绩的用户进入排行榜
			int not_commission_team_member_count = user_id_array.size();
			for (int i = 0; i < not_commission_team_member_count; i++) {
				user_id = user_id_array.getString(i);
				temp_commission_jo = new JSONObject();
				user_param.clear();
				user_param.put("user_id", user_id);
				try {
					user_info = user_agent.getData(user_param, "/user/info");
				}
				catch (Exception e) {
					log.error("get user error:" + e.getLocalizedMessage(), e);
					continue;
				}
				if (user_info != null && !user_info.isEmpty()) {
					user_info = user_info.getJSONObject("user");
				}
				if (user_info == null || user_info.isEmpty()) {
					log.error("not find user from rest:" + user_param);
					continue;
				}
				else {
					temp_commission_jo.put("user_name", user_info.getString("user_name"));
					temp_commission_jo.put("user_id", user_id);
					// Zero amounts give these rows the same fields as ranked rows. For past weeks
					// they are cached too, so later calls read them back into commission_list,
					// where they take part in the sort.
					temp_commission_jo.put("commission_amount", 0);
					temp_commission_jo.put("income_amount", 0);
					temp_commission_jo.put("standard_amount", 0);
					temp_commission_jo.put("sales_amount", 0);
					commission_data.add(temp_commission_jo);
					if (!is_current_week) {
						//放入redis
						redis_key.setLength(0);
						redis_key.append(team_id).append("-").append(user_id).append("-").append(week_string);
						try {
							redis_client.getValueOps().setValueStringWithExpire("ttmw-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
						}
						catch (Exception e) {
							log.error("set redis error:" + e.getLocalizedMessage(), e);
						}
					}
				}
			}

			report_data.put("list", commission_data);
			return report_data;
		}
	}

}
