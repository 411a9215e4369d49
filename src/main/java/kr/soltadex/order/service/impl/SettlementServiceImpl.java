package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.entity.SettlementBill;
import kr.soltadex.order.service.SettlementService;
import kr.soltadex.order.service.common.SendMessage;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.order.service.common.UserTeamAuthority;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class SettlementServiceImpl implements SettlementService {
	private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	UserRedisUtils userRedisUtils;
	@Autowired
	UserTeamAuthority userTeamAuthority;
	@Autowired
	RedisClient redisClient;
	@Autowired
	SendMessage sendMessage;
	@Autowired
	TeamAgent teamAgent;

	/**
	 * Creates a settlement bill: validates the request, collects the child
	 * teams and members to settle, saves the bill, and then triggers order
	 * settlement for it.
	 */
	@Override
	public DataResponse createSettlement(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		JSONObject dataobj = dataRequest.getData();
		if (dataobj == null || dataobj.isEmpty()) {
			log.error("param mast not be null");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return dataResponse;
		}
		String user_id = dataobj.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return dataResponse;
		}
		String team_id = dataobj.getString("team_id");
		if (StringUtils.isNull(team_id)) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
			return dataResponse;
		}
		String begin_date = dataobj.getString("begin_date");
		if (StringUtils.isNull(begin_date)) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单开始日期不能为空");
			return dataResponse;
		}
		String end_date = dataobj.getString("end_date");
		if (StringUtils.isNull(end_date)) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单结束日期不能为空");
			return dataResponse;
		}
		JSONArray team_childs = dataobj.getJSONArray("team_childs");
		JSONArray team_members = dataobj.getJSONArray("team_members");
		if ((team_childs == null || team_childs.isEmpty()) && (team_members == null || team_members.isEmpty())) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算子团队或团员");
			return dataResponse;
		}
		JSONObject team_jo = null;
		try {
			team_jo = userTeamAuthority.getTeam(team_id, null);
		} catch (Exception e) {
			log.error("get team error：" + e.getLocalizedMessage(), e);
		}
		if (team_jo == null) {
			log.error("not find team by id:" + team_id);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要设置团");
			return dataResponse;
		}
		boolean is_leader = user_id.equals(team_jo.getString("leader"));
		if (!is_leader) {
			log.error("only leader or admin can set");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能创建结算单");
			return dataResponse;
		}
		if (team_childs != null && !team_childs.isEmpty()) {
			JSONObject temp_team_child = team_childs.getJSONObject(0);
			if (temp_team_child != null && !temp_team_child.isEmpty()) {
				String is_all = temp_team_child.getString("is_all");
				if ("N".equalsIgnoreCase(is_all)) {
					team_childs.remove(0);
				}
				if ("Y".equalsIgnoreCase(is_all)) {
					team_childs = new JSONArray();
					BasicDBObject team_child_query = new BasicDBObject("to_team_id", team_id);
					BasicDBObject show_key = new BasicDBObject();
					show_key.put("from_team_id", "1");
					DBCursor db_cursor = null;
					try {
						db_cursor = mongoTemplate.getCollection("def_team_child")
								.find(team_child_query, show_key);
					} catch (Exception e) {
						log.error("get team child by:" + team_child_query + " error:" + e.getLocalizedMessage(), e);
						dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("子团队查询失败");
						return dataResponse;
					}
					if (db_cursor != null) {
						Object _id = null;
						DBObject db_object = null;
						JSONObject team_child_info = null;
						while (db_cursor.hasNext()) {
							db_object = db_cursor.next();
							_id = db_object.get("_id");
							team_child_info = new JSONObject();
							team_child_info.put("team_child_id", _id.toString());
							team_child_info.put("from_team_id",
									StringUtils.valueOf(db_object.get("from_team_id")));
							team_child_info.put("to_team_id", team_id);
							team_childs.add(team_child_info);
						}
					}
				}
			}
		}
		if (team_members != null && !team_members.isEmpty()) {
			JSONObject temp_team_member = team_members.getJSONObject(0);
			String is_all = temp_team_member.getString("is_all");
			if ("N".equalsIgnoreCase(is_all)) {
				team_members.remove(0);
			}
			if ("Y".equalsIgnoreCase(is_all)) {
				team_members = new JSONArray();
				BasicDBObject team_member_query = new BasicDBObject("team_id", team_id);
				team_member_query.put("is_active", "Y");
				BasicDBObject show_key = new BasicDBObject("user_id", "1");
				DBCursor db_cursor = null;
				try {
					db_cursor = mongoTemplate.getCollection("def_team_member").find(team_member_query,
							show_key);
				} catch (Exception e) {
					log.error("get team child by:" + team_member_query + " error:" + e.getLocalizedMessage(), e);
					dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("子团队查询失败");
					return dataResponse;
				}
				if (db_cursor != null) {
					Object _id = null;
					DBObject db_object = null;
					JSONObject team_member_info = null;
					while (db_cursor.hasNext()) {
						db_object = db_cursor.next();
						_id = db_object.get("_id");
						team_member_info = new JSONObject();
						team_member_info.put("team_member_id", _id.toString());
						team_member_info.put("user_id",
								StringUtils.valueOf(db_object.get("user_id")));
						team_member_info.put("team_id", team_id);
						team_members.add(team_member_info);
					}
				}
			}
		}
		long current_datetime_long = System.currentTimeMillis();
		String current_datetime = TimeUtils.getTime(current_datetime_long);
		String no = "SLM" + TimeUtils.getTime(current_datetime_long, TimeUtils.DATETIME_FORMAT_DATE_NO) + RandomStringUtils.randomAlphanumeric(5);
		ObjectId settlemeent_bill_id = new ObjectId();
		SettlementBill settlemeent_bill = new SettlementBill();
		settlemeent_bill.set_id(settlemeent_bill_id);
		settlemeent_bill.setCreator_id(user_id);
		settlemeent_bill.setCreated_date(current_datetime);
		settlemeent_bill.setModifier_id(user_id);
		settlemeent_bill.setModified_date(current_datetime);
		settlemeent_bill.setTeam_id(team_id);
		settlemeent_bill.setSettlement_bill_no(no);
		settlemeent_bill.setBegin_date(begin_date);
		settlemeent_bill.setEnd_date(end_date);
		settlemeent_bill.setStatus("1");
		settlemeent_bill.setTeam_childs(team_childs);
		settlemeent_bill.setTeam_members(team_members);
		try {
			mongoTemplate.save(settlemeent_bill);
			JSONObject param = new JSONObject();
			param.put("id", settlemeent_bill_id.toString());
			JSONObject result = new JSONObject();
			result.put("message", param);
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(result).setMsg("结算单生成成功，正在计算结算数据，请耐心等待");
		} catch (Exception e) {
			log.error("save settlemeent_bill error:" + e.getLocalizedMessage(), e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("生成失败");
		}
		//计算订单结算信息
		final String _b_id = settlemeent_bill_id.toString();
		Runnable order_settlement = new Runnable() {
			@Override
			public void run() {
				JSONObject param = new JSONObject();
				param.put("settlement_bill_id", _b_id);
				DataRequest settlement = new DataRequest();
				settlement.setData(param);
				try {
					orderSettlement(settlement);
				} catch (Exception e) {
					log.error("SettlementServiceImpl.this.orderSettlement error:" + e.getLocalizedMessage(), e);
				}
			}
		};
		try {
			order_settlement.run();
		} catch (Exception e) {
			log.error("order_settlement error:" + e.getLocalizedMessage(), e);
		}
		return dataResponse;
	}
}
