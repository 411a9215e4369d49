/*
 * Settles team commissions stored in MongoDB and serves the settlement views. createSettlement
 * saves a bill for a leader's chosen child teams and members. orderSettlement then collects their
 * open commissions in the bill's period, folds each one through settlementsBillItem into one item
 * per team or member, and writes the items and the new bill, commission and order statuses.
 * updateSettlementStatus records payment of one item under a Redis lock and spreads an adjustment
 * over its commissions; sendSettlementItem sets is_send so that members see items. The remaining
 * methods only read, most of them after checking the caller, and derive payment, receive and
 * income figures for display.
 */
package kr.soltadex.order.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.entity.SettlementBill;
import kr.soltadex.order.entity.SettlementBillItem;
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
import org.bson.BsonArray;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * 进行佣金结算相关处理
 */
@Service
public class SettlementServiceImpl implements SettlementService {
	private static final Logger log = LogManager.getLogger(SettlementServiceImpl.class);
	/**
	 * Used in two ways: through Spring Data mapping (save, findOne, insertAll, remove) on the
	 * entity classes, and through getCollection or getDb for raw queries, aggregations and update
	 * commands on named collections.
	 */
	@Autowired
	MongoTemplate mongoTemplate;
	/**
	 * Supplies user profiles by id for enrichment. Every call in this class passes false as the
	 * second argument. A failing call is caught by the caller and mostly only logged.
	 */
	@Autowired
	UserRedisUtils userRedisUtils;
	/**
	 * Supplies team documents through getTeam, whose "leader" field drives several leader checks,
	 * and the isLeader test used by the other leader-only methods.
	 */
	@Autowired
	UserTeamAuthority userTeamAuthority;
	/**
	 * Used only by updateSettlementStatus, as a short-lived lock keyed by the settlement bill item
	 * id. The lock stops two payments of the same item from running at once.
	 */
	@Autowired
	RedisClient redisClient;
	/**
	 * Sends notifications: a batch at the end of each successful orderSettlement run, and a single
	 * one from updateSettlementStatus when the paid item had not been sent before.
	 */
	@Autowired
	SendMessage sendMessage;
	/**
	 * Used only by personalSettlementBillItemList, to fetch the caller's teams through the
	 * "/team/queryAllTeamWithNothing" call when a name filter is given.
	 */
	@Autowired
	TeamAgent teamAgent;

