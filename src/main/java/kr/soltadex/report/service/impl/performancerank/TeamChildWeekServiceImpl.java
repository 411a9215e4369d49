/*
 * Builds a weekly sales ranking of a team's active child teams for the week containing begin_date.
 * getData moves the date to that week's Monday and ends the range at Sunday, or at today while the
 * week is still running, then reads the child ids from def_team_child. For a finished week it
 * first takes each child's row from Redis. Children with no cached row are summed in one MongoDB
 * aggregation over def_team_member_commission, named through the team and user services, and
 * cached for a day. Rows with amounts are sorted by sales_amount, highest first, and children with
 * no records follow as zero rows under the key list.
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
 * @描述 begin_date所在周周业绩排行榜
 * @参数 {begin_date:'开始时间',team_id:'团队id',page_size:"W每页条数",page_num:'W页码'}
 */

@Service("performanceRankTeamChildWeekServiceImpl")
public class TeamChildWeekServiceImpl implements ReportDataService {

	private static final Logger log = LogManager.getLogger(TeamChildWeekServiceImpl.class);

	@Autowired
	MongoTemplate mongo_template;

	@Autowired
	TeamAgent team_agent;

	@Autowired
	UserAgent user_agent;

	@Autowired
	RedisClient redis_client;

	/**
	 * Redis database index set on the shared client at the start of each call, so the ttcw- keys
	 * are read and written in that database.
	 */
	@Value("${spring.redis.performance.database}")
	int data_index;