	/**
	 * Creates a settlement bill: validates the request, collects the child
	 * teams and members to settle, saves the bill, and then triggers order
	 * settlement for it.
	 */
	@Override
	public DataResponse createSettlement(DataRequest dataRequest) {
		// Each validation failure below returns at once with code "-1". Nothing is written until
		// the checks, the leader test and the expansion of both selections have passed.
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
		// At least one of the two selections must be non-empty. A bill with only child teams, or
		// only members, is accepted.
		JSONArray team_childs = dataobj.getJSONArray("team_childs");
		JSONArray team_members = dataobj.getJSONArray("team_members");
		if ((team_childs == null || team_childs.isEmpty()) && (team_members == null || team_members.isEmpty())) {
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算子团队或团员");
			return dataResponse;
		}
		// A team lookup that throws is logged and then handled like an unknown team.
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
		// Only the team's leader may create a bill. The test is an exact string match of user_id
		// against the team's "leader" field, so a team without that field rejects every caller.
		boolean is_leader = user_id.equals(team_jo.getString("leader"));
		if (!is_leader) {
			log.error("only leader or admin can set");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能创建结算单");
			return dataResponse;
		}
		// The first element of team_childs is a marker. With is_all "N" the rest of the array is
		// the explicit selection, so the marker is dropped. With is_all "Y" the array is discarded
		// and every def_team_child row whose to_team_id is this team is selected. With any other
		// value the array is kept as sent, first element included.
		if (team_childs != null && !team_childs.isEmpty()) {
			JSONObject temp_team_child = team_childs.getJSONObject(0);
			if (temp_team_child != null && !temp_team_child.isEmpty()) {
				String is_all = temp_team_child.getString("is_all");
				if ("N".equalsIgnoreCase(is_all)) {
					team_childs.remove(0);
				}
				if ("Y".equalsIgnoreCase(is_all)) {
					// Each selected row becomes {team_child_id, from_team_id, to_team_id}.
					// orderSettlement later reads from_team_id as the child team to settle and
					// to_team_id as its parent team.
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
		// The member selection follows the same marker rule. With "Y", the active def_team_member
		// rows of this team are selected, and each is stored as {team_member_id, user_id,
		// team_id}.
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
		// One timestamp serves as both created and modified date and as the source of the bill
		// number, so all three agree.
		long current_datetime_long = System.currentTimeMillis();
		String current_datetime = TimeUtils.getTime(current_datetime_long);
		// The bill number is "SLM", then the current time in the DATETIME_FORMAT_DATE_NO layout,
		// then five random alphanumeric characters. The random tail keeps bills created in the
		// same instant apart.
		String no = "SLM" + TimeUtils.getTime(current_datetime_long, TimeUtils.DATETIME_FORMAT_DATE_NO) + RandomStringUtils.randomAlphanumeric(5);
		// The id is generated here rather than by the save, so that it can be returned to the
		// caller and handed to orderSettlement afterwards.
		ObjectId settlement_bill_id = new ObjectId();
		SettlementBill settlement_bill = new SettlementBill();
		settlement_bill.set_id(settlement_bill_id);
		settlement_bill.setCreator_id(user_id);
		settlement_bill.setCreated_date(current_datetime);
		settlement_bill.setModifier_id(user_id);
		settlement_bill.setModified_date(current_datetime);
		settlement_bill.setTeam_id(team_id);
		settlement_bill.setSettlement_bill_no(no);
		settlement_bill.setBegin_date(begin_date);
		settlement_bill.setEnd_date(end_date);
		// Status "1" is a state orderSettlement accepts. It refuses only a bill already at "2".
		settlement_bill.setStatus("1");
		settlement_bill.setTeam_childs(team_childs);
		settlement_bill.setTeam_members(team_members);
		// If the save fails, the response becomes a failure, but the code below still runs
		// orderSettlement. That call then finds no bill and returns a failure, which is only
		// logged.
		try {
			mongoTemplate.save(settlement_bill);
			JSONObject param = new JSONObject();
			param.put("id", settlement_bill_id.toString());
			JSONObject result = new JSONObject();
			result.put("message", param);
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(result).setMsg("结算单生成成功，正在计算结算数据，请耐心等待");
		} catch (Exception e) {
			log.error("save settlemeent_bill error:" + e.getLocalizedMessage(), e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("生成失败");
		}
		//计算订单结算信息
		final String bill_id = settlement_bill_id.toString();
		// run() is called directly below, so orderSettlement runs on the calling thread and
		// finishes before createSettlement returns. Its DataResponse is discarded, and the caller
		// only sees the outcome of the save.
		Runnable order_settlement = new Runnable() {
			@Override
			public void run() {
				JSONObject param = new JSONObject();
				param.put("settlement_bill_id", bill_id);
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

    /**
     * Builds the settlement items of one bill. All reads and accumulation happen in memory first,
     * so any early return before step 9 leaves the database untouched. A rerun on a bill not yet
     * at status "2" skips targets that already have an item for this bill. Only commissions still
     * at status "1" are picked up, so records settled earlier are not counted twice.
     */
    @Override
    public DataResponse orderSettlement(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        //step:1 获取json data
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }

        //step:2 基础参数的检查和获取
        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
        }

        //step:3 获取settlement_bill
        Query settlement_bill_query = new Query(Criteria.where("_id").is(new ObjectId(settlement_bill_id)));
        SettlementBill settlement_bill = null;
        try {
            settlement_bill = mongoTemplate.findOne(settlement_bill_query, SettlementBill.class);
        } catch (Exception e) {
            log.error("get settlement_bill by:" + settlement_bill_query + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取结算单失败");
        }
        if (settlement_bill == null) {
            log.error("not find settlement bill by:" + settlement_bill_query);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算单");
        }

        //step:4 判断是否已结算
        if ("2".equals(settlement_bill.getStatus())) {
            log.error("id:" + settlement_bill_id + " alerady settlement");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("不能重复结算");
        }

        //step:5 获取team_childs和team_members
        JSONArray team_childs = settlement_bill.getTeam_childs();
        JSONArray team_members = settlement_bill.getTeam_members();
        if ((team_childs == null || team_childs.isEmpty())
                && (team_members == null || team_members.isEmpty())) {
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算子团队或团员");
        }
        // These locals are shared by both loops. sbi_map holds one item per target, keyed "<team
        // id>_team" or "<user id>_personal". sbi_order_map holds one order entry per order and
        // type and is passed into settlementsBillItem. commission_id_array collects the ids whose
        // status changes at the end. updateOrderArray collects order and product pairs for
        // changeOrderCommissionStatus.
        SettlementBillItem temp_s_b_i = null;
        List<SettlementBillItem> settlement_bill_item_array = new ArrayList<>();
        Map<String, Object> map = null;
        Object _id = null;
        int data_length = 0;
        JSONObject temp_jo = null;
        JSONObject commission_info = null;
        JSONArray commission_id_array = new JSONArray();
        BasicDBObject commission_query = new BasicDBObject();
        String parent_team_id = null;
        String temp_team_id = null;
        String temp_user_id = null;
        DBCursor db_cursor = null;
        DBObject db_object = null;
        String order_id = null;
        String sbi_key = null;
        String commission_key = null;
        Map<String, JSONObject> sbi_order_map = new HashMap<>();
        Map<String, SettlementBillItem> sbi_map = new HashMap<>();
        //step:5.1 商品的佣金信息重复与否验证map，key是commission id,value:为1
        Map<String, String> commission_map = new HashMap<>();
        // The end bound gets " 23:59:59" appended, so a date-only end_date still covers the whole
        // last day. Both bounds are strings, so order_datetime is compared as text and must use
        // the same layout.
        String end_datetime = settlement_bill.getEnd_date() + " 23:59:59";
        long bill_item_count = 0;
        BasicDBObject settlement_bill_item_query = new BasicDBObject();
        BasicDBObject datetime_query = new BasicDBObject();
        datetime_query.put("$gte", settlement_bill.getBegin_date());
        datetime_query.put("$lte", end_datetime);
        boolean is_success = false;
        // These two counts only signal whether any commission matched. Steps 8 and 9 compare them
        // with zero, and their exact values are not used.
        long team_commission_count = 0, member_commission_count = 0;
        // settlement_commission records the keys "<order_id>_<product_id>_<team_id>_<type>"
        // already folded in this call. A second commission row for the same product, order, team
        // and type is therefore skipped in either loop.
        JSONObject settlement_commission = new JSONObject();
        JSONArray message_param_array = new JSONArray();
        JSONArray updateOrderArray = new JSONArray();

        //step:6 遍历team_childs获取def_team_member_commission
        if (team_childs != null && !team_childs.isEmpty()) {
            JSONObject temp_team_info = null;
            data_length = team_childs.size();
            for (int i = 0; i < data_length; i++) {
                temp_jo = team_childs.getJSONObject(i);
                if (temp_jo == null || temp_jo.isEmpty()) {
                    log.error("team child:" + team_childs + "index:" + i + " data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_team_id = temp_jo.getString("from_team_id");
                if (StringUtils.isNull(temp_team_id)) {
                    log.error("data:" + temp_jo + " team id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
                if (temp_team_info == null || temp_team_info.isEmpty()) {
                    log.error("data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                parent_team_id = temp_jo.getString("to_team_id");
                temp_user_id = temp_team_info.getString("leader");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("team:" + temp_team_info + "leader is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                //step:6.1检查是否有重复结算
                settlement_bill_item_query.clear();
                settlement_bill_item_query.put("settlement_bill_id", settlement_bill_id);
                settlement_bill_item_query.put("settlement_team_id", temp_team_id);
                settlement_bill_item_query.put("settlement_user_id", temp_user_id);
                settlement_bill_item_query.put("type", "team");
                try {
                    bill_item_count = mongoTemplate.getCollection("slm_settlement_bill_item").getCount(settlement_bill_item_query);
                } catch (Exception e) {
                    log.error("get item by:" + settlement_bill_item_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (bill_item_count > 0) {
                    log.error("settlement id:" + settlement_bill_id + " settlement team id:" + temp_team_id + " already settlement");
                    continue;
                }
                //step:6.2查询单条团队下的所有团队商品佣金信息
                commission_query.clear();
                commission_query.put("from_team_id", parent_team_id);
                commission_query.put("team_id", temp_team_id);
                commission_query.put("user_id", temp_user_id);
                commission_query.put("type", "team");
                commission_query.put("status", "1");
                commission_query.put("order_datetime", datetime_query);
                try {
                    db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(commission_query);
                } catch (Exception e) {
                    log.error("get data by:" + commission_query + " error:" + e.getLocalizedMessage(), e);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                if (db_cursor == null) {
                    log.error("not find data:" + commission_query);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                // DBCursor.count() asks the server for the number of matches without consuming the
                // cursor, so the loop below still sees every row. A zero count skips the target
                // without creating an item.
                long temp_count = db_cursor.count();
                if (temp_count <= 0) {
                    log.info("not find commission by:" + commission_query);
                    continue;
                }
                team_commission_count = temp_count;
                // The item for this team is reused from sbi_map when present. A new item is
                // registered in sbi_map and settlement_bill_item_array only after its first
                // successful settlementsBillItem call, so a target whose records all fail leaves
                // no item behind.
                sbi_key = temp_team_id + "_team";
                if (sbi_map.containsKey(sbi_key)) {
                    temp_s_b_i = sbi_map.get(sbi_key);
                } else {
                    temp_s_b_i = new SettlementBillItem();
                    //结算商品信息：类型（团队和个人）、父团队id
                    temp_s_b_i.setType("team");
                    temp_s_b_i.setParent_team_id(parent_team_id);
                    //结算团队信息：团队结算人id、团队id
                    temp_s_b_i.setSettlement_team_id(temp_team_id);
                    temp_s_b_i.setSettlement_user_id(temp_user_id);
                }
                is_success = false;
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    // The raw document is re-keyed so that "_id" becomes a string "id".
                    // settlementsBillItem stores that id as the c_id of the product entry, and the
                    // product views use it later to read the record back.
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    order_id = StringUtils.valueOf(db_object.get("order_id"));
                    // Rows without an order_id are skipped and not added to commission_id_array, so
                    // their status stays unchanged.
                    if (StringUtils.isNull(order_id)) {
                        log.error("commission info:" + db_object.toString() + " order id can not be null");
                        continue;
                    }
                    // commission_map is shared by the team and member loops, so one commission
                    // record is settled at most once per call. Its id is still added to
                    // commission_id_array, so the final status update covers it too.
                    if (commission_map.containsKey(_id.toString())) {
                        //商品的佣金信息已经进行了结算操作，不再进行本次的结算操作
                        log.error("commission info:" + db_object.toString() + " already settlement");
                        commission_id_array.add(_id);
                        continue;
                    }
                    // The map is round-tripped through fastjson text to obtain a JSONObject with
                    // the same keys and plain JSON values.
                    commission_info = JSONObject.parseObject(JSON.toJSONString(map));
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error("commission info is null");
                        continue;
                    }
                    // Example: order "o1", product "p1", team "t1" and type "team" give the key
                    // "o1_p1_t1_team". A member record for the same product in the same team
                    // differs only in the last part, "personal".
                    commission_key = new StringBuffer(commission_info.getString("order_id"))
                            .append("_")
                            .append(commission_info.getString("product_id"))
                            .append("_")
                            .append(commission_info.getString("team_id"))
                            .append("_")
                            .append(commission_info.getString("type"))
                            .toString();
                    if (settlement_commission.containsKey(commission_key)) {
                        log.error("already settlement");
                        continue;
                    }
                    // The key is marked before settlementsBillItem runs, so if that call throws,
                    // later records with the same key are skipped as well. Those records are not
                    // added to commission_id_array and keep their status.
                    settlement_commission.put(commission_key, "1");
                    try {
                        settlementsBillItem(settlement_bill, temp_s_b_i, commission_info, sbi_order_map);
                        is_success = true;
                        // The containsKey test keeps an item from being listed twice when its
                        // target has several settled records.
                        if (!sbi_map.containsKey(sbi_key)) {
                            sbi_map.put(sbi_key, temp_s_b_i);
                            //收集结算单明细
                            settlement_bill_item_array.add(temp_s_b_i);
                        }
                        commission_map.put(_id.toString(), "1");
                        commission_id_array.add(_id);
                        // Each settled record adds its order and product to updateOrderArray. The
                        // same pair can appear more than once, which only repeats an identical
                        // status update.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("order_id", commission_info.getString("order_id"));
                        jsonObject.put("product_id", commission_info.getString("product_id"));
                        updateOrderArray.add(jsonObject);
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                }
                // One notification of type "2001" is queued per target that had at least one
                // settled record in this pass. commission_sum is the item's running amount at this
                // point, and sales_amount_sum is the literal 0.
                if (is_success) {
                    //收集消息参数
                    JSONObject message_content = new JSONObject();
                    message_content.put("team_id", temp_team_id);
                    message_content.put("settlement_bill_id", settlement_bill_id);
                    message_content.put("settlement_bill_item_id", temp_s_b_i.get_id().toString());
                    message_content.put("short_message", "结算单计算完成");
                    message_content.put("sales_amount_sum", 0);
                    message_content.put("commission_sum", temp_s_b_i.getAmount());
                    JSONObject message_param = new JSONObject();
                    message_param.put("type", "2001");
                    message_param.put("user_id", temp_user_id);
                    message_param.put("message_content", message_content);
                    message_param_array.add(message_param);
                }
            }
        }
        //step:7 遍历team_members获取def_team_member_commission
        if (team_members != null && !team_members.isEmpty()) {
            data_length = team_members.size();
            for (int i = 0; i < data_length; i++) {
                temp_jo = team_members.getJSONObject(i);
                if (temp_jo == null || temp_jo.isEmpty()) {
                    log.error("team member:" + team_members + "index:" + i + " data is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_user_id = temp_jo.getString("user_id");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("data:" + temp_jo + " user id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                temp_team_id = temp_jo.getString("team_id");
                if (StringUtils.isNull(temp_team_id)) {
                    log.error("data:" + temp_jo + " team id is null");
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                //step:7.1 检查是否有重复结算
                settlement_bill_item_query.clear();
                settlement_bill_item_query.put("settlement_bill_id", settlement_bill_id);
                settlement_bill_item_query.put("settlement_team_id", temp_team_id);
                settlement_bill_item_query.put("settlement_user_id", temp_user_id);
                settlement_bill_item_query.put("type", "personal");
                try {
                    bill_item_count = mongoTemplate.getCollection("slm_settlement_bill_item").getCount(settlement_bill_item_query);
                } catch (Exception e) {
                    log.error("get item by:" + settlement_bill_item_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (bill_item_count > 0) {
                    log.error("settlement id:" + settlement_bill_id + " settlement user id:" + temp_user_id + " already settlement");
                    continue;
                }
                //step:7.2 查询团员在该团队下的所有个人商品佣金信息
                commission_query.clear();
                commission_query.put("team_id", temp_team_id);
                commission_query.put("user_id", temp_user_id);
                commission_query.put("type", "personal");
                commission_query.put("status", "1");
                commission_query.put("order_datetime", datetime_query);
                try {
                    db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(commission_query);
                } catch (Exception e) {
                    log.error("get data by:" + commission_query + " error:" + e.getLocalizedMessage(), e);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                if (db_cursor == null) {
                    log.error("not find data:" + commission_query);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1");
                }
                long temp_count = db_cursor.count();
                if (temp_count <= 0) {
                    log.info("not find commission by:" + commission_query);
                    continue;
                }
                // This count accumulates across members; only whether it is above zero is used
                // afterwards.
                member_commission_count += temp_count;
                sbi_key = temp_user_id + "_personal";
                if (sbi_map.containsKey(sbi_key)) {
                    temp_s_b_i = sbi_map.get(sbi_key);
                } else {
                    temp_s_b_i = new SettlementBillItem();
                    //结算商品信息：类型（团队和个人）、父团队id
                    temp_s_b_i.setType("personal");
                    temp_s_b_i.setParent_team_id(temp_team_id);
                    //结算团队信息：团队结算人id、团队id
                    temp_s_b_i.setSettlement_team_id(temp_team_id);
                    temp_s_b_i.setSettlement_user_id(temp_user_id);
                }
                is_success = false;
                while (db_cursor.hasNext()) {
                    db_object = db_cursor.next();
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    order_id = StringUtils.valueOf(db_object.get("order_id"));
                    if (StringUtils.isNull(order_id)) {
                        log.error("commission info:" + db_object.toString() + " order id can not be null");
                        continue;
                    }
                    if (commission_map.containsKey(_id.toString())) {
                        //商品的佣金信息已经进行了结算操作，不再进行本次的结算操作
                        log.error("commission info:" + db_object.toString() + " already settlement");
                        commission_id_array.add(_id);
                        continue;
                    }
                    commission_info = JSONObject.parseObject(JSON.toJSONString(map));
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error("commission info data is null");
                        continue;
                    }
                    commission_key = new StringBuffer(commission_info.getString("order_id"))
                            .append("_")
                            .append(commission_info.getString("product_id"))
                            .append("_")
                            .append(commission_info.getString("team_id"))
                            .append("_")
                            .append(commission_info.getString("type"))
                            .toString();
                    if (settlement_commission.containsKey(commission_key)) {
                        log.error("already settlement");
                        continue;
                    }
                    settlement_commission.put(commission_key, "1");
                    try {
                        settlementsBillItem(settlement_bill, temp_s_b_i, commission_info, sbi_order_map);
                        is_success = true;
                        if (!sbi_map.containsKey(sbi_key)) {
                            sbi_map.put(sbi_key, temp_s_b_i);
                            //收集结算单明细
                            settlement_bill_item_array.add(temp_s_b_i);
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("order_id", commission_info.getString("order_id"));
                        jsonObject.put("product_id", commission_info.getString("product_id"));
                        updateOrderArray.add(jsonObject);
                        commission_id_array.add(_id);
                        commission_map.put(_id.toString(), "1");
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                }
                if (is_success) {
                    //收集消息参数
                    JSONObject message_content = new JSONObject();
                    message_content.put("team_id", temp_team_id);
                    message_content.put("settlement_bill_id", settlement_bill_id);
                    message_content.put("settlement_bill_item_id", temp_s_b_i.get_id().toString());
                    message_content.put("short_message", "结算单计算完成");
                    message_content.put("sales_amount_sum", 0);
                    message_content.put("commission_sum", temp_s_b_i.getAmount());
                    JSONObject message_param = new JSONObject();
                    message_param.put("type", "2001");
                    message_param.put("user_id", temp_user_id);
                    message_param.put("message_content", message_content);
                    message_param_array.add(message_param);
                }
            }
        }
        //step:8 判断是否进行结算操作
        if (settlement_bill_item_array.size() <= 0 && (team_commission_count > 0 || member_commission_count > 0)) {
            //未获取到数据
            log.error("not find data");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单计算失败");
        }
        //step:9 更新结算单、插入结算单明细并更新佣金状态
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        // The $in list can hold the same id twice when a commission was met in both loops; $in
        // treats the duplicates as one.
        BasicDBObject update_query = new BasicDBObject("_id", new BasicDBObject("$in", commission_id_array));
        BasicDBObject update_bill_query = new BasicDBObject();
        update_bill_query.put("_id", new ObjectId(settlement_bill_id));
        BasicDBObject update_bill_data = new BasicDBObject();
        BasicDBObject update_bill_item = new BasicDBObject();
        //结算单的状态为：已结算
        update_bill_item.put("status", "2");
        update_bill_item.put("modified_date", current_datetime);
        // commission_amount is the bill's stored value plus every commission that
        // settlementsBillItem folded in during this run.
        update_bill_item.put("commission_amount", Double.valueOf(settlement_bill.getCommission_amount()));
        update_bill_data.put("$set", update_bill_item);
        try {
            // The writes run in this order: items, then commission status, then order status, then
            // bill status. An exception partway through removes this run's items and reopens its
            // commissions (see the catch), and the bill is not yet marked "2", so a rerun settles them again.
            if (settlement_bill_item_array.size() > 0) {
                //step:9.2 插入结算单明细
                mongoTemplate.insertAll(settlement_bill_item_array);
                //step:9.3 更新def_team_member_commission和订单商品的佣金状态为2（已结算）
                changeTeamMemberCommissionStatus(update_query, "2");
                changeOrderCommissionStatus(updateOrderArray, "2");
                // The messages are handed to sendMessage before the bill itself is updated below.
                sendMessage.batchSendBackground(message_param_array);
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
            }
            //step:9.1 更新结算单的状态和更新时间、结算单的佣金金额
            if (team_commission_count > 0 || member_commission_count > 0) {
                if (settlement_bill_item_array.size() > 0) {
                    mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
                    dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
                }
            } else {
                mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("结算单计算成功");
            }
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            // The undo removes each inserted item as an entity and sets every collected commission
            // back to status "1". A failure during the undo is only logged, and the run still
            // reports failure.
            try {
                for (SettlementBillItem item : settlement_bill_item_array) {
                    mongoTemplate.remove(item);
                }
                changeTeamMemberCommissionStatus(update_query, "1");
            } catch (Exception ex) {
                log.error("undo settlement of bill:" + settlement_bill_id + " error:" + ex.getLocalizedMessage(), ex);
            }
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("结算单计算失败");
        }
        return dataResponse;
    }

    /**
     * Lists a team's settlement bills for its leader, one page at a time, and merges per-bill sums
     * computed from the bills' items into each row.
     */
    @Override
    public DataResponse teamSettlementBillList(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("querySettlement param mast not be null");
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

        // page_size falls back to 10 when it is absent or not positive, and page_num to 0 when it
        // is negative. record_now is the number of rows skipped; for example, page_size 10 and
        // page_num 2 skip 20 rows.
        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;

        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;

        //获取团队
        JSONObject team_jo = null;
        try {
            team_jo = userTeamAuthority.getTeam(team_id, null);
        } catch (Exception e) {
            log.error("get team error：" + e.getLocalizedMessage(), e);
        }
        if (team_jo == null) {
            log.error("not find team by id:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询的团");
            return response;
        }
        //是否是团长
        boolean is_leader = user_id.equals(team_jo.getString("leader"));
        if (!is_leader) {
            log.error("only leader or admin can set");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
            return response;
        }

        //展示字段
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("creator_id", "1");
        show_key.put("created_date", "1");
        show_key.put("modified_date", "1");
        show_key.put("settlement_bill_no", "1");
        show_key.put("begin_date", "1");
        show_key.put("end_date", "1");
        show_key.put("amount", "1");//实际支付
        show_key.put("commission_amount", "1");//应付
        show_key.put("status", "1");
        show_key.put("revice_amount", "1");
        show_key.put("real_recive_amount", "1");
        show_key.put("income_amount", "1");

        //条件
        BasicDBObject bill_query = new BasicDBObject("team_id", team_id);
        // status is an optional filter; without it, bills in every status are listed.
        String status = data.getString("status");
        if (StringUtils.isNotNull(status)) {
            bill_query.put("status", status);
        }
        DBCursor cursor = null;
        try {
            cursor = mongoTemplate.getCollection("slm_settlement_bill").find(bill_query, show_key).skip(record_now).limit(page_size);
        } catch (Exception e) {
            log.error("get team settlement bill by team id:" + team_id + " error:" + e.getLocalizedMessage(), e);
        }
        // A query that throws leaves the cursor null, and the caller gets an empty success
        // response rather than an error.
        if (cursor == null) {
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
            return response;
        }

        String user_name = "";
        Object _id = null;
        DBObject object = null;
        Map<String, Object> map = null;
        JSONObject settlement_info = null;
        JSONArray array = new JSONArray();
        Map<String, JSONObject> settlement_map = new HashMap<>();
        JSONArray settlement_id_array = new JSONArray();
        while (cursor.hasNext()) {
            object = cursor.next();
            _id = object.get("_id");
            map = object.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            // The creator's name comes from the user cache. If that lookup throws, including the
            // case of a null user, the bill is left out of this page, although it still counts
            // toward count and pages.
            try {
                user_name = "";
                JSONObject user = userRedisUtils.getUser(object.get("creator_id").toString(), false);
                if (user.containsKey("user_name")) {
                    user_name = user.getString("user_name");
                }
                map.put("created_name", user_name);
            } catch (Exception e) {
                log.error("get team or user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            settlement_id_array.add(_id.toString());
            settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
            // commission_amount is shown as payment_amount and amount as real_payment_amount, both
            // rounded by NumberUtil.round. The original keys are removed after the row is added to
            // the result.
            settlement_info.put("payment_amount", NumberUtil.round(settlement_info.getDoubleValue("commission_amount")));
            settlement_info.put("real_payment_amount", NumberUtil.round(settlement_info.getDoubleValue("amount")));
            // The same JSONObject is held in settlement_map and in array, so the sums merged later
            // through the map appear in the returned rows.
            settlement_map.put(_id.toString(), settlement_info);
            array.add(settlement_info);
            settlement_info.remove("commission_amount");
            settlement_info.remove("amount");
        }
        // count() ignores skip and limit, so it is the total number of matching bills. pages
        // rounds up: 23 bills with page_size 10 give 23 / 10 = 2, plus 1 for the remainder, so 3
        // pages.
        int count = cursor.count();
        int pages = count / page_size;
        if (count % page_size > 0) {
            pages += 1;
        }

        JSONObject result_data = new JSONObject();
        result_data.put("page_num", page_num);
        result_data.put("page_size", page_size);
        result_data.put("pages", pages);
        result_data.put("count", count);
        result_data.put("message", array);
        //对账记录汇总
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("settlement_bill_id", new BasicDBObject("$in", settlement_id_array));
        BasicDBObject group = new BasicDBObject("_id", "$settlement_bill_id");
        group.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$recive_amount", 0})));
        group.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$real_recive_amount", 0})));
        group.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_income_amount", 0})));

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group));

        AggregationOutput output = null;
        try {
            output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get sum by:" + aggregate_list + " error:" + e.getLocalizedMessage(), e);
        }

        if (output != null) {
            String settlement_id = null;
            // A bill without items produces no group. Its row keeps whatever receive and income
            // fields came from the bill document itself.
            for (DBObject out_object : output.results()) {
                settlement_id = StringUtils.valueOf(out_object.get("_id"));
                settlement_info = settlement_map.get(settlement_id);
                settlement_info.put("recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("recive_amount")))));//预期收款
                settlement_info.put("real_recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("real_recive_amount")))));//实际收款
                settlement_info.put("income_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("income_amount")))));//收益
            }
        }


        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * Returns one bill of a team to its leader, enriched with its creator, the team document and
     * the sums over its items.
     */
    @Override
    public DataResponse teamSettlementBillInfo(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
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
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
            return response;
        }

        // The leader test here goes through isLeader rather than comparing the team's leader field
        // directly.
        if (!userTeamAuthority.isLeader(team_id, user_id)) {
            log.error("only leader can get settlement");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
            return response;
        }

        //查询数据
        BasicDBObject data_query = new BasicDBObject();
        try {
            // The query pairs the id with team_id, so a bill of another team is not found even
            // when the id is valid. A malformed id returns a failure.
            data_query.put("_id", new ObjectId(settlement_bill_id));
            data_query.put("team_id", team_id);
        } catch (Exception e) {
            log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
            return response;
        }

        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(data_query);
        } catch (Exception e) {
            log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }

        if (db_object == null) {
            log.error("not find settlement by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        // payment_amount and real_payment_amount are derived from commission_amount and amount the
        // same way as in teamSettlementBillList.
        JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
        String create_id = settlement_info.getString("creator_id");

        settlement_info.put("payment_amount", NumberUtil.round(settlement_info.getDoubleValue("commission_amount")));
        settlement_info.put("real_payment_amount", NumberUtil.round(settlement_info.getDoubleValue("amount")));
        settlement_info.remove("commission_amount");
        settlement_info.remove("amount");

        //获取创建人及团队

        try {
            // The creator and team lookups are optional: a failure is logged and the field is left
            // out of the result.
            JSONObject user_info = userRedisUtils.getUser(create_id, false);
            settlement_info.put("user_info", user_info);
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }
        try {
            JSONObject team_info =  userTeamAuthority.getTeam(team_id,null);
            settlement_info.put("team_info", team_info);
        } catch (Exception e) {
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }

        response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);

        //对账记录汇总
        BasicDBObject match_query = new BasicDBObject();
        match_query.put("settlement_bill_id", settlement_bill_id);
        BasicDBObject group = new BasicDBObject("_id", "$settlement_bill_id");
        group.put("recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$recive_amount", 0})));
        group.put("real_recive_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$real_recive_amount", 0})));
        group.put("income_amount", new BasicDBObject("$sum", new BasicDBObject("$ifNull", new Object[]{"$parent_income_amount", 0})));

        List<DBObject> aggregate_list = new ArrayList<>();
        aggregate_list.add(new BasicDBObject("$match", match_query));
        aggregate_list.add(new BasicDBObject("$group", group));

        AggregationOutput output = null;
        try {
            output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_list);
        } catch (Exception e) {
            log.error("get sum by:" + aggregate_list + " error:" + e.getLocalizedMessage(), e);
        }

        if (output != null) {
            for (DBObject out_object : output.results()) {
                settlement_info.put("recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("recive_amount")))));//预期收款
                settlement_info.put("real_recive_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("real_recive_amount")))));//实际收款
                settlement_info.put("income_amount", NumberUtil.round(Double.valueOf(StringUtils.valueOf(out_object.get("income_amount")))));//收益
            }
        }
        return response;
    }

    /**
     * Resolves the child teams and members recorded on a bill into team documents and user
     * profiles, for the leader of the bill's team.
     */
    @Override
    public DataResponse querySettlementMember(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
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

        String settlement_bill_id = data.getString("settlement_bill_id");
        if (StringUtils.isNull(settlement_bill_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
            return response;
        }

        //查询数据
        BasicDBObject settlement_query = new BasicDBObject();
        try {
            settlement_query.put("_id", new ObjectId(settlement_bill_id));
        } catch (Exception e) {
            log.error("string:" + settlement_bill_id + " can not to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单信息有误");
            return response;
        }

        //展示这两个字段和结算团队
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("team_childs", "1");
        show_key.put("team_members", "1");
        show_key.put("team_id", "1");

        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(settlement_query, show_key);
        } catch (Exception e) {
            log.error("get settlement by:" + settlement_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (db_object == null) {
            log.error("not find settlement by:" + settlement_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单信息有误");
            return response;
        }
        if (!userTeamAuthority.isLeader(StringUtils.valueOf(db_object.get("team_id")), user_id)) {
            log.error("only leader can get settlement");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
            return response;
        }
        // The stored lists are turned into text with StringUtils.valueOf and parsed back with
        // fastjson. A list that fails to parse is treated as absent, and if both are absent the
        // call fails.
        String team_childs_str = StringUtils.valueOf(db_object.get("team_childs"));
        String team_members_str = StringUtils.valueOf(db_object.get("team_members"));

        JSONArray team_childs = null;
        JSONArray team_members = null;
        if (StringUtils.isNotNull(team_childs_str)) {
            try {
                team_childs = JSONArray.parseArray(team_childs_str);
            } catch (Exception e) {
                log.error("team_childs to jsonarray error:" + e.getLocalizedMessage(), e);
            }
        }
        if (StringUtils.isNotNull(team_members_str)) {
            try {
                team_members = JSONArray.parseArray(team_members_str);
            } catch (Exception e) {
                log.error("team_members to jsonarray error:" + e.getLocalizedMessage(), e);
            }
        }

        if (team_childs == null || team_childs.isEmpty()) {
            if (team_members == null || team_members.isEmpty()) {
                log.error("settlement id:" + settlement_bill_id + " not has member");
                response.setStatus(Status.FAILED).setCode("-1").setMsg("结算单未选择结算成员");
                return response;
            }
        }

        JSONArray team_child_id_array = new JSONArray();
        JSONObject temp_info = null;
        int data_count = 0;

        //--------------------团队查询-----------------------------
        Map map = null;
        Object _id = null;
        DBCursor db_cursor = null;
        JSONArray team_child_array = new JSONArray();
        if (team_childs != null && !team_childs.isEmpty()) {
            String from_team_id = null;
            data_count = team_childs.size();
            // Entries without a from_team_id, or with one that is not a valid ObjectId, are
            // skipped, so the result may list fewer teams than the bill holds.
            for (int i = 0; i < data_count; i++) {
                temp_info = team_childs.getJSONObject(i);
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("data:" + team_childs + "index:" + i + " data is null");
                    continue;
                }
                from_team_id = temp_info.getString("from_team_id");
                if (StringUtils.isNull(from_team_id)) {
                    log.error("data:" + temp_info + " from_team_id is null");
                    continue;
                }
                try {
                    team_child_id_array.add(new ObjectId(from_team_id));
                } catch (Exception e) {
                    log.error("string:" + from_team_id + " to objectid error:" + e.getLocalizedMessage(), e);
                }
            }
            if (team_child_id_array.size() > 0) {
                BasicDBObject team_query = new BasicDBObject();
                team_query.put("_id", new BasicDBObject("$in", team_child_id_array));
                try {
                    // All child teams are fetched with a single $in query on def_team, so the
                    // result order need not follow the bill's order.
                    db_cursor = mongoTemplate.getCollection("def_team").find(team_query);
                } catch (Exception e) {
                    log.error("get team by:" + team_query + " error:" + e.getLocalizedMessage(), e);
                }
                if (db_cursor != null) {
                    while (db_cursor.hasNext()) {
                        db_object = db_cursor.next();
                        _id = db_object.get("_id");
                        map = db_object.toMap();
                        map.remove("_id");
                        map.put("id", _id.toString());
                        try {
                            temp_info = JSONObject.parseObject(JSON.toJSONString(map));
                        } catch (Exception e) {
                            log.error("map to jsonobject error:" + e.getLocalizedMessage(), e);
                            continue;
                        }
                        if (temp_info == null || temp_info.isEmpty()) {
                            log.error("team child data is null");
                            continue;
                        }
                        team_child_array.add(temp_info);
                    }
                }
            }
        }

        //------------------用户查询----------------------------
        JSONArray team_member_array = new JSONArray();
        if (team_members != null && !team_members.isEmpty()) {
            String temp_user_id = null;
            data_count = team_members.size();
            // Members are resolved one at a time through the user cache. An entry whose lookup
            // throws or returns nothing is dropped from the result.
            for (int i = 0; i < data_count; i++) {
                temp_info = team_members.getJSONObject(i);
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("data:" + team_members + "index:" + i + " data is null");
                    continue;
                }
                temp_user_id = temp_info.getString("user_id");
                if (StringUtils.isNull(temp_user_id)) {
                    log.error("data:" + temp_info + " user_id is null");
                    continue;
                }
                try {
                    temp_info = userRedisUtils.getUser(temp_user_id, false);
                } catch (Exception e) {
                    log.error("get user by id:" + temp_user_id + " error:" + e.getLocalizedMessage(), e);
                    continue;
                }
                if (temp_info == null || temp_info.isEmpty()) {
                    log.error("not find user by id:" + temp_user_id);
                } else {
                    team_member_array.add(temp_info);
                }
            }
        }
        JSONObject result_item = new JSONObject();
        result_item.put("team_childs", team_child_array);
        result_item.put("team_members", team_member_array);
        JSONObject result_data = new JSONObject();
        result_data.put("message", result_item);
        response.setStatus(Status.SUCCESS).setCode("0").setMsg("success").setData(result_data);
        return response;
    }

    /**
     * Pages the items of one bill for the team leader. An optional name narrows the result to
     * items whose settled child team or member name contains it.
     */
    @Override
	public DataResponse teamSettlementBillItemList(DataRequest request) {
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
		}
		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
		}
		String team_id = data.getString("team_id");
		if (StringUtils.isNull(team_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
		}
		String settlement_bill_id = data.getString("settlement_bill_id");
		if (StringUtils.isNull(settlement_bill_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单");
		}
		// status is required here. It filters the items and also decides real_payment_amount
		// below.
		String status = data.getString("status");
		if (StringUtils.isNull(status)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算单状态");
		}
		String name = data.getString("name");
		Pattern regexp_name = null;

		int page_size = 10;
		try {
			page_size = data.getIntValue("page_size");
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		page_size = page_size <= 0 ? 10 : page_size;
		int page_num = 0;
		try {
			page_num = data.getIntValue("page_num");
		} catch (Exception e) {
			log.error(" error:" + e.getLocalizedMessage(), e);
		}
		page_num = page_num < 0 ? 0 : page_num;
		int record_now = page_size * page_num;

		// The leader check runs after the paging values are parsed and before any query.
		if (!userTeamAuthority.isLeader(team_id, user_id)) {
			log.error("only leader can get settlement");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
		}

		BasicDBObject data_query = new BasicDBObject();
		try {
			data_query.put("settlement_bill_id", settlement_bill_id);
		} catch (Exception e) {
			log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
		}
		DBCursor db_cursor = null;
		// With a name, the bill's selections are read to find candidate child team ids and member
		// user ids. The final query then also requires is_send "Y", which the query without a name
		// does not.
		if (StringUtils.isNotNull(name)) {
			BasicDBObject bill_query = new BasicDBObject();
			bill_query.put("_id", new ObjectId(settlement_bill_id));
			BasicDBObject show_key = new BasicDBObject();
			show_key.put("_id", "1");
			show_key.put("team_childs.from_team_id", "1");
			show_key.put("team_members.user_id", "1");
			DBObject db_object = null;
			try {
				db_object = mongoTemplate.getCollection("slm_settlement_bill").findOne(bill_query, show_key);
			} catch (Exception e) {
				log.error("query by:" + data_query + " error:" + e.getLocalizedMessage(), e);
				return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			}
			if (db_object == null) {
				log.error("not find data by:" + data_query);
				return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			}
			Object _id = db_object.get("_id");
			Map map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");

			String childs = StringUtils.valueOf(map.get("team_childs"));
			String members = StringUtils.valueOf(map.get("team_members"));
			JSONArray team_childs = null;
			BasicDBList team_id_array = new BasicDBList();
			if (StringUtils.isNotNull(childs)) {
				team_childs = JSONArray.parseArray(childs);
				BasicDBList child_team_id_list = new BasicDBList();
				for (int i = 0; i < team_childs.size(); i++) {
					JSONObject child = team_childs.getJSONObject(i);
					child_team_id_list.add(new ObjectId(child.getString("from_team_id")));
				}
				BasicDBObject data_query_team = new BasicDBObject();
				data_query_team.put("_id", new BasicDBObject("$in", child_team_id_list));
				show_key = new BasicDBObject();
				show_key.put("_id", "1");
				show_key.put("name", "1");
				DBCursor team_db_cursor = null;
				try {
					team_db_cursor = mongoTemplate.getCollection("def_team").find(data_query_team, show_key);
				} catch (Exception e) {
					log.error("query by:" + data_query_team + " error:" + e.getLocalizedMessage(), e);
					return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
				}
				if (team_db_cursor == null) {
					log.error("not find data by:" + data_query_team);
					return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
				}
				Object item_id = null;
				String team_name = null;
				DBObject item_db_object = null;
				// In Java source "\\.*" is the regex \.*, meaning zero or more literal dots. With
				// find(), the pattern therefore acts as a case-insensitive substring match of the
				// quoted name; for example, "ab" matches "Crab Team".
				regexp_name = Pattern.compile("\\.*" + Pattern.quote(name) + "\\.*", Pattern.CASE_INSENSITIVE);
				Matcher matcher_name = null;
				while (team_db_cursor.hasNext()) {
					item_db_object = team_db_cursor.next();
					item_id = item_db_object.get("_id");
					team_name = StringUtils.valueOf(item_db_object.get("name"));
					if (StringUtils.isNull(team_name)) {
						log.error("team name is null");
						continue;
					}
					matcher_name = regexp_name.matcher(team_name);
					if (matcher_name.find()) {
						// Matching child team ids are kept as strings, the same form in which
						// items store settlement_team_id.
						team_id_array.add(item_id.toString());
					} else {
						log.error("team name:" + team_name + " not matcher find name:" + name);
					}
				}
			}

			JSONArray team_members = null;
			BasicDBList user_id_array = new BasicDBList();
			if (StringUtils.isNotNull(members)) {
				BasicDBList member_user_id_list = new BasicDBList();
				team_members = JSONArray.parseArray(members);
				for (int i = 0; i < team_members.size(); i++) {
					JSONObject member = team_members.getJSONObject(i);
					member_user_id_list.add(member.getString("user_id"));
				}
				data_query.clear();
				// Member names are matched in the database with the same quoted, case-insensitive
				// pattern. The search covers active members of this team whose user ids appear on
				// the bill.
				regexp_name = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
				data_query.put("name", regexp_name);
				data_query.put("user_id", new BasicDBObject("$in", member_user_id_list));
				data_query.put("team_id", team_id);
				data_query.put("is_active", "Y");
				show_key.clear();
				show_key.put("user_id", "1");
				try {
					db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query, show_key);
				} catch (Exception e) {
					log.error("get team error:" + e.getLocalizedMessage(), e);
				}
				if (db_cursor != null) {
					while (db_cursor.hasNext()) {
						db_object = db_cursor.next();
						_id = db_object.get("user_id");
						// The contains check keeps user_id_array free of duplicates.
						if (!user_id_array.contains(_id.toString())) {
							user_id_array.add(_id.toString());
						}
					}
				}
			}
			data_query.clear();
			data_query.put("settlement_bill_id", settlement_bill_id);
			data_query.put("is_send", "Y");
			//名称匹配的团员或子团队，都不匹配时没有结果
			BasicDBList name_query_list = new BasicDBList();
			name_query_list.add(new BasicDBObject("settlement_user_id", new BasicDBObject("$in", user_id_array)));
			name_query_list.add(new BasicDBObject("settlement_team_id", new BasicDBObject("$in", team_id_array)));
			data_query.put("$or", name_query_list);
		}
		if (StringUtils.isNotNull(status)) {
			data_query.put("status", status);
		}
		// team_id is always added to the filter, so only items of the leader's own team are
		// listed, whatever bill id is passed.
		data_query.put("team_id", team_id);

		try {
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now)
					.limit(page_size);
		} catch (Exception e) {
			log.error("get data by:" + data_query + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		if (db_cursor == null) {
			log.error("not find data by:" + data_query);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}
		Object _id = null;
		Map map = null;
		DBObject db_object = null;
		JSONArray data_array = new JSONArray();
		String type = null;
		String temp_team_id = null;
		String temp_user_id = null;
		JSONObject temp_user_info = null;
		JSONObject temp_team_info = null;
		JSONObject temp_settlement_info = null;
		double amount = 0, adjust_amount = 0, parent_income_amount = 0;
		while (db_cursor.hasNext()) {
			db_object = db_cursor.next();
			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));

			// Team items get the settled team's document and personal items get the settled user's
			// profile. A failed lookup leaves the row without that field, but the row is still
			// listed.
			type = StringUtils.valueOf(map.get("type"));
			try {
				if ("team".equals(type)) {
					temp_team_id = temp_settlement_info.getString("settlement_team_id");
					temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
					temp_settlement_info.put("team_info", temp_team_info);
				} else if ("personal".equals(type)) {
					temp_user_id = temp_settlement_info.getString("settlement_user_id");
					temp_user_info = userRedisUtils.getUser(temp_user_id, false);
					temp_settlement_info.put("user_info", temp_user_info);
				}
			} catch (Exception e) {
				log.error("get team or user error:" + e.getLocalizedMessage(), e);
			}

			// income_amount mirrors parent_income_amount and payment_amount mirrors amount.
			// real_payment_amount is 0 when the requested status is "1"; otherwise it is amount
			// plus adjust_amount, so 12.5 and -2 give 10.5.
			parent_income_amount=NumberUtil.round(temp_settlement_info.getDoubleValue("parent_income_amount"));
			temp_settlement_info.put("income_amount",parent_income_amount);

			amount = NumberUtil.round(temp_settlement_info.getDoubleValue("amount"));
			temp_settlement_info.put("payment_amount", amount);
			if ("1".equals(status)) {
				temp_settlement_info.put("real_payment_amount", 0);
			} else {
				adjust_amount = NumberUtil.round(temp_settlement_info.getDoubleValue("adjust_amount"));
				temp_settlement_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
			}
			data_array.add(temp_settlement_info);
		}

		// count ignores skip and limit, and pages rounds up the same way as in
		// teamSettlementBillList.
		int count = db_cursor.count();
		int pages = count / page_size;
		if (count % page_size > 0) {
			pages++;
		}
		JSONObject result_data = new JSONObject();
		result_data.put("page_num", page_num);
		result_data.put("page_size", page_size);
		result_data.put("pages", pages);
		result_data.put("count", count);
		result_data.put("message", data_array);
		return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
    }

    /**
     * Returns one item, with its creator and team, to the leader of the team stored on the item.
     * Display amounts are derived as in the item list.
     */
    @Override
	public DataResponse teamSettlementBillItemInfo(DataRequest request) {
		DataResponse response = new DataResponse();
		JSONObject data = request.getData();
		if (data == null || data.isEmpty()) {
			log.error("param mast not be null");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
		}
		String user_id = data.getString("user_id");
		if (StringUtils.isNull(user_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
		}
		String settlement_bill_item_id = data.getString("settlement_bill_item_id");
		if (StringUtils.isNull(settlement_bill_item_id)) {
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
		}
		BasicDBObject data_query = new BasicDBObject();
		DBObject db_object = null;
		try {
			data_query.put("_id", new ObjectId(settlement_bill_item_id));
		} catch (Exception e) {
			log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
		}
		try {
			db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query);
		} catch (Exception e) {
			log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
		}
		if (db_object == null) {
			log.error("not find settlement by:" + data_query);
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
		}
		// Authorization uses the item's own team_id, so the request needs no team id.
		if (!userTeamAuthority.isLeader(StringUtils.valueOf(db_object.get("team_id")), user_id)) {
			log.error("only leader can get settlement");
			return response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
		}
		Object _id = db_object.get("_id");
		Map map = db_object.toMap();
		map.put("id", _id.toString());
		map.remove("_id");
		JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
		String temp_user_id = settlement_info.getString("creator_id");
		if (StringUtils.isNotNull(temp_user_id)) {
			try {
				settlement_info.put("user_info", userRedisUtils.getUser(temp_user_id, false));
			} catch (Exception e) {
				log.error("get user error:" + e.getLocalizedMessage(), e);
			}
		}

		String temp_team_id = settlement_info.getString("team_id");
			if (StringUtils.isNotNull(temp_team_id)) {
				try {
					settlement_info.put("team_info", userTeamAuthority.getTeam(temp_team_id, null));
				} catch (Exception e) {
					log.error("get team error:" + e.getLocalizedMessage(), e);
				}
			}
		JSONObject order_info=null;
		String status=settlement_info.getString("status");
		// Each order entry gets income_amount, payment_amount and real_payment_amount by the same
		// rule as the item, using the item's stored status, and its c_p_array is removed from the
		// entry.
		JSONArray order_list = settlement_info.getJSONArray("team_member_commissioms_orders");
		if(order_list != null && !order_list.isEmpty()){
			double amount=0,adjust_amount=0,parent_income_amount=0;
			int order_count = order_list.size();
			JSONArray valid_order_array = new JSONArray();
			for (int i=0;i<order_count;i++) {
				order_info = order_list.getJSONObject(i);
				if(order_info==null||order_info.isEmpty()){
					log.error("order info is null");
					continue;
				}
				parent_income_amount=NumberUtil.round(order_info.getDoubleValue("parent_income_amount"));
				order_info.put("income_amount",parent_income_amount);
				amount = NumberUtil.round(order_info.getDoubleValue("amount"));
				order_info.put("payment_amount", amount);
				if ("1".equals(status)) {
					order_info.put("real_payment_amount", 0);
				} else {
					adjust_amount = NumberUtil.round(order_info.getDoubleValue("adjust_amount"));
					order_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
				}
				order_info.remove("c_p_array");
				valid_order_array.add(order_info);
			}
		}
		// The item-level figures also use the item's stored status rather than a request value.
		// Status "1" gives real_payment_amount 0; any other status gives amount plus
		// adjust_amount.
		double parent_income_amount = NumberUtil.round(settlement_info.getDoubleValue("parent_income_amount"));
		settlement_info.put("income_amount",parent_income_amount);
		double amount = NumberUtil.round(settlement_info.getDoubleValue("amount"));
		settlement_info.put("payment_amount", amount);
		if ("1".equals(status)) {
			settlement_info.put("real_payment_amount", 0);
		} else {
			double adjust_amount = NumberUtil.round(settlement_info.getDoubleValue("adjust_amount"));
			settlement_info.put("real_payment_amount", NumberUtil.round(amount + adjust_amount));
		}
		return response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);
    }

    /**
     * Lists the products of one order inside an item for the team leader. It reads each product's
     * commission record and computes its receive, payment and income figures.
     */
    @Override
    public DataResponse teamSettlementBillItemProductList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
        }

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        String order_settlement_id = data.getString("order_settlement_id");
        if (StringUtils.isNull(order_settlement_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        BasicDBObject show_key = new BasicDBObject("team_member_commissioms_orders", "1");
        show_key.put("status", "1");
        show_key.put("team_id", "1");
        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        DBObject db_object = null;
        try {

            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query, show_key);
        } catch (Exception e) {
            log.error("get settlement item by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        if (db_object == null) {
            log.error("not find settlement item by:" + data_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        if (!userTeamAuthority.isLeader(StringUtils.valueOf(db_object.get("team_id")), user_id)) {
            log.error("only leader can get settlement");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
        }
        JSONObject settlement_item = null;
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.remove("_id");
        map.put("id", _id.toString());
        settlement_item = JSONObject.parseObject(JSON.toJSONString(map));
        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("data is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONArray settlement_order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        if (settlement_order_array == null || settlement_order_array.isEmpty()) {
            log.error("not commission order");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        String vip_id = null;
        JSONObject temp_order = null;
        JSONObject settlement_order_info = null;
        int length = settlement_order_array.size();
        // The order is located by its order_id, and the first matching entry is used.
        for (int i = 0; i < length; i++) {
            temp_order = settlement_order_array.getJSONObject(i);
            if (order_settlement_id.equals(temp_order.getString("order_id"))) {
                settlement_order_info = temp_order;
                vip_id = temp_order.getString("vip_id");
                break;
            }
        }
        if (settlement_order_info == null || settlement_order_info.isEmpty()) {
            log.error("not find order by:" + data);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        // c_p_array holds one entry per commission that settlementsBillItem folded into this
        // order. Its c_id values locate the def_team_member_commission rows, and the array is
        // removed from the returned order.
        JSONArray commission_product_array = settlement_order_info.getJSONArray("c_p_array");
        if (commission_product_array == null || commission_product_array.isEmpty()) {
            log.error("commissiom_ids is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        settlement_order_info.remove("c_p_array");
        String commission_id = null;
        JSONObject temp_commission_product_info = null;
        JSONArray param_id = new JSONArray();
        length = commission_product_array.size();
        for (int i = 0; i < length; i++) {
            temp_commission_product_info = commission_product_array.getJSONObject(i);
            if(temp_commission_product_info ==null || temp_commission_product_info.isEmpty())
            {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            // Entries without a c_id are logged, and ids that are not ObjectIds are dropped. The
            // call fails only if no id is left.
            commission_id = temp_commission_product_info.getString("c_id");
            if (StringUtils.isNull(commission_id)) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
            } else {
                try {
                param_id.add(new ObjectId(commission_id));
                }catch (Exception e)
                {
                    log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                }
            }
        }
        if (param_id.isEmpty()) {
            log.error("not commission id");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        JSONArray order_product = new JSONArray();
        BasicDBObject order_product_query = new BasicDBObject();
        order_product_query.put("_id", new BasicDBObject("$in", param_id));
        show_key.clear();
        show_key.put("product_info", "1");
        show_key.put("amount", "1");
        show_key.put("parent_amount", "1");
        show_key.put("parent_recive_amount", "1");
        show_key.put("team_member_commission_id", "1");
        show_key.put("is_recive_parent_amount", "1");
        show_key.put("child_amount", "1");
        show_key.put("status", "1");
        show_key.put("sales_amount", "1");
        show_key.put("adjust_amount", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(order_product_query, show_key);
        } catch (Exception e) {
            log.error("get commission by:" + order_product_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        if (db_cursor == null) {
            log.error("not find data by:" + order_product_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
        }
        String status = null;
        double parent_amount = 0;
        double parent_recive_amount = 0;
        double sales_amount = 0;
        double amount = 0;
        double adjust_amount = 0;
        String team_member_commission_id = null;
        String is_recive_parent_amount_str = null;
        JSONObject temp_product = null;
        double real_payment_amount=0;
        double parent_income_amount = 0;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            temp_product= JSONObject.parseObject(JSON.toJSONString(db_object.get("product_info")));
            if(temp_product ==null || temp_product.isEmpty())
            {
                log.error("data is null");
                continue;
            }
            team_member_commission_id = StringUtils.valueOf(db_object.get("team_member_commission_id"));
            is_recive_parent_amount_str = StringUtils.valueOf(db_object.get("is_recive_parent_amount"), "N");
            status = StringUtils.valueOf(db_object.get("status"));
            amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("amount"), "0")));
            parent_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_amount"), "0")));
            parent_recive_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_recive_amount"), "0")));
            // A record derived from a parent commission (team_member_commission_id set) earns the
            // parent's figure minus its amount: parent_recive_amount once is_recive_parent_amount
            // is "Y", otherwise parent_amount. A top-level record earns sales_amount minus amount.
            // For example, parent_amount 30, amount 20 and flag "N" give 10.
            if(StringUtils.isNotNull(team_member_commission_id))
            {
                if ("Y".equalsIgnoreCase(is_recive_parent_amount_str)) {
                    parent_income_amount = NumberUtil.round(parent_recive_amount - amount);
                } else {
                    parent_income_amount = NumberUtil.round(parent_amount - amount);
                }
            }else
            {
                sales_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("sales_amount"), "0")));
                parent_income_amount = NumberUtil.round(sales_amount - amount);
            }
            // Only status "3" has a real payment: amount plus adjust_amount, with the adjustment
            // taken off the income. For example, amount 20, adjust 2 and income 10 become 22 and
            // 8.
            if ("3".equals(status)) {
                real_payment_amount = amount;
                adjust_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("adjust_amount"), "0")));
                real_payment_amount = NumberUtil.round(real_payment_amount + adjust_amount);
                //计算直接收益金额，扣除调整金额
                parent_income_amount = NumberUtil.round(parent_income_amount - adjust_amount);
            }else
            {
                real_payment_amount=0;

            }
            temp_product.put("recive_amount",parent_amount);
            temp_product.put("real_recive_amount",parent_recive_amount);
            temp_product.put("payment_amount",amount);
            temp_product.put("real_payment_amount",real_payment_amount);
            temp_product.put("income_amount",parent_income_amount);
            order_product.add(temp_product);
        }
        // The buyer is looked up in def_vip when the order carries a vip_id. vip_name is
        // remark_name when set, otherwise nick_name.
        if (StringUtils.isNotNull(vip_id)) {
            BasicDBObject vip_query =new BasicDBObject();
            try {
                vip_query.put("_id", new ObjectId(vip_id));
            } catch (Exception e) {
                log.error("vip id not objectid error:" + e.getLocalizedMessage(), e);
            }
            show_key.clear();
            show_key.put("remark_name", "1");
            show_key.put("nick_name", "1");
            show_key.put("is_friends", "1");
            show_key.put("vip_id", "1");
            // the last commission record must not be taken for the vip
            db_object = null;
            if (!vip_query.isEmpty()) {
                try {
                    db_object = mongoTemplate.getCollection("def_vip").findOne(vip_query, show_key);
                } catch (Exception e) {
                    log.error("get vip by:" + vip_query + " error:" + e.getLocalizedMessage(), e);
                }
            }
            if (db_object!= null) {
                    _id = db_object.get("_id");
                    map = db_object.toMap();
                    map.remove("_id");
                    map.put("id", _id.toString());
                    JSONObject vip_info = JSONObject.parseObject(JSON.toJSONString(map));
                    String remark_name = vip_info.getString("remark_name");
                    if (StringUtils.isNotNull(remark_name)) {
                        vip_info.put("vip_name", remark_name);
                    } else {
                        String nick_name = vip_info.getString("nick_name");
                        vip_info.put("vip_name", nick_name);
                    }
                    settlement_order_info.put("vip_info", vip_info);

            }

        }
        settlement_order_info.put("order_product", order_product);
        // The order-level real_payment_amount uses the item status: "2" gives amount plus
        // adjust_amount, and any other status gives 0. The product-level figures above used each
        // record's own status "3" instead.
        status = settlement_item.getString("status");
        parent_income_amount =NumberUtil.round(settlement_order_info.getDoubleValue("parent_income_amount"));
        settlement_order_info.put("income_amount",parent_income_amount);
        amount = NumberUtil.round(settlement_order_info.getDoubleValue("amount"));
        settlement_order_info.put("payment_amount",amount);
        if("2".equals(status))
        {
           adjust_amount = NumberUtil.round(settlement_order_info.getDoubleValue("adjust_amount"));
           settlement_order_info.put("real_payment_amount",NumberUtil.round(amount+adjust_amount));
        }else
        {
            settlement_order_info.put("real_payment_amount",0);
        }
        JSONObject result_data = new JSONObject();
        result_data.put("message", settlement_order_info);
        return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
    }

    /**
     * Returns one item by id, enriched with its creator's profile and its team document. A lookup
     * that fails is logged and its field is left out.
     */
    @Override
    public DataResponse settlementItemInfo(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        if (data == null || data.isEmpty()) {
            log.error("param mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
        }
        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
        }
        BasicDBObject data_query = new BasicDBObject();
        DBObject db_object;
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
        }
        db_object = null;
        try {

            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query);
        } catch (Exception e) {
            log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
        }
        if (db_object == null) {
            log.error("not find settlement by:" + data_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");

        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
        String temp_user_id = settlement_info.getString("creator_id");
        if (StringUtils.isNotNull(temp_user_id)) {
            try {

                settlement_info.put("user_info", userRedisUtils.getUser(temp_user_id, false));
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
            }
        }
        String temp_team_id = settlement_info.getString("team_id");
        if (StringUtils.isNotNull(temp_team_id)) {
            try {

                settlement_info.put("team_info", userTeamAuthority.getTeam(temp_team_id, null));
            } catch (Exception e) {
                log.error("get team error:" + e.getLocalizedMessage(), e);
            }
        }
        return response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);
    }

    /**
     * Works like teamSettlementBillItemProductList, but finds the order by the entry's generated
     * id instead of order_id. It also returns the record's income_amount and the derived
     * parent_income_amount as separate fields.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DataResponse settlementOrderProduct(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();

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

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }
        String order_settlement_id = data.getString("order_settlement_id");
        if (StringUtils.isNull(order_settlement_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }
        //结算单明细数据
        JSONObject settlement_item = null;

        BasicDBObject show_key = new BasicDBObject("team_member_commissioms_orders", "1");
        show_key.put("team_id", "1");

        DBObject db_object;

        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }

        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query, show_key);
        } catch (Exception e) {
            log.error("get settlement item by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_object == null) {
            log.error("not find settlement item by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (!userTeamAuthority.isLeader(StringUtils.valueOf(db_object.get("team_id")), user_id)) {
            log.error("only leader can get settlement");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查看结算单");
            return response;
        }
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.remove("_id");
        map.put("id", _id.toString());

        settlement_item = JSONObject.parseObject(JSON.toJSONString(map));

        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("data is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        JSONArray settlement_order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        if (settlement_order_array == null || settlement_order_array.isEmpty()) {
            log.error("not commission order");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //会员ID
        String vip_id = null;
        //单个结算单信息对象
        JSONObject temp_order = null;
        //结算单信息对象
        JSONObject settlement_order_info = null;

        int length = settlement_order_array.size();
        for (int i = 0; i < length; i++) {
            temp_order = settlement_order_array.getJSONObject(i);
            // order_settlement_id is compared with the entry's "id", the ObjectId string that
            // settlementsBillItem assigns to each order entry.
            if (order_settlement_id.equals(temp_order.getString("id"))) {
                settlement_order_info = temp_order;
                vip_id = temp_order.getString("vip_id");
                break;
            }
        }
        if (settlement_order_info == null) {
            log.error("not find settlement order by:" + order_settlement_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        //商品数据数组
        JSONArray commission_product_array = settlement_order_info.getJSONArray("c_p_array");
        if (commission_product_array == null || commission_product_array.isEmpty()) {
            log.error("commissiom_ids is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        //单条佣金ID
        String commission_id = null;
        //单条佣金信息对象
        JSONObject temp_commission_product_info = null;
        //查询佣金ID数组
        JSONArray param_id = new JSONArray();
        length = commission_product_array.size();
        for (int i = 0; i < length; i++) {
            temp_commission_product_info = commission_product_array.getJSONObject(i);
            if (temp_commission_product_info == null || temp_commission_product_info.isEmpty()) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            commission_id = temp_commission_product_info.getString("c_id");
            if (StringUtils.isNull(commission_id)) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            try {
                param_id.add(new ObjectId(commission_id));
            } catch (Exception e) {
                log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            }
        }
        if (param_id.isEmpty()) {
            log.error("not commission id");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //单个佣金商品数据数组
        JSONArray order_product = new JSONArray();

        BasicDBObject order_product_query = new BasicDBObject();
        order_product_query.put("_id", new BasicDBObject("$in", param_id));
        show_key.clear();
        show_key.put("product_info", "1");
        show_key.put("amount", "1");
        show_key.put("parent_amount", "1");
        show_key.put("parent_recive_amount", "1");
        show_key.put("team_member_commission_id", "1");
        show_key.put("is_recive_parent_amount", "1");
        show_key.put("child_amount", "1");
        show_key.put("status", "1");
        show_key.put("sales_amount", "1");
        show_key.put("income_amount", "1");
        show_key.put("adjust_amount", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(order_product_query, show_key);
        } catch (Exception e) {
            log.error("get commission by:" + order_product_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_cursor == null) {
            log.error("not find data by:" + order_product_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        //订单状态
        String status = null;
        //推贡人返佣
        double parent_amount = 0;
        //推贡人收益
        double parent_recive_amount = 0;
        //商品金额
        double sales_amount = 0;
        //实际支出
        double amount = 0;
        //调整金额
        double adjust_amount = 0;
        //收益
        double income_amount = 0;
        //佣金期结ID
        String team_member_commission_id = null;
        //分享人佣金是否是推贡人收益
        String is_recive_parent_amount_str = null;
        //商品数据
        JSONObject temp_product = null;
        //实际支付金额
        double real_payment_amount = 0;
        //推贡人成本
        double parent_income_amount = 0;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            temp_product = JSONObject.parseObject(JSON.toJSONString(db_object.get("product_info")));
            if (temp_product == null || temp_product.isEmpty()) {
                log.error("data is null");
                continue;
            }
            team_member_commission_id = StringUtils.valueOf(db_object.get("team_member_commission_id"));
            is_recive_parent_amount_str = StringUtils.valueOf(db_object.get("is_recive_parent_amount"), "N");
            status = StringUtils.valueOf(db_object.get("status"));
            amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("amount"), "0")));
            income_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("income_amount"), "0")));
            parent_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_amount"), "0")));
            parent_recive_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("parent_recive_amount"), "0")));
            //上级成本=上级金额-实际支出
            if (StringUtils.isNotNull(team_member_commission_id)) {
                if ("Y".equalsIgnoreCase(is_recive_parent_amount_str)) {
                    parent_income_amount = NumberUtil.round(parent_recive_amount - amount);
                } else {
                    parent_income_amount = NumberUtil.round(parent_amount - amount);
                }
            } else {
                sales_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("sales_amount"), "0")));
                parent_income_amount = NumberUtil.round(sales_amount - amount);
            }
            // For status "3", adjust_amount raises income_amount and real_payment_amount and
            // lowers parent_income_amount by the same figure. For example, adjust 2 turns income
            // 5, amount 20 and parent income 80 into 7, 22 and 78.
            if ("3".equals(status)) {
                real_payment_amount = amount;
                //调整金额
                adjust_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("adjust_amount"), "0")));
                income_amount = NumberUtil.round(income_amount + adjust_amount);
                real_payment_amount = NumberUtil.round(real_payment_amount + adjust_amount);
                //成本金额
                parent_income_amount = NumberUtil.round(parent_income_amount - adjust_amount);
            } else {
                real_payment_amount = 0;
            }
            //支出
            temp_product.put("commission_amount", db_object.get("amount"));
            //应支付金额
            temp_product.put("payment_amount", amount);
            //实际付款金额=状态为3时为应支付金额加调整金额，其它时为0
            temp_product.put("real_payment_amount", real_payment_amount);
            //收益金额
            temp_product.put("income_amount", income_amount);
            //下级成本
            temp_product.put("recive_amount", parent_amount);
            //下级应收
            temp_product.put("real_recive_amount", parent_recive_amount);
            //上级成本
            temp_product.put("parent_income_amount", parent_income_amount);
            order_product.add(temp_product);
        }
        /**
         * 添加用户信息
         */
        if (StringUtils.isNotNull(vip_id)) {
            BasicDBObject vip_query = new BasicDBObject();
            try {
                vip_query.put("_id", new ObjectId(vip_id));
            } catch (Exception e) {
                log.error("vip id not objectid error:" + e.getLocalizedMessage(), e);
            }

            show_key.clear();
            show_key.put("remark_name", "1");
            show_key.put("nick_name", "1");
            show_key.put("is_friends", "1");
            show_key.put("vip_id", "1");
            // the last commission record must not be taken for the vip
            db_object = null;
            if (!vip_query.isEmpty()) {
                try {
                    db_object = mongoTemplate.getCollection("def_vip").findOne(vip_query, show_key);
                } catch (Exception e) {
                    log.error("get vip by:" + vip_query + " error:" + e.getLocalizedMessage(), e);
                }
            }
            if (db_object != null) {
                //转换ObjectId对象为String对象
                _id = db_object.get("_id");
                map = db_object.toMap();
                map.remove("_id");
                map.put("id", _id.toString());
                JSONObject vip_info = JSONObject.parseObject(JSON.toJSONString(map));
                String remark_name = vip_info.getString("remark_name");
                if (StringUtils.isNotNull(remark_name)) {
                    vip_info.put("vip_name", remark_name);
                } else {
                    String nick_name = vip_info.getString("nick_name");
                    vip_info.put("vip_name", nick_name);
                }
                settlement_order_info.put("vip_info", vip_info);
            }

        }
        settlement_order_info.put("order_product", order_product);
        JSONObject result_data = new JSONObject();
        result_data.put("message", settlement_order_info);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * Pages the sent items settled to the caller. An optional name narrows them to teams whose
     * name, or whose leader's name, contains it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public DataResponse personalSettlementBillItemList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();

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

        String status = data.getString("status");
        if (StringUtils.isNull(status)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择结算单状态");
            return response;
        }


        String name = data.getString("name");

        int page_size = 10;
        try {
            page_size = data.getIntValue("page_size");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;

        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        //名称正则表达式
        Pattern regexp_name = null;
        //查询游标
        DBCursor db_cursor = null;
        BasicDBObject data_query = new BasicDBObject();
        JSONArray team_id_array = new JSONArray();
        //ObjectId对象
        Object _id = null;
        DBObject db_object = null;
        List<String> temp_team_id_array = null;
        //如果名称不为空查询名称
        if (StringUtils.isNotNull(name)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            team_id_array = teamAgent.getData(param_user, "/team/queryAllTeamWithNothing").getJSONArray("list");
            if (team_id_array.size() <= 0) {
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            }
            //团队查询条件
            BasicDBObject team_query = new BasicDBObject();
            // The two conditions are joined with $and. The row's team must be one of the caller's
            // teams, and the row must be either a leader row whose name matches or a row whose
            // team_name matches.
            BasicDBObject basic_query = new BasicDBObject("team_id", new BasicDBObject("$in", team_id_array));
            //用户和团队名称查询信息
            BasicDBList user_team_name_list = new BasicDBList();
            regexp_name = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
            BasicDBObject user_name_query = new BasicDBObject("is_leader", "Y");
            user_name_query.put("name", regexp_name);
            user_team_name_list.add(user_name_query);
            user_team_name_list.add(new BasicDBObject("team_name", regexp_name));
            BasicDBObject or_user_team_name_query = new BasicDBObject("$or", user_team_name_list);
            BasicDBList query_list = new BasicDBList();
            query_list.add(basic_query);
            query_list.add(or_user_team_name_query);
            team_query.put("$and", query_list);

            try {
                // distinct returns each team_id once. A query error leaves the list null, which
                // ends with a failure response.
                temp_team_id_array = mongoTemplate.getCollection("def_team_member").distinct("team_id", team_query);
            } catch (Exception e) {
                log.error("get team by:" + team_query + " error:" + e.getLocalizedMessage(), e);
            }
            if (temp_team_id_array == null || temp_team_id_array.size() <= 0) {
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            }
        }
        // is_send "Y" hides items the leader has not sent through sendSettlementItem or paid.
        // settlement_user_id limits the list to the caller's own items.
        data_query.put("is_send", "Y");
        data_query.put("status", status);
        if (temp_team_id_array != null && temp_team_id_array.size() > 0) {
            data_query.put("team_id", new BasicDBObject("$in", temp_team_id_array.toArray(new String[temp_team_id_array.size()])));
        }
        data_query.put("settlement_user_id", user_id);

        try {
            db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now).limit(page_size);
        } catch (Exception e) {
            log.error("get data by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            return response;
        }
        if (db_cursor == null) {
            log.error("not find data by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
            return response;
        }
        //结算单明细对象
        Map map = null;

        JSONArray data_array = new JSONArray();
        //结算单团队ID
        String temp_team_id = null;
        //结算单用户ID
        String temp_user_id = null;
        //用户信息对象
        JSONObject temp_user_info = null;
        //团队信息对象
        JSONObject temp_team_info = null;
        //单个结算单信息
        JSONObject temp_settlement_info = null;
        //结算单项目数量
        int order_count = 0;
        //结算单订单列表
        JSONArray order_list = null;
        //单条结算单信息
        JSONObject order_info = null;
        //实际支出
        double amount = 0;
        //调整金额
        double adjust_amount = 0;
        //有效结算单数组
        JSONArray valid_order_array = null;
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            //转换ObjectId对象为String对象
            _id = db_object.get("_id");
            map = db_object.toMap();
            map.put("id", _id.toString());
            map.remove("_id");
            temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
            /**
             * 添加所属团队信息
             */
            try {
                // The team and user lookups share one try. If the team part throws, for example on
                // remove over a null team, user_info is not added either, but the row is still
                // processed.
                temp_team_id = temp_settlement_info.getString("settlement_team_id");
                /**
                 * 添加团队信息
                 */
                temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
                // The team's member, admin and child-team lists are stripped before the team is
                // attached to the row.
                temp_team_info.remove("material_admins");
                temp_team_info.remove("child_teams");
                temp_team_info.remove("members");
                temp_team_info.remove("admins");
                temp_settlement_info.put("team_info", temp_team_info);

                /**
                 * 添加用户信息
                 */
                temp_user_id = temp_settlement_info.getString("settlement_user_id");
                temp_user_info = userRedisUtils.getUser(temp_user_id, false);
                temp_settlement_info.put("user_info", temp_user_info);

            } catch (Exception e) {
                log.error("get team or user error:" + e.getLocalizedMessage(), e);
            }
            // An item without orders, or whose orders all have a rounded amount of 0, is left out
            // of the page, while count below still includes it.
            order_list = temp_settlement_info.getJSONArray("team_member_commissioms_orders");
            if (order_list == null || order_list.isEmpty()) {
                log.error("order list is null");
                continue;
            }
            order_count = order_list.size();

            //有效结算单数组
            valid_order_array = new JSONArray();
            for (int i = 0; i < order_count; i++) {
                order_info = order_list.getJSONObject(i);
                if (order_info == null || order_info.isEmpty()) {
                    log.error("order info is null");
                    continue;
                }
                amount = NumberUtil.round(order_info.getDoubleValue("amount"));
                if (amount == 0) {
                    log.error("amount is 0");
                    continue;
                }
                valid_order_array.add(order_info);
            }
            if (valid_order_array.size() <= 0) {
                log.error("before filter order data is null");
                continue;
            }
            // recive_amount is the item amount. real_recive_amount is 0 when the requested status
            // is "1", otherwise amount plus adjust_amount.
            amount = NumberUtil.round(temp_settlement_info.getDoubleValue("amount"));
            temp_settlement_info.put("recive_amount", amount);
            if ("1".equals(status)) {
                //状态为1时实际应收金额为0
                temp_settlement_info.put("real_recive_amount", 0);
            } else {
                adjust_amount = NumberUtil.round(temp_settlement_info.getDoubleValue("adjust_amount"));
                //实际应收金额
                temp_settlement_info.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
            }
            data_array.add(temp_settlement_info);
        }
        JSONObject result_data = new JSONObject();
        // count ignores skip and limit, and pages rounds up: 21 items at page_size 10 give 3
        // pages.
        int count = db_cursor.count();
        int pages = count / page_size;
        if (count % page_size > 0) pages += 1;
        result_data.put("page_num", page_num);
        result_data.put("page_size", page_size);
        result_data.put("pages", pages);
        result_data.put("count", count);
        result_data.put("message", data_array);

        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * Returns one of the caller's own items. The query pairs the id with settlement_user_id, so
     * another user's item is not found.
     */
    @Override
    public DataResponse personalSettlementBillItemInfo(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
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

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }

        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
            data_query.put("settlement_user_id", user_id);
        } catch (Exception e) {
            log.error("string to ObjectId error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询的结算单");
            return response;
        }

        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query);
        } catch (Exception e) {
            log.error("get settlement by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }
        if (db_object == null) {
            log.error("not find settlement by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
            return response;
        }

        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        JSONObject settlement_info = JSONObject.parseObject(JSON.toJSONString(map));

        String temp_user_id = settlement_info.getString("creator_id");
        if (StringUtils.isNotNull(temp_user_id)) {
            try {
                settlement_info.put("user_info", userRedisUtils.getUser(temp_user_id, false));
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
            }
        }
        String temp_team_id = settlement_info.getString("team_id");

        if(StringUtils.isNotNull(temp_team_id)){
            try{
                JSONObject temp_team_info = userTeamAuthority.getTeam(temp_team_id, null);
                temp_team_info.remove("material_admins");
                temp_team_info.remove("child_teams");
                temp_team_info.remove("members");
                temp_team_info.remove("admins");
                settlement_info.put("team_info", temp_team_info);
            }catch(Exception e){
                log.error("get team error:" + e.getLocalizedMessage(), e);
            }
        }

        double amount = 0;
        String status = settlement_info.getString("status");

        // Orders whose rounded amount is 0 are dropped. Each kept order gets recive_amount and
        // real_recive_amount by the item's status and loses its c_p_array. The filtered list
        // replaces team_member_commissioms_orders in the returned object.
        JSONArray order_list = settlement_info.getJSONArray("team_member_commissioms_orders");
        if (order_list != null && !order_list.isEmpty()) {
            JSONObject order_info = null;
            int order_count = order_list.size();
            JSONArray valid_order_array = new JSONArray();
            for (int i = 0; i < order_count; i++) {
                order_info = order_list.getJSONObject(i);
                if (order_info == null || order_info.isEmpty()) {
                    log.error("order info is null");
                    continue;
                }

                amount = NumberUtil.round(order_info.getDoubleValue("amount"));
                if (amount == 0) {
                    log.error("order amount is 0");
                    continue;
                }
                order_info.put("recive_amount", amount);
                if ("1".equals(status)) {
                    order_info.put("real_recive_amount", 0);
                } else {
                    double adjust_amount = NumberUtil.round(order_info.getDoubleValue("adjust_amount"));
                    order_info.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
                }
                order_info.remove("c_p_array");
                valid_order_array.add(order_info);
            }
            settlement_info.put("team_member_commissioms_orders", valid_order_array);
        }

        // The item-level figures follow the same status rule: "1" gives real_recive_amount 0, and
        // anything else gives amount plus adjust_amount.
        amount = NumberUtil.round(settlement_info.getDoubleValue("amount"));
        settlement_info.put("recive_amount", amount);
        if ("1".equals(status)) {
            settlement_info.put("real_recive_amount", 0);
        } else {
            double adjust_amount = NumberUtil.round(settlement_info.getDoubleValue("adjust_amount"));
            settlement_info.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
        }

        response.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_info);
        return response;
    }

    /**
     * Lists the products of one order in the caller's own item. For each product it shows
     * recive_amount from the record's amount and payment_amount from its child_amount.
     */
    @Override
    public DataResponse personalSettlementBillItemProductList(DataRequest request) {
        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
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

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }

        String order_settlement_id = data.getString("order_settlement_id");
        if (StringUtils.isNull(order_settlement_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }

        BasicDBObject show_key = new BasicDBObject("team_member_commissioms_orders", "1");
        show_key.put("status", "1");

        BasicDBObject data_query = new BasicDBObject();
        try {
            data_query.put("_id", new ObjectId(settlement_bill_item_id));
            data_query.put("settlement_user_id", user_id);
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要计算的结算单明细");
            return response;
        }
        DBObject db_object = null;

        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(data_query, show_key);
        } catch (Exception e) {
            log.error("get settlement item by:" + data_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_object == null) {
            log.error("not find settlement item by:" + data_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        JSONObject settlement_item = null;
        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.remove("_id");
        map.put("id", _id.toString());
        settlement_item = JSONObject.parseObject(JSON.toJSONString(map));

        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("data is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        JSONArray settlement_order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        if (settlement_order_array == null || settlement_item.isEmpty()) {
            log.error("not commission order");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        JSONObject temp_order = null;
        JSONObject settlement_order_info = null;
        String vip_id = null;
        int length = settlement_order_array.size();
        for (int i = 0; i < length; i++) {
            temp_order = settlement_order_array.getJSONObject(i);
            if (order_settlement_id.equals(temp_order.getString("order_id"))) {
                settlement_order_info = temp_order;
                vip_id = temp_order.getString("vip_id");
                break;
            }
        }
        if (settlement_order_info == null || settlement_order_info.isEmpty()) {
            log.error("order id not find");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        JSONArray commission_product_array = settlement_order_info.getJSONArray("c_p_array");
        if (commission_product_array == null || commission_product_array.isEmpty()) {
            log.error("commissiom_ids is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        settlement_order_info.remove("c_p_array");

        double amount = 0;
        String commission_id = null;
        JSONObject temp_commission_product_info = null;
        JSONArray param_id = new JSONArray();
        length = commission_product_array.size();
        for (int i = 0; i < length; i++) {
            temp_commission_product_info = commission_product_array.getJSONObject(i);
            if (temp_commission_product_info == null || temp_commission_product_info.isEmpty()) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }

            // c_p_array entries with a rounded amount of 0 are skipped before their ids are
            // collected, so zero-commission products are not listed.
            amount = NumberUtil.round(temp_commission_product_info.getDoubleValue("amount"));
            if (amount == 0) {
                log.error("commission amount is 0");
                continue;
            }
            commission_id = temp_commission_product_info.getString("c_id");
            if (StringUtils.isNull(commission_id)) {
                log.error("commission id:" + commission_product_array + " index:" + i + " data is null");
                continue;
            }
            try {
                param_id.add(new ObjectId(commission_id));
            } catch (Exception e) {
                log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            }
        }
        if (param_id.isEmpty()) {
            log.error("not commission id");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }

        JSONArray order_product = new JSONArray();
        BasicDBObject order_product_query = new BasicDBObject();
        order_product_query.put("_id", new BasicDBObject("$in", param_id));
        show_key.clear();
        show_key.put("product_info", "1");
        show_key.put("amount", "1");
        show_key.put("income_amount", "1");
        show_key.put("parent_amount", "1");
        show_key.put("real_payment_amount", "1");
        show_key.put("parent_recive_amount", "1");
        show_key.put("team_member_commission_id", "1");
        show_key.put("is_recive_parent_amount", "1");
        show_key.put("child_amount", "1");
        show_key.put("status", "1");
        show_key.put("sales_amount", "1");
        show_key.put("adjust_amount", "1");

        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_team_member_commission").find(order_product_query, show_key);
        } catch (Exception e) {
            log.error("get commission by:" + order_product_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        if (db_cursor == null) {
            log.error("not find data by:" + order_product_query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询数据失败");
            return response;
        }
        String status = null;
        double adjust_amount = 0;
        double income_amount = 0;
        JSONObject temp_product = null;
        double payment_amount = 0;
        double real_payment_amount = 0;

        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            temp_product = JSONObject.parseObject(JSON.toJSONString(db_object.get("product_info")));
            if (temp_product == null || temp_product.isEmpty()) {
                log.error("data is null");
                continue;
            }

            status = StringUtils.valueOf(db_object.get("status"));
            amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("amount"), "0")));
            income_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("income_amount"), "0")));
            payment_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("child_amount"), "0")));
            real_payment_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("real_payment_amount"), "0")));
            temp_product.put("recive_amount", amount);
            temp_product.put("income_amount", income_amount);
            temp_product.put("payment_amount", payment_amount);
            temp_product.put("real_payment_amount", real_payment_amount);

            // real_recive_amount is amount plus adjust_amount only for a record at status "3",
            // otherwise 0. For example, amount 20 and adjust -1 give 19.
            if ("3".equals(status)) {
                adjust_amount = NumberUtil.round(Double.valueOf(StringUtils.valueOf(db_object.get("adjust_amount"), "0")));
                temp_product.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
            } else {
                temp_product.put("real_recive_amount", 0);
            }
            order_product.add(temp_product);
        }

        if (StringUtils.isNotNull(vip_id)) {
            BasicDBObject vip_query = new BasicDBObject();
            try {
                vip_query.put("_id", new ObjectId(vip_id));
            } catch (Exception e) {
                log.error("vip id not objectid error:" + e.getLocalizedMessage(), e);
            }
            show_key.clear();
            show_key.put("remark_name", "1");
            show_key.put("nick_name", "1");
            show_key.put("is_friends", "1");
            show_key.put("vip_id", "1");
            // the last commission record must not be taken for the vip
            db_object = null;
            if (!vip_query.isEmpty()) {
                try {
                    db_object = mongoTemplate.getCollection("def_vip").findOne(vip_query, show_key);
                } catch (Exception e) {
                    log.error("get vip by:" + vip_query + " error:" + e.getLocalizedMessage(), e);
                }
            }
            if (db_object != null) {
                _id = db_object.get("_id");
                map = db_object.toMap();
                map.remove("_id");
                map.put("id", _id.toString());
                JSONObject vip_info = JSONObject.parseObject(JSON.toJSONString(map));
                String remark_name = vip_info.getString("remark_name");
                if (StringUtils.isNotNull(remark_name)) {
                    vip_info.put("vip_name", remark_name);
                } else {
                    String nick_name = vip_info.getString("nick_name");
                    vip_info.put("vip_name", nick_name);
                }
                settlement_order_info.put("vip_info", vip_info);

            }
        }

        settlement_order_info.put("order_product", order_product);

        status = settlement_item.getString("status");
        amount = NumberUtil.round(settlement_order_info.getDoubleValue("amount"));
        settlement_order_info.put("recive_amount", amount);

        // The order-level real_recive_amount depends on the item status "2", while each product's
        // figure depends on its record's status "3".
        if ("2".equals(status)) {
            adjust_amount = NumberUtil.round(settlement_order_info.getDoubleValue("adjust_amount"));
            settlement_order_info.put("real_recive_amount", NumberUtil.round(amount + adjust_amount));
        } else {
            settlement_order_info.put("real_recive_amount", 0);
        }

        JSONObject result_data = new JSONObject();
        result_data.put("message", settlement_order_info);

        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * Records payment of one item by the team leader. It marks the item "2" with vouchers, remark
     * and adjustment, spreads the adjustment over the item's commissions and sets them to "3", and
     * moves receive and payment figures on linked commissions and items. It then adds the paid
     * total to the bill and sends a notice if the item was not sent before.
     */
    @Override
    public DataResponse updateSettlementStatus(DataRequest request) {
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();//参数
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
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        String settlement_bill_item_id = data.getString("settlement_bill_item_id");
        if (StringUtils.isNull(settlement_bill_item_id)) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要修改的结算单明细");
            return response;
        }

        // At least one voucher is required, and the vouchers are stored on the item as given.
        JSONArray vouchers = data.getJSONArray("vouchers");
        if (vouchers == null || vouchers.isEmpty()) {
            log.error("vouchers can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请上传支付评证");
            return response;
        }

        String remark = data.getString("remark");

        // adjustment_amount defaults to 0 when absent. It may be negative, and it is added to the
        // item's amount in the bill total.
        double adjustment_amount = data.getDoubleValue("adjustment_amount");//调整金额

        JSONObject team_jo = null;
        try {
            team_jo = userTeamAuthority.getTeam(team_id, null);//获取团队信息
        } catch (Exception e) {
            log.error("get team error：" + e.getLocalizedMessage(), e);
        }

        if (team_jo == null) {//如果没有团队信息就报错
            log.error("not find team by id:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要设置团");
            return response;
        }

        boolean is_leader = user_id.equals(team_jo.getString("leader"));//当前用户是否是团队的团长
        if (!is_leader) {//不是当前团队的团长就直接返回
            log.error("only leader or admin can set");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能支付");
            return response;
        }

        // If the Redis call throws, is_disposing stays false and the payment proceeds without the
        // lock. Every return after the lock is taken removes the key; an exception that escapes
        // the method leaves the key to expire after five minutes.
        boolean is_disposing = false;

        try {
            //缓存中没有key时才写入，5分钟后过期；已有key时正在支付
            is_disposing = !redisClient.getValueOps().setValueStringIfAbsent(settlement_bill_item_id, "Y", 5, TimeUnit.MINUTES);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        if (is_disposing) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("正在支付，请勿重复操作");
        }

        BasicDBObject query = new BasicDBObject();
        try {
            query.put("_id", new ObjectId(settlement_bill_item_id));
        } catch (Exception e) {
            log.error("string to object error:" + e.getLocalizedMessage(), e);
        }//查询条件

        BasicDBObject show_key = new BasicDBObject();
        show_key.put("status", "1");
        show_key.put("team_member_commissioms_orders", "1");
        show_key.put("settlement_bill_id", "1");
        show_key.put("amount", "1");
        show_key.put("adjustment_amount", "1");
        show_key.put("product_amount", "1");
        show_key.put("team_id", "1");
        show_key.put("settlement_user_id", "1");
        show_key.put("settlement_team_id", "1");
        show_key.put("type", "1");
        show_key.put("is_send", "1");
        show_key.put("begin_date", "1");
        show_key.put("end_date", "1");

        DBObject db_object = null;

        try {
            db_object = mongoTemplate.getCollection("slm_settlement_bill_item").findOne(query, show_key);
        } catch (Exception e) {
            log.error("get by:" + query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
        }

        if (db_object == null) {
            log.error("not find by" + query);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        JSONObject settlement_item = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
        if (settlement_item == null || settlement_item.isEmpty()) {
            log.error("to jsonobject is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到结算明细");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        if (!team_id.equals(settlement_item.getString("team_id"))) {//结算明细不属于当前团队
            log.error("settlement item:" + settlement_bill_item_id + " not belong to team:" + team_id);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能支付");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        String status = settlement_item.getString("status");//状态 2已支付
        // A payment of an item already at "2" is refused here, after the lock is taken. The lock
        // keeps two concurrent calls from both passing this check.
        if ("2".equals(status)) {
            log.error("settlements already pay");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("不能重复支付");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
            return response;
        }

        BasicDBObject inc_dbobject = null;
        BasicDBObject update_data = null;
        List<DBObject> update_list = new ArrayList<>();
        List<DBObject> settlement_item_update_list = new ArrayList<>();
        JSONObject temp_update_order = null;
        JSONArray update_order_array = new JSONArray();
        JSONArray order_array = settlement_item.getJSONArray("team_member_commissioms_orders");
        //获取之前的明细收益 不加调整金额 用来计算调整金额的分摊比例
        double commission_amount = NumberUtil.round(settlement_item.getDoubleValue("amount"));

        if (order_array != null && !order_array.isEmpty()) {
            int order_size = order_array.size();
            String order_id = null;
            JSONObject temp_order_info = null;
            JSONArray commission_array = null;
            JSONObject commission_info = null;
            int commission_count = 0;
            double sum_commission_amount = 0d;//累加的佣金
            double temp_commission_amount = 0d;
            double temp_adjust_amount = 0d;
            double sum_adjust_amount = 0d;//累加的调整金额
            double sum_order_adjust_amount = 0d;//当前订单累计的调整金额
            double settlement_amount = NumberUtil.round(settlement_item.getDoubleValue("amount"));
            double real_payment_amount = 0d;
            String tmc_id = null;
            BasicDBObject temp_update_query = null;
            BasicDBObject temp_update_data = null;
            BasicDBObject temp_update_item = null;
            // For each commission, this loop produces updates to the commission itself, to the
            // commissions linked to it, and to the items that list it in their c_p_array.
            for (int i = 0; i < order_size; i++) {//订单列表
                temp_order_info = order_array.getJSONObject(i);
                if (temp_order_info == null || temp_order_info.isEmpty()) {
                    log.error("order:" + order_array + " index:" + i + " data is null");
                    continue;
                }

                order_id = temp_order_info.getString("order_id");
                if (StringUtils.isNull(order_id)) {
                    log.error(temp_order_info + " order_id is null");
                    continue;
                }

                commission_array = temp_order_info.getJSONArray("c_p_array");
                if (commission_array == null || commission_array.isEmpty()) {
                    log.error(temp_order_info + " c_p_array data is null");
                    continue;
                }
                sum_order_adjust_amount = 0d;
                commission_count = commission_array.size();
                for (int j = 0; j < commission_count; j++) {//订单中的商品佣金列表
                    commission_info = commission_array.getJSONObject(j);
                    if (commission_info == null || commission_info.isEmpty()) {
                        log.error(commission_array + " index:" + j + " data is null");
                        continue;
                    }
                    temp_commission_amount = NumberUtil.round(commission_info.getDoubleValue("amount"));
                    // The adjustment is split in proportion to each commission's amount. The
                    // commission at which the running sum reaches the item amount takes the
                    // remainder, so the shares add up exactly: item amount 100, adjustment 10 and
                    // commissions 30, 30, 40 get 3, 3 and 10 − 6 = 4. Zero-amount commissions get
                    // no share.
                    if (adjustment_amount != 0 && temp_commission_amount != 0) {
                        //如果是被分摊的最后一条要用这笔金额 - 已经被分摊的金额
                        sum_commission_amount = NumberUtil.round(sum_commission_amount + temp_commission_amount);
                        //减去调整金额是之前调整金额的"总金额"进行分摊
                        if (settlement_amount == sum_commission_amount) {
                            temp_adjust_amount = NumberUtil.round(adjustment_amount - sum_adjust_amount);
                        } else {
                            temp_adjust_amount = NumberUtil.round((temp_commission_amount * adjustment_amount) / commission_amount);//分摊调整金额
                        }
                    } else {
                        temp_adjust_amount = 0d;
                    }
                    sum_adjust_amount = NumberUtil.round(sum_adjust_amount + temp_adjust_amount);//累计已分摊的调整金额
                    sum_order_adjust_amount = NumberUtil.round(sum_order_adjust_amount + temp_adjust_amount);
                    // real_payment_amount is the commission plus its share; for example, 30 + 3 =
                    // 33.
                    real_payment_amount = NumberUtil.round(temp_commission_amount + temp_adjust_amount);
                    //调整收益
                    temp_update_order = new JSONObject();
                    temp_update_order.put("order_id", order_id);
                    temp_update_order.put("product_id", commission_info.getString("p_id"));
                    update_order_array.add(temp_update_order);
                    // Each update is a statement in the shape used by MongoDB's update command (q,
                    // u, upsert, multi), and batchUpdate sends them in chunks.
                    temp_update_query = new BasicDBObject();
                    temp_update_query.put("_id", new ObjectId(commission_info.getString("c_id")));
                    temp_update_item = new BasicDBObject();
                    temp_update_item.put("status", "3");
                    temp_update_item.put("adjust_amount", temp_adjust_amount);
                    update_data = new BasicDBObject("$set", temp_update_item);
                    temp_update_data = new BasicDBObject();
                    temp_update_data.put("q", temp_update_query);
                    temp_update_data.put("u", update_data);
                    temp_update_data.put("upsert", true);
                    temp_update_data.put("multi", false);
                    update_list.add(temp_update_data);
                    // For a team item, the commission records whose team_member_commission_id
                    // equals this c_id are marked as having received real_payment_amount from this
                    // level.
                    if ("team".equals(settlement_item.getString("type"))) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commission_id", commission_info.getString("c_id"));
                        temp_update_item = new BasicDBObject();
                        temp_update_item.put("is_recive_parent_amount", "Y");
                        temp_update_item.put("parent_recive_amount", real_payment_amount);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", new BasicDBObject("$set", temp_update_item));
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        update_list.add(temp_update_data);
                    }

                    // tmc_id links this commission to the record it was derived from. That record
                    // gets real_payment_amount set, and its income_amount is reduced by this
                    // share.
                    tmc_id = commission_info.getString("tmc_id");
                    if (StringUtils.isNotNull(tmc_id) && real_payment_amount != 0) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("_id", new ObjectId(tmc_id));
                        temp_update_item = new BasicDBObject();
                        update_data = new BasicDBObject();
                        temp_update_item.put("real_payment_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject = new BasicDBObject("income_amount", -temp_adjust_amount);
                            update_data.put("$inc", inc_dbobject);
                        }
                        update_data.put("$set", temp_update_item);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", update_data);
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        update_list.add(temp_update_data);
                    }

                    // For a team item, items that list this commission as a tmc_id in their
                    // c_p_array get real_recive_amount raised. The raise applies at item level
                    // and, through the positional $ operator, on the first matching order entry.
                    if ("team".equals(settlement_item.getString("type")) && real_payment_amount != 0) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commissioms_orders.c_p_array.tmc_id", commission_info.getString("c_id"));
                        inc_dbobject = new BasicDBObject();
                        inc_dbobject.put("real_recive_amount", real_payment_amount);
                        inc_dbobject.put("team_member_commissioms_orders.$.real_recive_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject.put("parent_income_amount", temp_adjust_amount);
                            inc_dbobject.put("team_member_commissioms_orders.$.parent_income_amount", temp_adjust_amount);
                        }
                        update_data = new BasicDBObject("$inc", inc_dbobject);
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", update_data);
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        settlement_item_update_list.add(temp_update_data);
                    }

                    // Items that list tmc_id as a c_id get real_payment_amount raised and, when
                    // the share is nonzero, income_amount lowered. Both changes apply at item
                    // level and on the matching order entry.
                    if (StringUtils.isNotNull(tmc_id)) {
                        temp_update_query = new BasicDBObject();
                        temp_update_query.put("team_member_commissioms_orders.c_p_array.c_id", tmc_id);
                        inc_dbobject = new BasicDBObject();
                        inc_dbobject.put("real_payment_amount", real_payment_amount);
                        inc_dbobject.put("team_member_commissioms_orders.$.real_payment_amount", real_payment_amount);
                        if (temp_adjust_amount != 0) {
                            inc_dbobject.put("income_amount", -temp_adjust_amount);
                            inc_dbobject.put("team_member_commissioms_orders.$.income_amount", -temp_adjust_amount);
                        }
                        temp_update_data = new BasicDBObject();
                        temp_update_data.put("q", temp_update_query);
                        temp_update_data.put("u", new BasicDBObject("$inc", inc_dbobject));
                        temp_update_data.put("upsert", true);
                        temp_update_data.put("multi", false);
                        settlement_item_update_list.add(temp_update_data);
                    }
                }
                //累计调整金额
                if (sum_order_adjust_amount != 0) {
                    temp_order_info.put("income_amount", NumberUtil.round(temp_order_info.getDoubleValue("income_amount") + sum_order_adjust_amount));//收益增加调整金额
                    temp_order_info.put("parent_income_amount", NumberUtil.round(temp_order_info.getDoubleValue("parent_income_amount") - sum_order_adjust_amount));//上级收益减少调整金额
                    temp_order_info.put("adjust_amount", sum_order_adjust_amount);//收益调整金额
                }
            }
        }

        BasicDBObject update_query = new BasicDBObject();
        update_query.put("_id", new ObjectId(settlement_bill_item_id));

        // The item itself becomes status "2" with vouchers, adjust_amount and is_send "Y". A
        // nonzero adjustment also moves that amount from parent_income_amount to income_amount.
        BasicDBObject update_item = new BasicDBObject();
        update_data = new BasicDBObject("$set", update_item);
        update_item.put("status", "2");
        update_item.put("vouchers", vouchers);
        update_item.put("adjust_amount", adjustment_amount);
        if (adjustment_amount != 0) {
            inc_dbobject = new BasicDBObject("parent_income_amount", -adjustment_amount);
            inc_dbobject.put("income_amount", adjustment_amount);
            update_data.put("$inc", inc_dbobject);
        }

        if (StringUtils.isNotNull(remark)) {
            update_item.put("remark", remark);
        }

        // Setting is_send here makes a paid item visible in the member queries, even if it was
        // never sent through sendSettlementItem.
        update_item.put("is_send", "Y");
        if (order_array != null) {
            update_item.put("team_member_commissioms_orders", BsonArray.parse(order_array.toJSONString()));
        }

        BasicDBObject update_bill_query = new BasicDBObject();
        try {
            update_bill_query.put("_id", new ObjectId(StringUtils.valueOf(db_object.get("settlement_bill_id"))));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }//查询条件

        BasicDBObject update_bill_item = new BasicDBObject();
        inc_dbobject = new BasicDBObject();
        // The bill's amount grows by this item's amount plus the adjustment; for example, 100 + 10
        // = 110.
        inc_dbobject.put("amount", NumberUtil.round(commission_amount + adjustment_amount));
        update_bill_item.put("modifier_id", user_id);
        update_bill_item.put("modified_date", TimeUtils.getTime(System.currentTimeMillis()));
        BasicDBObject update_bill_data = new BasicDBObject();
        update_bill_data.put("$set", update_bill_item);
        update_bill_data.put("$inc", inc_dbobject);

        // The writes run in this order: bill, item, order product statuses, commission batch, item
        // batch. Any failure returns a failure response and releases the lock, while the writes
        // already applied stay in place.
        try {
            mongoTemplate.getCollection("slm_settlement_bill").update(update_bill_query, update_bill_data);
            mongoTemplate.getCollection("slm_settlement_bill_item").update(update_query, update_data);
            //调整收益
            if (update_order_array != null || update_order_array.size() > 0) {
                changeOrderCommissionStatus(update_order_array, "3");
            }
            batchUpdate("def_team_member_commission", update_list);
            batchUpdate("slm_settlement_bill_item", settlement_item_update_list);

        } catch (Exception e) {
            log.error("update query:" + update_query + " update:" + update_data + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("更新失败");
            try {
                redisClient.getValueOps().remove(settlement_bill_item_id);
            } catch (Exception e1) {
                log.error(" error:" + e1.getLocalizedMessage(), e1);
            }
            return response;
        }


        try {
            redisClient.getValueOps().remove(settlement_bill_item_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        response.setStatus(Status.SUCCESS).setCode("0").setMsg("更新成功");
        //发送消息通知
        String is_send = settlement_item.getString("is_send");
        if ("Y".equalsIgnoreCase(is_send)) {//如果已经发送过了就不再发送
            log.debug("already send message");
            return response;
        }

        try {
            JSONObject content = new JSONObject();

            String settlement_team_id = StringUtils.valueOf(db_object.get("settlement_team_id"));
            content.put("team_id", settlement_team_id);
            content.put("settlement_bill_id", db_object.get("settlement_bill_id"));
            content.put("settlement_bill_item_id", settlement_bill_item_id);
            content.put("sales_amount_sum", db_object.get("product_amount"));
            content.put("commission_sum", commission_amount + adjustment_amount);
            content.put("short_message", db_object.get("begin_date") + "至" + db_object.get("end_date") + "收益已结算");

            JSONObject team_info = userTeamAuthority.getTeam(settlement_team_id, null);
            if (team_info != null && !team_info.isEmpty()) {
                content.put("team_name", team_info.getString("name"));
            }

            JSONObject param = new JSONObject();
            param.put("type", "2002");//消息类型
            param.put("user_id", db_object.get("settlement_user_id"));//结算用户ID
            param.put("message_content", content);
            //发送消息
            sendMessage.sendBackground(param);
        } catch (Exception e) {
            log.error("send message error:" + e.getLocalizedMessage(), e);
        }

        return response;
    }

	/**
	 * Pages the caller's sent items, optionally by status, enriched with the item's team and
	 * creator. It also adds one total over all matching items.
	 */
	@Override
	public DataResponse queryAll(DataRequest dataRequest){
		DataResponse dataResponse = new DataResponse();
		
		JSONObject jdata = dataRequest.getData();
		if(jdata==null || jdata.isEmpty()){
			log.error("param mast not be null");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return dataResponse;
		}

		String user_id = jdata.getString("user_id");
		if(StringUtils.isNull(user_id)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return dataResponse;
		}

		String status = jdata.getString("status");

		// Same paging defaults as the other lists: page_size 10 when not positive, page_num 0 when
		// negative.
		int page_size = 10;
		try{
			page_size = jdata.getIntValue("page_size");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_size = page_size <= 0 ? 10: page_size;
		int page_num = 0;
		try{
			page_num = jdata.getIntValue("page_num");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_num = page_num<0 ? 0: page_num;

		int record_now = page_size * page_num;
		
		BasicDBObject show_key = new BasicDBObject();
		show_key.put("begin_date", "1");
		show_key.put("end_date", "1");
		show_key.put("type", "1");
		show_key.put("status", "1");
		show_key.put("settlement_bill_no", "1");
		show_key.put("creator_id", "1");
		show_key.put("created_date", "1");
		show_key.put("team_id", "1");
		show_key.put("amount", "1");
		show_key.put("adjust_amount", "1");
		show_key.put("settlement_user_id", "1");
		show_key.put("settlement_team_id", "1");

		BasicDBObject data_query = new BasicDBObject("is_send","Y");
		data_query.put("settlement_user_id", user_id);
		if(StringUtils.isNotNull(status)){
			data_query.put("status", status);
		}

		DBCursor db_cursor = null;
		try{
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query, show_key).skip(record_now).limit(page_size);
		}catch(Exception e){
			log.error("get settlement by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
			return dataResponse;
		}
		if(db_cursor==null){
			log.error("not find settlement by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("数据获取失败");
			return dataResponse;
		}

		Map map = null;
		JSONArray result_data = new JSONArray();
		JSONObject temp_data = null;
		String temp_team_id = null;
		Object _id = null;
		DBObject db_object = null;
		// A row whose team or creator lookup throws is skipped, so a page can hold fewer rows than
		// page_size.
		while(db_cursor.hasNext()){
			db_object = db_cursor.next();

			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			
			temp_data = JSONObject.parseObject(JSON.toJSONString(map));
			try{
				temp_team_id = temp_data.getString("team_id");
				JSONObject temp_team_info = userTeamAuthority.getTeam(temp_team_id,null);
				temp_data.put("team_info", temp_team_info);
				
				String temp_user_id = temp_data.getString("creator_id");
				JSONObject temp_user_info = userRedisUtils.getUser(temp_user_id,false);
				temp_data.put("user_info", temp_user_info);
			}catch(Exception e){
				log.error("get team or user error:"+e.getLocalizedMessage(),e);
				continue;
			}
			
			result_data.add(temp_data);
		}

		// count ignores skip and limit, so pages reflects every matching item, rounded up.
		int count = db_cursor.count();
		int pages = count/page_size;
		if(count%page_size>0){
			pages++;
		}

		// _id "" puts every matching item into one group. The total is summed amount plus summed
		// adjust_amount over all pages: amounts 100 and 110 with adjustments 0 and 10 give 220.
		// With no matching item there is no group and no amount key.
		BasicDBObject group_item = new BasicDBObject();
		group_item.put("_id", "");
		group_item.put("commission_amount", new BasicDBObject("$sum","$amount"));
		group_item.put("adjustment_amount", new BasicDBObject("$sum","$adjust_amount"));
		BasicDBObject aggregate_group = new BasicDBObject("$group",group_item);
		BasicDBObject aggregate_query = new BasicDBObject("$match",data_query);
		AggregationOutput output = null;
		try{
			output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_query,aggregate_group);
		}catch(Exception e){
			log.error("get sum by:"+aggregate_query+" group:"+aggregate_group+" error:"+e.getLocalizedMessage(),e);
		}

		JSONObject settlement_data = new JSONObject();
		if(output!=null){
			Iterable<DBObject> aggregate_result = output.results();
			double commission_amount = 0d;
			double adjustment_amount = 0d;
			for(DBObject dbo:aggregate_result){
				try{
					// A value that cannot be read as a number leaves the corresponding sum at 0,
					// and the total still uses the other sum.
					commission_amount = Double.valueOf(StringUtils.valueOf(dbo.get("commission_amount")));
					commission_amount = NumberUtil.round(commission_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				try{
					adjustment_amount = Double.valueOf(StringUtils.valueOf(dbo.get("adjustment_amount")));
					adjustment_amount = NumberUtil.round(adjustment_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				settlement_data.put("amount", NumberUtil.round(commission_amount+adjustment_amount));
			}
		}

		settlement_data.put("page_num", page_num);
		settlement_data.put("page_size", page_size);
		settlement_data.put("pages", pages);
		settlement_data.put("count", count);
		settlement_data.put("message", result_data);
		
		dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(settlement_data);
		return dataResponse;
	}

	/**
	 * Searches the caller's sent items by a required name, plus optional creator name, team name,
	 * bill number, type, status and date bounds. It returns a page and a total like queryAll.
	 */
	@Override
	public DataResponse queryMineByName(DataRequest dataRequest){
		DataResponse dataResponse = new DataResponse();
		
		JSONObject jdata = dataRequest.getData();
		if(jdata==null || jdata.isEmpty()){
			log.error("param mast not be null");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
			return dataResponse;
		}

		String user_id = jdata.getString("user_id");
		if(StringUtils.isNull(user_id)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
			return dataResponse;
		}
		
		String name = jdata.getString("name");
		if(StringUtils.isNull(name)){
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("搜索名称不能为空");
			return dataResponse;
		}
		String created_begin_date = jdata.getString("created_begin_date");
		String created_end_date = jdata.getString("created_end_date");
		// The end date is widened to the end of that day by appending " 23:59:59" before the
		// string comparison on created_date.
		if(StringUtils.isNotNull(created_end_date)){
			created_end_date += " 23:59:59";
		}
		String settlement_begin_date = jdata.getString("settlement_begin_date");
		String settlement_end_date = jdata.getString("settlement_end_date");
		String settlement_no = jdata.getString("settlement_no");
		String creator_name = jdata.getString("creator_name");
		String team_name = jdata.getString("team_name");
		String status = jdata.getString("status");
		String settlement_type = jdata.getString("type");
		// type may be empty, "team" or "personal", in any letter case. It is lowercased when added
		// to the item query.
		if(StringUtils.isNotNull(settlement_type) 
				&& !"team".equalsIgnoreCase(settlement_type) && !"personal".equalsIgnoreCase(settlement_type)){
			log.error("type mast be done \"\",team,personal");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询类型错误");
			return dataResponse;
		}
		
		int page_size = 10;
		try{
			page_size = jdata.getIntValue("page_size");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_size = page_size<=0?10:page_size;
		int page_num = 0;
		try{
			page_num = jdata.getIntValue("page_num");
		}catch(Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_num = page_num<0?0:page_num;
		
		int record_now = page_size*page_num;
		
		Pattern regexp_name = null;
		
		DBCursor db_cursor = null;
		BasicDBObject data_query = null;
		BasicDBObject show_key = new BasicDBObject();

		JSONArray create_user_id_array = new JSONArray();//创建者用户搜索
		JSONArray create_team_id_array = new JSONArray();//创建团队搜索
		
		JSONArray users = new JSONArray();//当前用户id
		users.add(user_id);
		
		Object _id = null;
		DBObject db_object = null;
		// creator_name resolves to the user ids of active leaders whose member name contains it.
		// Items are then limited to those creator ids, so an empty list matches nothing.
		if(StringUtils.isNotNull(creator_name)){
			regexp_name = Pattern.compile(Pattern.quote(creator_name),Pattern.CASE_INSENSITIVE);
			data_query = new BasicDBObject();
			data_query.put("is_leader", "Y");
			data_query.put("name", regexp_name);
			data_query.put("is_active", "Y");
			
			show_key.put("user_id", "1");
			
			try{
				db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query, show_key);
			}catch(Exception e){
				log.error("get team member by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				String temp_user_id = null;
				while(db_cursor.hasNext()){
					db_object = db_cursor.next();
					
					temp_user_id = StringUtils.valueOf(db_object.get("user_id"));
					if(StringUtils.isNotNull(temp_user_id) && !create_user_id_array.contains(temp_user_id)){
						create_user_id_array.add(temp_user_id);
					}
				}
			}	
		}
		// team_name resolves to teams whose name contains it and where the caller is leader or
		// admin. Items are then limited to those owning team ids.
		if(StringUtils.isNotNull(team_name)){
			data_query = new BasicDBObject();
			regexp_name = Pattern.compile(Pattern.quote(team_name),Pattern.CASE_INSENSITIVE);
			data_query.put("name", regexp_name);
			
			BasicDBList temp_query_list = new BasicDBList();
			temp_query_list.add(new BasicDBObject("leader", user_id));
			temp_query_list.add(new BasicDBObject("admins", new BasicDBObject("$in",users)));
			
			data_query.put("$or", temp_query_list);
			
			show_key.clear();
			show_key.put("_id", "1");
			try{
				db_cursor = mongoTemplate.getCollection("def_team").find(data_query, show_key);
			}catch(Exception e){
				log.error("get team by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				while(db_cursor.hasNext()){
					db_object = db_cursor.next();
					
					_id = db_object.get("_id");
					create_team_id_array.add(_id.toString());
				}
			}	
		}
		
		// The candidate teams are those listing the caller in members. Only teams the caller leads
		// or administers are kept in team_id_all.
		data_query = new BasicDBObject();
		data_query.put("members", new BasicDBObject("$in",users));
				
		show_key.clear();
		show_key.put("_id", "1");
		show_key.put("leader", "1");
		show_key.put("name", "1");
		show_key.put("admins", "1");

		try{
			db_cursor = mongoTemplate.getCollection("def_team").find(data_query,show_key);
		}catch(Exception e){
			log.error("query by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}
		if(db_cursor==null){
			log.error("not find data by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}

		String temp_team_name = null;
		
		regexp_name = Pattern.compile("\\.*"+Pattern.quote(name)+"\\.*",Pattern.CASE_INSENSITIVE);
		
		Matcher matcher_name = null;
		JSONArray team_id_array = new JSONArray();
		JSONArray team_id_all = new JSONArray();
		String leader = null;
		JSONArray team_admins = null;
		while(db_cursor.hasNext()) {
			db_object = db_cursor.next();
			
			_id = db_object.get("_id");
			
			leader = StringUtils.valueOf(db_object.get("leader"));
			team_admins = JSONArray.parseArray(JSON.toJSONString(db_object.get("admins")));
			if(!user_id.equals(leader) && (team_admins==null || !team_admins.contains(user_id))){
				log.error("only leader or admins can get settlements");
				continue;
			}
			team_id_all.add(_id.toString());
			// For type "personal", team names are not matched, so only the member search below
			// adds team ids.
			if(!StringUtils.isNull(settlement_type) && !"team".equalsIgnoreCase(settlement_type)){
				log.info("not search team");
				continue;
			}

			temp_team_name = StringUtils.valueOf(db_object.get("name"));
			if(StringUtils.isNull(temp_team_name)){
				log.error("team name is null");
				continue;
			}
			matcher_name = regexp_name.matcher(temp_team_name);
			if(matcher_name.find()){
				team_id_array.add(_id.toString());
			}else{
				log.error("team name:"+temp_team_name+" not matcher find name:"+name);
			}
		}
		// Members of the kept teams whose name contains name add their team id. These ids join the
		// team-name matches as settlement_team_id candidates.
		if(StringUtils.isNull(settlement_type) || "personal".equalsIgnoreCase(settlement_type)){//查询用户
			data_query.clear();
			regexp_name = Pattern.compile(Pattern.quote(name),Pattern.CASE_INSENSITIVE);
			data_query.put("name", regexp_name);
			data_query.put("team_id", new BasicDBObject("$in",team_id_all));
			data_query.put("is_active", "Y");
			
			show_key.clear();
			show_key.put("team_id", "1");
			try{
				db_cursor = mongoTemplate.getCollection("def_team_member").find(data_query,show_key);
			}catch(Exception e){
				log.error("get team error:"+e.getLocalizedMessage(),e);
			}
			if(db_cursor!=null){
				while(db_cursor.hasNext()) {
					db_object = db_cursor.next();
						
					_id = db_object.get("team_id");
					if(!team_id_array.contains(_id.toString())){
						team_id_array.add(_id.toString());
					}
				}
			}	
		}
		
		// data_query is reused for the final item query and for the aggregation, so both apply the
		// same filters.
		data_query.clear();
		data_query.put("is_send", "Y");//已发送状态
		data_query.put("settlement_team_id", new BasicDBObject("$in",team_id_array));
		data_query.put("settlement_user_id", user_id);
		if(StringUtils.isNotNull(status)){
			data_query.put("status", status);
		}
		if(StringUtils.isNotNull(creator_name)){
			data_query.put("creator_id", new BasicDBObject("$in",create_user_id_array));
		}
		if(StringUtils.isNotNull(team_name)){
			data_query.put("team_id", new BasicDBObject("$in",create_team_id_array));
		}
		if(StringUtils.isNotNull(settlement_no)){
			regexp_name = Pattern.compile(Pattern.quote(settlement_no),Pattern.CASE_INSENSITIVE);
			data_query.put("settlement_bill_no", regexp_name);
		}
		if(StringUtils.isNotNull(settlement_type)){
			data_query.put("type", settlement_type.toLowerCase());
		}
		// both bounds of the creation date go into one range condition
		BasicDBObject created_range = new BasicDBObject();
		if(StringUtils.isNotNull(created_begin_date)){
			created_range.put("$gte", created_begin_date);
		}
		if(StringUtils.isNotNull(created_end_date)){
			created_range.put("$lte", created_end_date);
		}
		if(!created_range.isEmpty()){
			data_query.put("created_date", created_range);
		}
		// The settlement period bounds compare begin_date and end_date as strings, each
		// independently of the other.
		if(StringUtils.isNotNull(settlement_begin_date)){
			data_query.put("begin_date", new BasicDBObject("$gte",settlement_begin_date));
		}
		if(StringUtils.isNotNull(settlement_end_date)){
			data_query.put("end_date", new BasicDBObject("$lte",settlement_end_date));
		}
		
		BasicDBObject aggregate_group = new BasicDBObject();
		try{
			db_cursor = mongoTemplate.getCollection("slm_settlement_bill_item").find(data_query).skip(record_now).limit(page_size);
		}catch(Exception e){
			log.error("get data by:"+data_query+" error:"+e.getLocalizedMessage(),e);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}
		
		if(db_cursor==null){
			log.error("not find data by:"+data_query);
			dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
			return dataResponse;
		}

		Map map = null;
		JSONArray data_array = new JSONArray();
		String temp_team_id = null;
		String temp_user_id = null;
		JSONObject temp_user_info = null;
		JSONObject temp_team_info = null;
		JSONObject temp_settlement_info = null;
		while(db_cursor.hasNext()) {
			db_object = db_cursor.next();
			
			_id = db_object.get("_id");
			map = db_object.toMap();
			map.put("id", _id.toString());
			map.remove("_id");
			
			temp_settlement_info = JSONObject.parseObject(JSON.toJSONString(map));
			
			try{
				temp_team_id = temp_settlement_info.getString("settlement_team_id");
				temp_team_info = userTeamAuthority.getTeam(temp_team_id,null);
				temp_settlement_info.put("team_info", temp_team_info);
				
				temp_user_id = temp_settlement_info.getString("settlement_user_id");
				temp_user_info = userRedisUtils.getUser(temp_user_id,false);
				temp_settlement_info.put("user_info", temp_user_info);
			}catch(Exception e){
				log.error("get team or user error:"+e.getLocalizedMessage(),e);
			}
			
			data_array.add(temp_settlement_info);
		}
		
		JSONObject result_data = new JSONObject();
		
		int count = db_cursor.count();
		int pages = count/page_size;
		if(count%page_size>0){
			pages++;
		}

		// The same single-group total as in queryAll, here over every item that matches the
		// search.
		AggregationOutput output = null;
		aggregate_group.put("_id", "");
		aggregate_group.put("commission_amount", new BasicDBObject("$sum","$amount"));
		aggregate_group.put("adjustment_amount", new BasicDBObject("$sum","$adjust_amount"));
		BasicDBObject aggregate_query = new BasicDBObject("$match",data_query);
		aggregate_group = new BasicDBObject("$group",aggregate_group);
		try{
			output = mongoTemplate.getCollection("slm_settlement_bill_item").aggregate(aggregate_query,aggregate_group);
		}catch(Exception e){
			log.error("get sum by:"+aggregate_query+" group:"+aggregate_group+" error:"+e.getLocalizedMessage(),e);
		}
		if(output!=null){
			Iterable<DBObject> aggregate_result = output.results();
			double commission_amount = 0d;
			double adjustment_amount = 0d;
			for(DBObject dbo:aggregate_result){
				try{
					commission_amount = Double.valueOf(StringUtils.valueOf(dbo.get("commission_amount")));
					commission_amount = NumberUtil.round(commission_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				try{
					adjustment_amount = Double.valueOf(StringUtils.valueOf(dbo.get("adjustment_amount")));
					adjustment_amount = NumberUtil.round(adjustment_amount);
				}catch(Exception e){
					log.error("commission_amount error:"+e.getLocalizedMessage(),e);
				}
				result_data.put("amount", NumberUtil.round(commission_amount+adjustment_amount));
			}
		}
		
		result_data.put("page_num", page_num);
		result_data.put("page_size", page_size);
		result_data.put("pages", pages);
		result_data.put("count", count);
		result_data.put("message", data_array);
		
		dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
		return dataResponse;
	}

    /**
     * Marks the listed items as sent, for the team leader. This makes them visible to the settled
     * users through the queries that require is_send "Y".
     */
    @Override
    public DataResponse sendSettlementItem(DataRequest request){
        DataResponse response = new DataResponse();

        JSONObject data = request.getData();
        if(data == null || data.isEmpty()){
            log.error("param mast not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("参数错误");
            return response;
        }

        //操作的用户id
        String user_id = data.getString("user_id");
        if(StringUtils.isNull(user_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            return response;
        }

        //团队id
        String team_id = data.getString("team_id");
        if(StringUtils.isNull(team_id)){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要结算的团队");
            return response;
        }

        JSONArray ids = data.getJSONArray("ids");
        if(ids == null || ids.isEmpty()){
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要发送的结算单明细");
            return response;
        }

        if(!userTeamAuthority.isLeader(team_id, user_id)){
            log.error("only leader can send settlement");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能发送结算单");
            return response;
        }

        int count = ids.size();
        String temp_item_id = null;
        JSONArray settlement_bill_item_id_array = new JSONArray();
        // Blank ids and ids that are not ObjectIds are skipped. The call fails only if no id
        // remains.
        for(int i = 0; i < count; i++){
            temp_item_id = ids.getString(i);
            if(StringUtils.isNull(temp_item_id)){
                log.error("settlement id can not be null");
                continue;
            }

            try {
                settlement_bill_item_id_array.add(new ObjectId(temp_item_id));
            }catch (Exception e){
                log.error("string:" + temp_item_id + " to objectid error:" + e.getLocalizedMessage(), e);
            }
        }

        if(settlement_bill_item_id_array.isEmpty()){
            log.error("update id can not be null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要发送的结算单明细");
            return response;
        }

        BasicDBObject update_query = new BasicDBObject();
        update_query.put("_id", new BasicDBObject("$in", settlement_bill_item_id_array));
        // team_id in the filter restricts the update to items of the leader's own team. Ids of
        // other teams are not updated, and the response still reports success.
        update_query.put("team_id", team_id);
        BasicDBObject update_data = new BasicDBObject("$set", new BasicDBObject("is_send", "Y"));

        try {
            mongoTemplate.getCollection("slm_settlement_bill_item").updateMulti(update_query, update_data);
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("发送成功");
        }catch (Exception e){
            log.error("update by:" + update_query + " by update:" + update_data + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
        }

        return response;
    }

    /**
     * Folds one commission record into an item, its order entry and the bill's totals, in memory
     * only; callers insert the item later. It throws CommonException when an argument is missing
     * or the commission's order is not in def_order. Other runtime exceptions come from missing
     * nested data such as product_info. Callers treat any exception as a failed record.
     */
    private void settlementsBillItem(SettlementBill sb, SettlementBillItem sbi, JSONObject commission_info, Map<String, JSONObject> sbi_order_map){
        if(sb == null) {
            log.error("SettlementBill bean can not be null");
            throw new CommonException("结算数据不能为空");
        }
        if(sbi == null){
            log.error("SettlementBillItem bean can not be null");
            throw new CommonException("结算明细不能为空");
        }
        if (commission_info == null || commission_info.isEmpty()) {
            log.error("commission_info can not be null");
            throw new CommonException("提成数据不能为空");
        }
        String order_id = commission_info.getString("order_id");
        if(StringUtils.isNull(order_id)){
            log.error("commission info:" + commission_info + " order id can not be null");
            throw new CommonException("提成单中订单ID为空");
        }
        // The def_order lookup must find the commission's order. A query error is logged and
        // treated like a missing order.
        BasicDBObject db_query = new BasicDBObject("order_id", order_id);
        BasicDBObject show_key = new BasicDBObject("logistics_time", "1");
        show_key.put("order_status", "1");
        DBObject db_object = null;
        try{
            db_object = mongoTemplate.getCollection("def_order").findOne(db_query, show_key);
        }catch (Exception e){
            log.error("get order by:" + db_query + " error:" + e.getLocalizedMessage(), e);
        }
        if(db_object == null){
            log.error("not find order by:" + db_query);
            throw new CommonException("获取不到提成所属订单");
        }

        JSONObject order_product = commission_info.getJSONObject("product_info");
        // The first commission folded into a fresh item gives it an id and copies the owner, team,
        // period, bill id and bill number from the bill. The item starts at status "1".
        if(sbi.get_id() == null){
            String current_datetime = TimeUtils.getTime(System.currentTimeMillis());

            sbi.set_id(new ObjectId());
            sbi.setCreator_id(sb.getCreator_id());
            sbi.setCreated_date(sb.getCreated_date());
            sbi.setModifier_id(sb.getCreator_id());
            sbi.setModified_date(current_datetime);
            sbi.setTeam_id(sb.getTeam_id());
            sbi.setBegin_date(sb.getBegin_date());
            sbi.setEnd_date(sb.getEnd_date());
            sbi.setSettlement_bill_id(sb.get_id().toString());
            sbi.setSettlement_bill_no(sb.getSettlement_bill_no());
            sbi.setStatus("1");
        }
        JSONArray order_array = sbi.getTeam_member_commissioms_orders();
        if(order_array == null){
            order_array = new JSONArray();
            sbi.setTeam_member_commissioms_orders(order_array);
        }
        String key = null;
        JSONObject temp_order_info = null;

        // The order entry key combines the order id and the item type. sbi_order_map lives for the
        // whole orderSettlement call, so later commissions of the same order and type add to the
        // same entry.
        if("team".equals(sbi.getType())){
            key = order_id + "_team";
        }else{
            key = order_id + "_personal";
        }
        if(sbi_order_map.containsKey(key)){
            temp_order_info = sbi_order_map.get(key);
        }else{
            temp_order_info = new JSONObject();
            // The entry gets its own ObjectId string, which settlementOrderProduct later uses to
            // locate it.
            temp_order_info.put("id", new ObjectId().toString());
            temp_order_info.put("settlement_bill_item_id", sbi.get_id().toString());
            temp_order_info.put("vip_id", commission_info.getString("vip_id"));
            temp_order_info.put("order_id", commission_info.getString("order_id"));
            temp_order_info.put("order_no", commission_info.getString("order_no"));
            temp_order_info.put("order_datetime", commission_info.getString("order_datetime"));
            temp_order_info.put("order_amount", NumberUtil.round(commission_info.getDoubleValue("order_amount")));
            sbi_order_map.put(key, temp_order_info);
            order_array.add(temp_order_info);
        }
        double commission_amount = NumberUtil.round(commission_info.getDoubleValue("amount"));
        String team_member_commission_id = commission_info.getString("team_member_commission_id");
        double income_amount = 0D;
        // income_amount counts only when the commission amount is nonzero.
        if (commission_amount != 0D) {
            income_amount = NumberUtil.round(commission_info.getDoubleValue("income_amount"));
        }
        double product_amount = NumberUtil.round(order_product.getDoubleValue("product_amount"));
        double product_num = order_product.getIntValue("product_num");

        double recive_amount = NumberUtil.round(commission_info.getDoubleValue("parent_amount"));
        double real_recive_amount = NumberUtil.round(commission_info.getDoubleValue("parent_recive_amount"));

        double payment_amount = NumberUtil.round(commission_info.getDoubleValue("child_amount"));
        double real_payment_amount = NumberUtil.round(commission_info.getDoubleValue("real_payment_amount"));

        double parent_income_amount = 0D;
        String is_recive_parent_amount_str = commission_info.getString("is_recive_parent_amount");
        // parent_income_amount is derived three ways. A record without team_member_commission_id
        // gives product_amount minus amount, 100 − 20 = 80. Otherwise it is parent_recive_amount
        // minus amount when is_recive_parent_amount is "Y" (50 − 20 = 30), else parent_amount
        // minus amount (45 − 20 = 25).
        if(StringUtils.isNull(team_member_commission_id)){
            //不是由上级分配的
            parent_income_amount = NumberUtil.round(product_amount - commission_amount);
        }
        else if("Y".equalsIgnoreCase(is_recive_parent_amount_str)){
            parent_income_amount = NumberUtil.round(real_recive_amount - commission_amount);
        }else{
            parent_income_amount = NumberUtil.round(recive_amount - commission_amount);
        }

        JSONArray c_p_array = temp_order_info.getJSONArray("c_p_array");
        if(c_p_array == null){
            c_p_array = new JSONArray();
            temp_order_info.put("c_p_array", c_p_array);
        }
        String product_id = order_product.getString("product_id");
        // Each commission adds one c_p_array entry. c_id takes the record's id, p_id the product
        // id, amount the commission, p_amount the parent amount, c_amount the child amount and
        // tmc_id the linked record. updateSettlementStatus and the product lists read these keys.
        JSONObject temp_c_p_o = new JSONObject();
        temp_c_p_o.put("c_id", commission_info.getString("id"));
        temp_c_p_o.put("p_id", product_id);
        temp_c_p_o.put("amount", commission_amount);
        temp_c_p_o.put("p_amount", recive_amount);
        temp_c_p_o.put("c_amount", payment_amount);
        temp_c_p_o.put("tmc_id", team_member_commission_id);
        c_p_array.add(temp_c_p_o);

        // The order entry accumulates product_count and the receive, commission, product, payment
        // and income totals across its commissions, rounding each sum.
        int temp_product_num = temp_order_info.getIntValue("product_count");
        temp_product_num = (int) (temp_product_num + product_num);
        double temp_recive_amount = NumberUtil.round(temp_order_info.getDoubleValue("recive_amount"));
        temp_recive_amount = NumberUtil.round(recive_amount + temp_recive_amount);

        double temp_real_recive_amount = NumberUtil.round(temp_order_info.getDoubleValue("real_recive_amount"));
        temp_real_recive_amount = NumberUtil.round(temp_real_recive_amount + real_recive_amount);

        double temp_commission_amount = NumberUtil.round(temp_order_info.getDoubleValue("amount"));
        temp_commission_amount = NumberUtil.round(temp_commission_amount + commission_amount);

        double temp_product_amount = NumberUtil.round(temp_order_info.getDoubleValue("product_amount"));
        temp_product_amount = NumberUtil.round(temp_product_amount + product_amount);

        double temp_payment_amount = NumberUtil.round(temp_order_info.getDoubleValue("payment_amount"));
        double temp_real_payment_amount = NumberUtil.round(temp_order_info.getDoubleValue("real_payment_amount"));
        temp_real_payment_amount = NumberUtil.round(temp_real_payment_amount + real_payment_amount);
        double temp_income_amount = NumberUtil.round(temp_order_info.getDoubleValue("income_amount"));
        double temp_parent_income_amount = NumberUtil.round(temp_order_info.getDoubleValue("parent_income_amount"));

        // A zero commission adds no payment_amount, even when child_amount is set.
        if(commission_amount == 0D){
            payment_amount = 0D;
        }
        temp_payment_amount = NumberUtil.round(payment_amount + temp_payment_amount);

        temp_order_info.put("recive_amount", temp_recive_amount);
        temp_order_info.put("real_recive_amount", temp_real_recive_amount);
        temp_order_info.put("product_amount", temp_product_amount);
        temp_order_info.put("product_count", temp_product_num);
        temp_order_info.put("amount", temp_commission_amount);
        temp_order_info.put("payment_amount", temp_payment_amount);
        temp_order_info.put("real_payment_amount", temp_real_payment_amount);
        temp_order_info.put("parent_income_amount", NumberUtil.round(temp_parent_income_amount + parent_income_amount));
        temp_order_info.put("income_amount", NumberUtil.round(temp_income_amount + income_amount));

        // The item totals grow by the same figures. The bill's commission_amount feeds the bill
        // update at the end of orderSettlement.
        sbi.setAmount(NumberUtil.round(sbi.getAmount() + commission_amount));
        sbi.setProduct_amount(sbi.getProduct_amount() + product_amount);
        sbi.setRecive_amount(NumberUtil.round(sbi.getRecive_amount() + recive_amount));
        sbi.setReal_recive_amount(NumberUtil.round(sbi.getReal_recive_amount() + real_recive_amount));
        sbi.setPayment_amount(NumberUtil.round(sbi.getPayment_amount() + payment_amount));
        sbi.setReal_payment_amount(NumberUtil.round(sbi.getReal_payment_amount() + real_payment_amount));
        sbi.setParent_income_amount(NumberUtil.round(sbi.getParent_income_amount() + parent_income_amount));
        sbi.setIncome_amount(NumberUtil.round(sbi.getIncome_amount() + income_amount));

        sb.setCommission_amount(NumberUtil.round(sb.getCommission_amount() + commission_amount));
        sb.setProduct_amount(sb.getProduct_amount() + product_amount);

    }

    /**
     * Sets status, modified_date and settlement_time on every commission matching update_query,
     * and returns the count the write result reports. orderSettlement uses it both to settle ("2")
     * and to reopen ("1").
     */
    @Override
    public int changeTeamMemberCommissionStatus(BasicDBObject update_query, String new_status){
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());
        BasicDBObject update_item = new BasicDBObject();
        update_item.put("modified_date", current_datetime);
        update_item.put("status", new_status);
        update_item.put("settlement_time", current_datetime);

        BasicDBObject update_data = new BasicDBObject();
        update_data.put("$set", update_item);

        WriteResult writeResult = mongoTemplate.getCollection("def_team_member_commission").updateMulti(update_query, update_data);

        return writeResult.getN();
    }

    /**
     * Sets commission_status on the product of each order and product pair, first in def_order and
     * then in def_order_detail, each as one unordered update command. It returns the n reported
     * for def_order_detail, or 0.
     */
    @Override
    public int changeOrderCommissionStatus(JSONArray array, String new_status){
        List<DBObject> update_list = new ArrayList<>();
        List<DBObject> update_detail = new ArrayList<>();

        BasicDBObject update_order_product_data = new BasicDBObject();
        // The positional $ in def_order updates the first productList element that matches the
        // product_id in the filter. def_order_detail is updated through the plain
        // productList.commission_status path.
        update_order_product_data.put("$set", new BasicDBObject("productList.$.commission_status", new_status));
        BasicDBObject update_order_product_detail = new BasicDBObject();
        update_order_product_detail.put("$set", new BasicDBObject("productList.commission_status", new_status));

        for(int i = 0; i < array.size(); i++){
            JSONObject object = array.getJSONObject(i);
            BasicDBObject temp_update_query = new BasicDBObject();
            temp_update_query.put("order_id", object.getString("order_id"));
            temp_update_query.put("productList.product_id", object.getString("product_id"));

            BasicDBObject temp_update_data = new BasicDBObject();
            temp_update_data.put("q", temp_update_query);
            temp_update_data.put("u", update_order_product_data);
            temp_update_data.put("upsert", false);
            temp_update_data.put("multi", false);
            update_list.add(temp_update_data);

            BasicDBObject temp_update_detail = new BasicDBObject();
            temp_update_detail.put("q", temp_update_query);
            temp_update_detail.put("u", update_order_product_detail);
            temp_update_detail.put("upsert", false);
            temp_update_detail.put("multi", false);
            update_detail.add(temp_update_detail);
        }
        // An empty array sends nothing and returns 0. With ordered false the server continues past
        // a failing statement, and def_order_detail is updated only when the first reply carries
        // an "n" field.
        if(update_list.size() > 0) {
            DBObject command = new BasicDBObject();
            command.put("update", "def_order");
            command.put("updates", update_list);
            command.put("ordered", false);
            // The same command object is reused for def_order_detail by replacing its update and
            // updates keys.
            CommandResult commandResult = mongoTemplate.getDb().command(command);
            if(commandResult.get("n") != null) {
                command.put("update", "def_order_detail");
                command.put("updates", update_detail);
                commandResult = mongoTemplate.getDb().command(command);
                return commandResult.getInt("n");
            }
            return 0;
        }
        return 0;
    }

    /**
     * Sends update statements to collection_name in chunks of 1000, as unordered update commands,
     * and returns the summed n. For example, 2500 statements make 2 full chunks plus 1 for the
     * remainder: [0,1000), [1000,2000) and [2000,2500).
     */
    private int batchUpdate(String collection_name, List<DBObject> update_list){
        int count = 0;
        int list_count = update_list.size();
        int for_count = list_count / 1000;
        if(list_count % 1000 > 0){
            for_count++;
        }
        if(list_count <= 0){
            return count;
        }
        int last_no = 0;

        List<DBObject> temp_update_list = null;
        for(int i = 0; i < for_count; i++){
            last_no = (i + 1) * 1000;
            if(last_no > list_count){
                last_no = list_count;
            }
            // subList is a view of update_list, so update_list must not change while the batch
            // runs.
            temp_update_list = update_list.subList(i * 1000, last_no);

            DBObject command = new BasicDBObject();
            command.put("update", collection_name);
            command.put("updates", temp_update_list);
            command.put("ordered", false);
            try{
                CommandResult commandResult = mongoTemplate.getDb().command(command);
                if(commandResult.get("n") != null){
                    count += commandResult.getInt("n");
                }
            }catch (Exception e){
                log.error("batch update error:" + e.getLocalizedMessage(), e);
                // The exception is rethrown after logging. Chunks already sent stay applied, and
                // later chunks are not sent.
                throw e;
            }
        }

        return count;
    }
}