	/**
	 * Returns an object whose list holds one row per child team, with team_id, team_name, the
	 * leader's user_name and four summed amounts. Returns an object with no list when the child
	 * query yields no cursor or the aggregation fails. Throws CommonException for a future week or
	 * an unknown parent team.
	 */
	@Override
	public JSONObject getData(JSONObject param) {
		redis_client.setDataBase(data_index);
		JSONObject report_data = new JSONObject();
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");

		String user_id = param.getString("user_id");
		String team_id = param.getString("team_id");

		String begin_date = param.getString("begin_date");
		LocalDate ld_begin_date = TimeUtils.parse(begin_date);
		// with(MONDAY) stays inside the ISO week, so a Wednesday and a Sunday both map back to the
		// Monday before them. The formatted Monday becomes the lower bound of the order_datetime
		// range.
		ld_begin_date = ld_begin_date.with(DayOfWeek.MONDAY);
		begin_date = dtf.format(ld_begin_date);
		LocalDate ld_now = LocalDate.now();
		// The check uses only the Monday, so any day in the current week passes.
		if (ld_now.isBefore(ld_begin_date)) {
			throw new CommonException("开始时间不能大于当前时间");
		}
		LocalDate ld_end_date = ld_begin_date.with(DayOfWeek.SUNDAY);
		boolean is_current_week = false;
		// If today is on or before the week's Sunday, the week is still running. The range is then
		// cut at today, and the cache is skipped for both reads and writes because the totals can
		// still change.
		if (ld_now.isBefore(ld_end_date) || ld_now.isEqual(ld_end_date)) {
			is_current_week = true;
			ld_end_date = ld_now;
		}
		// order_datetime is compared as a string, so the end bound carries 23:59:59 to take in
		// every time on the last day.
		String end_date_last = dtf.format(ld_end_date) + " 23:59:59";

		// Part of every cache key, so rows for the same parent and child in different weeks are
		// kept apart.
		String week_string = TimeUtils.getWeekOfYear(begin_date);

		int page_size = 10;
		try {
			// getIntValue gives 0 for a missing key, and the next step turns 0 into the default of
			// 10.
			page_size = param.getIntValue("page_size");
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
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

		// 获取团队负责人
		JSONObject temp_team_info = null;
		JSONObject temp_team_param = new JSONObject();
		temp_team_param.put("team_id", team_id);
		try {
			// The parent team must exist. A failed call, or a response without a non-empty
			// message, aborts with CommonException before any child lookup.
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
		// 查询所有凡属于to_team_id团队的from_team_id
		BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
		team_child_query.put("is_active", "Y");
		BasicDBObject show_key = new BasicDBObject("from_team_id", "1");
		DBCursor db_cursor = null;
		try {
			db_cursor = mongo_template.getCollection("def_team_child").find(team_child_query, show_key);
		} catch (Exception e) {
			log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
			throw new CommonException("查询子团队失败");
		}
		DBObject db_object = null;
		if (db_cursor == null) {
			log.error("not find team child by:" + team_child_query);
			return report_data;
		}

		String team_child_id = null;

		StringBuilder redis_key = new StringBuilder();

		JSONArray team_child_id_array = new JSONArray();
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			team_child_id = StringUtils.valueOf(db_object.get("from_team_id"));
			// Links with an empty child id are skipped, so they are neither looked up in the cache
			// nor aggregated.
			if (StringUtils.isNull(team_child_id)) {
				log.error("from team can not be null");
				continue;
			}
			redis_key.setLength(0);
			// The key is parent-child-week, shortened by doShort and prefixed with ttcw-. The same
			// construction is repeated for both cache writes below, and all three must match for a
			// read to hit.
			redis_key.append(team_id).append("-").append(team_child_id).append("-").append(week_string);
			// 如果不是当前周，就尝试再redis缓存中取
			if (!is_current_week) {
				commission_str = redis_client.getValueOps().getValueString("ttcw-" + StringUtils.doShort(redis_key.toString()));
				if (StringUtils.isNotNull(commission_str)) {
					try {
						commission_info = JSONObject.parseObject(commission_str);
					} catch (Exception e) {
						log.error("redis string to jsonobject error:" + e.getLocalizedMessage(), e);
					}
					// A cached row goes straight into the ranking, and its child stays out of
					// team_child_id_array, so it is neither aggregated nor zero-filled.
					if (commission_info != null && !commission_info.isEmpty()) {
						commission_list.add(commission_info);
						continue;
					}
				}
			}
			team_child_id_array.add(team_child_id);
		}

		int rank = 1;
		int team_child_count = team_child_id_array.size();
		// Every child was served from cache, or there are no children. The cached rows are sorted
		// and returned without touching MongoDB, and with no children the list is empty.
		if (team_child_count <= 0) {
			log.error("not find team child by to_team_id:" + team_id);
			// Sorts by sales_amount scaled by 100, highest first. With jo1 at 12.34 and jo2 at
			// 56.78, the comparator returns 5678 - 1234 = 4444, so the 56.78 row comes first.
			commission_list.sort((jo1, jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
			commission_data = JSONArray.parseArray(JSON.toJSONString(commission_list));
			report_data.put("list", commission_data);
			return report_data;
		}
		// 查询所有子团队from_team_id的业绩
		// 聚合有效且没有缓存的子团队的业绩
		BasicDBObject match_query = new BasicDBObject("from_team_id", team_id);
		match_query.put("type", "team");
		BasicDBObject order_datetime_query = new BasicDBObject("$gte", begin_date);
		order_datetime_query.put("$lte", end_date_last);
		match_query.put("order_datetime", order_datetime_query);
		match_query.put("team_id", new BasicDBObject("$in", team_child_id_array));
		BasicDBObject group_object = new BasicDBObject();
		// Grouping by team_id gives one document per child that has records, with the child id in
		// _id. Children without records produce no document.
		group_object.put("_id", "$team_id");
		group_object.put("commission_amount", new BasicDBObject("$sum", "$amount"));
		group_object.put("income_amount", new BasicDBObject("$sum", "$income_amount"));
		group_object.put("standard_amount", new BasicDBObject("$sum", "$standard_amount"));
		group_object.put("sales_amount", new BasicDBObject("$sum", "$sales_amount"));
		BasicDBObject sort_object = new BasicDBObject("sales_amount", -1);
		List aggregate_list = new ArrayList();
		aggregate_list.add(new BasicDBObject("$match", match_query));
		aggregate_list.add(new BasicDBObject("$group", group_object));
		AggregationOutput ao = null;
		try {
			ao = mongo_template.getCollection("def_team_member_commission").aggregate(aggregate_list);
		} catch (Exception e) {
			log.error("get data error:" + e.getLocalizedMessage(), e);
		}
		// If the aggregation threw, the call returns an object with no list, so rows taken from
		// the cache earlier are not returned either.
		if (ao == null) {
			log.error("not data");
			return report_data;
		}
		Map map = null;
		int group_data_count = 0;
		JSONObject temp_commission_jo = null;
		String leader_id = null;
		JSONObject team_info = null;
		JSONObject user_info = null;
		JSONObject team_param = new JSONObject();
		JSONObject user_param = new JSONObject();
		for (DBObject object : ao.results()) {
			team_child_id = StringUtils.valueOf(object.get("_id"));
			if (StringUtils.isNull(team_child_id)) {
				log.error("team id is null");
				continue;
			}
			map = object.toMap();
			// _id is renamed to team_id so that aggregated rows have the same shape as cached rows
			// and zero rows.
			map.remove("_id");
			map.put("team_id", team_child_id);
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
			// The sums are rounded by NumberUtil.round before they are cached and sorted.
			temp_commission_jo.put("commission_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("commission_amount")));
			temp_commission_jo.put("income_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("income_amount")));
			temp_commission_jo.put("standard_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("standard_amount")));
			temp_commission_jo.put("sales_amount", NumberUtil.round(temp_commission_jo.getDoubleValue("sales_amount")));
			// The id is removed here, before the lookups. A child whose team or leader lookup
			// fails below is therefore left out of the result entirely rather than zero-filled.
			team_child_id_array.remove(team_child_id);
			// 根据team_id获取负责人，负责人部门
			team_param.clear();
			team_param.put("team_id", team_child_id);
			try {
				team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
			} catch (Exception e) {
				log.error("get team error:" + e.getLocalizedMessage(), e);
				continue;
			}
			if (team_info != null && !team_info.isEmpty()) {
				team_info = team_info.getJSONObject("message");
			}
			if (team_info == null || team_info.isEmpty()) {
				log.error("not find team form rest:" + team_param);
				continue;
			}

			// Each row needs both the team name and the leader's user_name. A failure or empty
			// response for either skips the row.
			leader_id = team_info.getString("leader");
			// 取得部门名称
			temp_commission_jo.put("team_name", team_info.getString("name"));
			// 根据用户id获取用户名称
			user_param.clear();
			user_param.put("user_id", leader_id);
			try {
				user_info = user_agent.getData(user_param, "/user/info");
			} catch (Exception e) {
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
			temp_commission_jo.put("user_name", user_info.getString("user_name"));

			commission_list.add(temp_commission_jo);
			group_data_count++;

			// 如果不是当前时间，将查询出来的数据放入缓存
			if (!is_current_week) {
				redis_key.setLength(0);
				redis_key.append(team_id).append("-").append(team_child_id).append("-").append(week_string);
				try {
					// Only finished weeks are cached, for one day. A failed write is logged, and
					// the row is still returned.
					redis_client.getValueOps().setValueStringWithExpire("ttcw-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
				} catch (Exception e) {
					log.error("set redis error:" + e.getLocalizedMessage(), e);
				}
			}
		}
		// Only aggregated and cached rows are ranked. The zero rows appended below stay after
		// them, in the order of the child query.
		commission_list.sort((jo1, jo2) -> (int) (jo2.getDoubleValue("sales_amount") * 100 - jo1.getDoubleValue("sales_amount") * 100));
		commission_data.addAll(JSONArray.parseArray(JSON.toJSONString(commission_list)));
		// 再将之前集团下的其他团队的数据再重新放回来
		int not_commission_team_child_count = team_child_id_array.size();
		for (int i = 0; i < not_commission_team_child_count; i++) {
			team_child_id = team_child_id_array.getString(i);
			temp_commission_jo = new JSONObject();
			// 根据team_id获取负责人，负责人部门
			team_param.clear();
			team_param.put("team_id", team_child_id);
			try {
				team_info = team_agent.getData(team_param, "/team/queryTeamByIdWithNothing");
			} catch (Exception e) {
				log.error("get team error:" + e.getLocalizedMessage(), e);
				continue;
			}
			if (team_info != null && !team_info.isEmpty()) {
				team_info = team_info.getJSONObject("message");
			}
			if (team_info == null || team_info.isEmpty()) {
				log.error("not find team form rest:" + team_param);
				continue;
			}
			leader_id = team_info.getString("leader");
			// 取得部门名称
			temp_commission_jo.put("team_name", team_info.getString("name"));
			// 根据用户id获取用户名称
			user_param.clear();
			user_param.put("user_id", leader_id);
			try {
				user_info = user_agent.getData(user_param, "/user/info");
			} catch (Exception e) {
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
			temp_commission_jo.put("user_name", user_info.getString("user_name"));
			temp_commission_jo.put("team_id", team_child_id);
			temp_commission_jo.put("commission_amount", 0);
			temp_commission_jo.put("income_amount", 0);
			temp_commission_jo.put("standard_amount", 0);
			temp_commission_jo.put("sales_amount", 0);
			commission_data.add(temp_commission_jo);
			// 如果不是当前时间，将查询出来的数据放入缓存
			if (!is_current_week) {
				redis_key.setLength(0);
				redis_key.append(team_id).append("-").append(team_child_id).append("-").append(week_string);
				try {
					// Zero rows are cached too. On a later call for the same finished week they
					// come from Redis and are sorted in with the other cached rows.
					redis_client.getValueOps().setValueStringWithExpire("ttcw-" + StringUtils.doShort(redis_key.toString()), temp_commission_jo.toJSONString(), 1, TimeUnit.DAYS);
				} catch (Exception e) {
					log.error("set redis error:" + e.getLocalizedMessage(), e);
				}
			}
		}

		report_data.put("list", commission_data);
		return report_data;
	}

}
