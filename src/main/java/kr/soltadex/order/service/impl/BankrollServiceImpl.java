/*
 * Keeps each team member's deposit balance, the amount field of def_team_member, together with a
 * record of every change as def_bankroll_flow entries. A team leader can credit or debit a member
 * by hand. Orders with trade type bankroll are checked and then charged by deductionBankroll,
 * which walks each product's chain of supplying teams, prices every level with calculateBankroll
 * and debits each member involved. Refunds replay an order's flows with the signs reversed. Flows
 * are always inserted with status 1 and set to 2 only after the matching balance change has been
 * applied. The listing, detail and summary methods read the flows back and get team and user names
 * through the team and user agents.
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.entity.order.BankrollFlow;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.order.service.BankrollService;
import kr.soltadex.order.service.common.TeamProductHierarchy;
import kr.soltadex.order.service.common.UserRedisUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class BankrollServiceImpl implements BankrollService {
    private static final Logger log = LogManager.getLogger(BankrollServiceImpl.class);

    /**
     * Runs every read and write here, mostly on raw collections named def_team_member,
     * def_bankroll_flow, def_order, def_team_product and def_payment_account; BankrollFlow objects
     * are saved through their mapping.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Remote team lookup. Every caller here posts team_id to /team/queryTeamByIdWithNothing and
     * reads the team, with its leader and name, from the reply's message object.
     */
    @Autowired
    TeamAgent teamAgent;

    /**
     * Remote user lookup via /user/info; the reply nests the profile under user, from which
     * user_name or phone is read.
     */
    @Autowired
    UserAgent userAgent;

    /**
     * Remote data service, used here for per-team SKU prices in calculateBankroll and for the
     * payment account lookup in deductionBankroll.
     */
    @Autowired
    DataAgent dataAgent;

    /**
     * Supplies the commission scale for a team product and child team when an order product does
     * not carry its own commission_scale.
     */
    @Autowired
    UserRedisUtils userRedisUtils;

    /**
     * Credits or debits one member's balance by hand. A positive amount credits, a negative one
     * debits and zero is refused. Only the leader of team_id may call it, and team_member_id must
     * be the _id of a def_team_member record in that same team. On success it writes one flow and
     * increments the member's amount by amount; for example, amount -30 writes a type 2 flow and
     * lowers the balance by 30.
     */
    @Override
    public DataResponse recharge(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String userId = param.getString("user_id");
        if(StringUtils.isNull(userId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆再充值");
        }
        String teamId = param.getString("team_id");
        if(StringUtils.isNull(teamId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请进入团队后再充值");
        }
        String teamMemberId = param.getString("team_member_id");
        if(StringUtils.isNull(teamMemberId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择我充值的团员");
        }
        // getDoubleValue yields 0 for a missing key, so an absent amount is refused by the zero
        // check as well.
        double amount = param.getDoubleValue("amount");
        if(amount == 0.0D){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("充值金额不能为0");
        }
        String remark = param.getString("remark");
        JSONObject teamParam = new JSONObject();
        teamParam.put("team_id", teamId);
        JSONObject teamInfo = null;
        try {
            teamInfo = teamAgent.getData(teamParam, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队信息失败");
        }
        if(teamInfo == null || teamInfo.isEmpty()){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        // The agent's reply wraps the team in message; an outer object without it is treated the
        // same as an unknown team.
        teamInfo = teamInfo.getJSONObject("message");
        if(teamInfo == null || teamInfo.isEmpty()){
            log.error("not find team form rest:" + teamParam);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        String teamLeader = teamInfo.getString("leader");
        // Compares raw ids. A team with no leader gives null here, so the check fails and the
        // request is refused.
        if(!userId.equals(teamLeader)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能给团员充值");
        }
        BasicDBObject teamMemberQuery = new BasicDBObject();
        try {
            // A team_member_id that is not a valid ObjectId hex string throws here and is reported
            // as bad member info before any database call.
            teamMemberQuery.put("_id", new ObjectId(teamMemberId));
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团员信息有误");
        }
        // Projection: only these fields and _id are fetched. team_id is needed for the membership
        // check and user_id becomes the flow owner.
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("is_active", "1");
        showKey.put("team_id", "1");
        showKey.put("user_id", "1");
        DBObject dbObject = null;
        try{
            dbObject = mongoTemplate.getCollection("def_team_member").findOne(teamMemberQuery, showKey);
        }catch (Exception e){
            log.error("get team member by:" + teamMemberQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团员信息失败");
        }
        if(dbObject == null){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团员信息有误");
        }
        String tempTeamId = StringUtils.valueOf(dbObject.get("team_id"));
        // The member must belong to the team whose leader is acting; without this, the leader of
        // one team could change balances of members of another team.
        if(!teamId.equals(tempTeamId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("充值团员不是当前团队的成员");
        }

        String teamMemberUserId = StringUtils.valueOf(dbObject.get("user_id"));
        // The flow's _id is generated locally so that the status update at the end can address
        // this exact record.
        ObjectId _id = new ObjectId();
        long currentDateTimeLong = System.currentTimeMillis();
        String currentDateTime = TimeUtils.getTime(currentDateTimeLong);
        BankrollFlow bankrollFlow = new BankrollFlow();
        bankrollFlow.set_id(_id);
        bankrollFlow.setCreator_id(userId);
        bankrollFlow.setCreated_date(currentDateTime);
        bankrollFlow.setModifier_id(userId);
        bankrollFlow.setModified_date(currentDateTime);
        bankrollFlow.setOrder_datetime(currentDateTime);
        // Flow number: BKL, then the current time in TimeUtils' DATE_NO format, then five random
        // letters in upper case.
        String no = "BKL" + TimeUtils.getTime(currentDateTimeLong, TimeUtils.DATETIME_FORMAT_DATE_NO) +
                RandomStringUtils.random(5, true, false).toUpperCase();
        bankrollFlow.setNo(no);
        // Manual positive entries are type 1 and negative ones type 2; getSummary counts both as
        // recharge, while order deductions and refunds use type 3.
        bankrollFlow.setType(amount > 0 ? "1" : "2");
        // Status 1 marks the flow as written but not yet applied to the balance.
        bankrollFlow.setStatus("1");
        bankrollFlow.setTeam_id(teamId);
        bankrollFlow.setUser_id(teamMemberUserId);
        bankrollFlow.setAmount(amount);
        bankrollFlow.setRemark(remark);
        try{
            // The flow is stored before the balance changes, so a failure here returns with the
            // balance untouched.
            mongoTemplate.save(bankrollFlow);
        }catch (Exception e){
            log.error("save:" + bankrollFlow.toString() + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("充值失败");
        }
        BasicDBObject updateItem = new BasicDBObject();
        // $inc adds amount to the stored balance in one atomic step. A member record with no
        // amount field gets the field set to amount.
        updateItem.put("$inc", new BasicDBObject("amount", amount));
        try{
            mongoTemplate.getCollection("def_team_member").update(teamMemberQuery, updateItem);
        }catch (Exception e){
            log.error("update team mebmer:" + teamMemberQuery + " update:" + updateItem + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("充值失败");
        }
        BasicDBObject updateQuery = new BasicDBObject("_id", _id);
        // updateItem is reused: it is cleared and refilled as the $set body for the flow status.
        updateItem.clear();
        // Status 2 records that the balance increment went through. If this update fails it is
        // only logged and success is still returned, so the flow stays at status 1 while the
        // balance has already changed.
        updateItem.put("status", "2");
        BasicDBObject updateData = new BasicDBObject("$set", updateItem);
        try{
            mongoTemplate.getCollection("def_bankroll_flow").update(updateQuery, updateData);
        }catch (Exception e){
            log.error("update team mebmer:" + teamMemberQuery + " update:" + updateItem + " error:" + e.getLocalizedMessage(), e);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("充值成功");
    }

    @Override
    public DataResponse searchAllTeamMember(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String userId = param.getString("user_id");
        if(StringUtils.isNull(userId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆");
        }
        String userName = param.getString("user_name");
        String teamId = param.getString("team_id");
        if(StringUtils.isNull(teamId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询资金帐的团队");
        }
        String beginDate = param.getString("begin_date");
        String endDate = param.getString("end_date");
        String type = param.getString("type");
        if(StringUtils.isNull(type) && StringUtils.isNull(beginDate) &&
                StringUtils.isNull(endDate)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询条件");
        }
        // The end bound gets 23:59:59 appended, so a date-only end value also covers stored times
        // later on that same day under string comparison.
        if(StringUtils.isNotNull(endDate)){
            endDate = endDate + " 23:59:59";
        }
        int page_size = 10;
        try{
            // getIntValue returns 0 when the key is absent and throws on non-numeric text; in both
            // cases the size then falls back to 10 in the next step.
            page_size = param.getIntValue("page_size");
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try{
            page_num = param.getIntValue("page_num");
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // page_num is zero-based. Page 0 skips nothing; page 2 with size 10 skips 20 records.
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        // Y in any case turns the summary on; an absent or other value leaves it off.
        boolean isSummary = "Y".equalsIgnoreCase(param.getString("is_summary"));
        JSONObject teamParam = new JSONObject();
        teamParam.put("team_id", teamId);
        JSONObject teamInfo = null;
        try {
            teamInfo = teamAgent.getData(teamParam, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队信息失败");
        }
        if(teamInfo == null || teamInfo.isEmpty()){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        teamInfo = teamInfo.getJSONObject("message");
        if(teamInfo == null || teamInfo.isEmpty()){
            log.error("not find team form rest:" + teamParam);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        String teamLeader = teamInfo.getString("leader");
        if(!userId.equals(teamLeader)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长才能查询团员资金帐");
        }
        List<String> userIdList = new ArrayList<>();
        if(StringUtils.isNotNull(userName)){
            // 按字面匹配用户输入的名称
            Pattern regexpUserName = Pattern.compile(Pattern.quote(userName),Pattern.CASE_INSENSITIVE );
            // The pattern is unanchored, so a name only has to contain the text; for example,
            // input an matches any name holding AN anywhere. Only active members (is_active Y) of
            // this team are searched.
            BasicDBObject teamMemberQuery = new BasicDBObject();
            teamMemberQuery.put("team_id", teamId);
            teamMemberQuery.put("is_active", "Y");
            teamMemberQuery.put("name", regexpUserName);
            BasicDBObject showKey = new BasicDBObject();
            showKey.put("user_id", "1");
            DBCursor dbCursor = null;
            try{
                dbCursor = mongoTemplate.getCollection("def_team_member").find(teamMemberQuery, showKey);
            }catch (Exception e){
                log.error("get team member by:" + teamMemberQuery + " error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团员信息失败");
            }
            // No matching member returns an empty but successful result, with zero totals when a
            // summary is asked for. Without this return userIdList would stay empty and the query
            // below would list every member's flows.
            if(dbCursor == null || dbCursor.count() <= 0) {
                log.error("not found team member by:" + teamMemberQuery);
                JSONObject resultJo = new JSONObject();
                if(isSummary) {
                    JSONObject summaryData = new JSONObject();
                    summaryData.put("recharge_amount", 0);
                    summaryData.put("consume_amount", 0);
                    resultJo.put("summary_data", summaryData);
                }
                resultJo.put("list", new JSONArray());
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo).setMsg("未获取团员信息");
            }
            DBObject dbObject = null;
            while(dbCursor.hasNext()){
                dbObject = dbCursor.next();
                userIdList.add(StringUtils.valueOf(dbObject.get("user_id")));
            }
            // Second guard, for a cursor that reported matches but gave no ids; it returns the
            // same empty response.
            if(userIdList.size() <= 0) {
                log.error("not found team member by:" + teamMemberQuery);
                JSONObject resultJo = new JSONObject();
                if(isSummary) {
                    JSONObject summaryData = new JSONObject();
                    summaryData.put("recharge_amount", 0);
                    summaryData.put("consume_amount", 0);
                    resultJo.put("summary_data", summaryData);
                }
                resultJo.put("list", new JSONArray());
                return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo).setMsg("未获取团员信息");
            }
        }
        // The totals come from getSummary over all matching flows, not just this page. getSummary
        // applies the dates to created_date with exclusive bounds, while the list below uses
        // order_datetime.
        JSONObject resultJo = new JSONObject();
        if(isSummary) {
            JSONObject summaryData = getSummary(teamId,null,userIdList,beginDate,endDate, type);
            resultJo.put("summary_data", summaryData);
        }

        BasicDBObject query = new BasicDBObject();
        query.put("team_id", teamId);
        // user_id is restricted only when the name filter produced ids; otherwise the flows of
        // every member of the team are included.
        if(userIdList.size() > 0) {
            query.put("user_id", new BasicDBObject("$in", userIdList.toArray()));
        }
        // Either bound may be given alone. Both are inclusive and are compared as strings against
        // order_datetime.
        if(StringUtils.isNotNull(beginDate) || StringUtils.isNotNull(endDate)){
            BasicDBObject dateTimeQuery = new BasicDBObject();
            if(StringUtils.isNotNull(beginDate)){
                dateTimeQuery.put("$gte", beginDate);
            }
            if(StringUtils.isNotNull(endDate)){
                dateTimeQuery.put("$lte", endDate);
            }
            query.put("order_datetime", dateTimeQuery);
        }
        if(StringUtils.isNotNull(type)){
            // A type of 1,2 becomes an $in over both values and a single value is matched exactly.
            // A string of only commas splits to an empty array and adds no type filter.
            String[] types = type.split(",");
            if(types.length > 1){
                query.put("type", new BasicDBObject("$in", types));
            }else if(types.length > 0){
                query.put("type", type);
            }
        }

        BasicDBObject showKey = new BasicDBObject();
        showKey.put("type", "1");
        showKey.put("creator_id", "1");
        showKey.put("created_date", "1");
        showKey.put("amount", "1");
        showKey.put("user_id", "1");
        showKey.put("remark", "1");
        DBCursor dbCursor = null;
        try{
            // Newest first by created_date; skip and limit select the requested page. Only the
            // projected fields come back, so rows carry no flow number or status.
            dbCursor = mongoTemplate.getCollection("def_bankroll_flow").find(query, showKey).skip(record_now).limit(page_size)
                    .sort(new BasicDBObject("created_date", -1));
        }catch (Exception e){
            log.error("get brankroll flow by:" + query + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        DBObject dbObject = null;
        JSONArray bankrollArray = new JSONArray();
        JSONObject bankrollInfo = null;
        String tempUserId = null;
        JSONObject userInfo = null;
        JSONObject userParam = new JSONObject();
        // Each row costs two remote user lookups: one for the member the flow belongs to and one
        // for its creator.
        while(dbCursor.hasNext()){
            bankrollInfo = new JSONObject();
            dbObject = dbCursor.next();
            tempUserId = StringUtils.valueOf(dbObject.get("user_id"));
            userParam.clear();
            userParam.put("user_id", tempUserId);
            try {
                userInfo = userAgent.getData(userParam, "/user/info");
            }catch (Exception e){
                log.error("get user error:" + e.getLocalizedMessage(), e);
                // A failed lookup drops the whole row through continue, so a page can hold fewer
                // rows than page_size while count still includes that flow.
                continue;
            }
            // The profile sits under user in the reply. When it is missing, the name key is left
            // out of the row.
            if(userInfo != null && !userInfo.isEmpty()){
                userInfo = userInfo.getJSONObject("user");
            }
            if(userInfo != null && !userInfo.isEmpty()){
                bankrollInfo.put("bankroll_user_name", userInfo.getString("user_name"));
            }

            tempUserId = StringUtils.valueOf(dbObject.get("creator_id"));
            userParam.clear();
            userParam.put("user_id", tempUserId);
            try {
                userInfo = userAgent.getData(userParam, "/user/info");
            }catch (Exception e){
                log.error("get user error:" + e.getLocalizedMessage(), e);
                continue;
            }
            if(userInfo != null && !userInfo.isEmpty()){
                userInfo = userInfo.getJSONObject("user");
            }
            if(userInfo != null && !userInfo.isEmpty()){
                bankrollInfo.put("create_user_name", userInfo.getString("user_name"));
            }
            bankrollInfo.put("id", dbObject.get("_id").toString());
            // The amount is rounded through NumberUtil with precision 2 for display; the stored
            // value is not changed.
            bankrollInfo.put("amount", NumberUtil.round(dbObject.get("amount"), 2));
            // team_name comes from the team fetched once for the leader check, since every row in
            // this query belongs to that team.
            bankrollInfo.put("team_name", teamInfo.getString("name"));
            bankrollInfo.put("type", dbObject.get("type"));
            bankrollInfo.put("created_date", dbObject.get("created_date"));
            bankrollArray.add(bankrollInfo);
        }
        resultJo.put("list", bankrollArray);
        // DBCursor.count() ignores skip and limit, so this is the total of all matching flows. For
        // example, 23 flows with page_size 10 give 23 / 10 = 2 pages plus 1 for the remainder of
        // 3, so 3 pages.
        int count = dbCursor.count();
        int pages = count / page_size;
        if(count % page_size > 0){
            pages+=1;
        }
        resultJo.put("page_num", page_num);
        resultJo.put("page_size", page_size);
        resultJo.put("pages", pages);
        resultJo.put("count", count);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    @Override
    public DataResponse searchTeamMemberMine(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String userId = param.getString("user_id");
        if(StringUtils.isNull(userId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆");
        }
        String teamId = param.getString("team_id");
        if(StringUtils.isNull(teamId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查询资金帐的团队");
        }
        String beginDate = param.getString("begin_date");
        String endDate = param.getString("end_date");
        String type = param.getString("type");
        if(StringUtils.isNull(type) && StringUtils.isNull(beginDate) &&
                StringUtils.isNull(endDate)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择查询条件");
        }
        if(StringUtils.isNotNull(endDate)){
            endDate = endDate + " 23:59:59";
        }
        int page_size = 10;
        try{
            page_size = param.getIntValue("page_size");
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size;
        int page_num = 0;
        try{
            page_num = param.getIntValue("page_num");
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_num = page_num < 0 ? 0 : page_num;
        int record_now = page_size * page_num;
        boolean isSummary = "Y".equalsIgnoreCase(param.getString("is_summary"));
        JSONObject teamParam = new JSONObject();
        teamParam.put("team_id", teamId);
        JSONObject teamInfo = null;
        try {
            teamInfo = teamAgent.getData(teamParam, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队信息失败");
        }
        if(teamInfo == null || teamInfo.isEmpty()){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        teamInfo = teamInfo.getJSONObject("message");
        if(teamInfo == null || teamInfo.isEmpty()){
            log.error("not find team form rest:" + teamParam);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        // The team lookup above only confirms that the team exists and supplies team_name; the
        // user_id filter below is what limits the rows to the caller.
        JSONObject resultJo = new JSONObject();
        if(isSummary) {
            JSONObject summaryData = getSummary(teamId,userId,null,beginDate,endDate, type);
            resultJo.put("summary_data", summaryData);
        }

        BasicDBObject query = new BasicDBObject();
        query.put("team_id", teamId);
        // Restricting user_id to the caller confines both the page and the count to the caller's
        // own flows.
        query.put("user_id", userId);
        if(StringUtils.isNotNull(beginDate) || StringUtils.isNotNull(endDate)){
            BasicDBObject dateTimeQuery = new BasicDBObject();
            if(StringUtils.isNotNull(beginDate)){
                dateTimeQuery.put("$gte", beginDate);
            }
            if(StringUtils.isNotNull(endDate)){
                dateTimeQuery.put("$lte", endDate);
            }
            query.put("created_date", dateTimeQuery);
        }
        if(StringUtils.isNotNull(type)){
            String[] types = type.split(",");
            if(types.length > 1){
                query.put("type", new BasicDBObject("$in", types));
            }else if(types.length > 0){
                query.put("type", type);
            }
        }

        BasicDBObject showKey = new BasicDBObject();
        showKey.put("type", "1");
        showKey.put("creator_id", "1");
        showKey.put("created_date", "1");
        showKey.put("amount", "1");
        showKey.put("user_id", "1");
        showKey.put("remark", "1");
        DBCursor dbCursor = null;
        try{
            dbCursor = mongoTemplate.getCollection("def_bankroll_flow").find(query, showKey).skip(record_now).limit(page_size)
                    .sort(new BasicDBObject("created_date", -1));
        }catch (Exception e){
            log.error("get brankroll flow by:" + query + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        DBObject dbObject = null;
        JSONArray bankrollArray = new JSONArray();
        JSONObject bankrollInfo = null;
        String tempUserId = null;
        JSONObject userInfo = null;
        JSONObject userParam = new JSONObject();
        while(dbCursor.hasNext()){
            bankrollInfo = new JSONObject();
            dbObject = dbCursor.next();
            tempUserId = StringUtils.valueOf(dbObject.get("user_id"));
            userParam.clear();
            userParam.put("user_id", tempUserId);
            try {
                userInfo = userAgent.getData(userParam, "/user/info");
            }catch (Exception e){
                log.error("get user error:" + e.getLocalizedMessage(), e);
            }
            if(userInfo != null && !userInfo.isEmpty()){
                userInfo = userInfo.getJSONObject("user");
            }
            if(userInfo != null && !userInfo.isEmpty()){
                bankrollInfo.put("bankroll_user_name", userInfo.getString("user_name"));
            }

            tempUserId = StringUtils.valueOf(dbObject.get("creator_id"));
            userParam.clear();
            userParam.put("user_id", tempUserId);
            try {
                userInfo = userAgent.getData(userParam, "/user/info");
            }catch (Exception e){
                log.error("get user error:" + e.getLocalizedMessage(), e);
            }
            if(userInfo != null && !userInfo.isEmpty()){
                userInfo = userInfo.getJSONObject("user");
            }
            if(userInfo != null && !userInfo.isEmpty()){
                bankrollInfo.put("create_user_name", userInfo.getString("user_name"));
            }
            bankrollInfo.put("id", dbObject.get("_id").toString());
            bankrollInfo.put("amount", NumberUtil.round(dbObject.get("amount"), 2));
            bankrollInfo.put("team_name", teamInfo.getString("name"));
            bankrollInfo.put("type", dbObject.get("type"));
            bankrollInfo.put("created_date", dbObject.get("created_date"));
            bankrollArray.add(bankrollInfo);
        }
        resultJo.put("list", bankrollArray);
        int count = dbCursor.count();
        int pages = count / page_size;
        if(count % page_size > 0){
            pages+=1;
        }
        resultJo.put("page_num", page_num);
        resultJo.put("page_size", page_size);
        resultJo.put("pages", pages);
        resultJo.put("count", count);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    @Override
    public DataResponse getBankrollDetail(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String userId = param.getString("user_id");
        if(StringUtils.isNull(userId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆");
        }
        String id = param.getString("id");
        if(StringUtils.isNull(id)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查看详情的资金流水");
        }
        BasicDBObject query = new BasicDBObject();
        try {
            // A malformed id is refused with the same message as a missing one.
            query.put("_id", new ObjectId(id));
        }catch (Exception e){
            log.error("string ot objectid error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要查看详情的资金流水");
        }
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("no", "1");
        showKey.put("type", "1");
        showKey.put("team_id", "1");
        showKey.put("creator_id", "1");
        showKey.put("created_date", "1");
        showKey.put("amount", "1");
        showKey.put("user_id", "1");
        showKey.put("remark", "1");
        DBObject dbObject = null;
        try{
            dbObject = mongoTemplate.getCollection("def_bankroll_flow").findOne(query, showKey);
        }catch (Exception e){
            log.error("get bankroll by:" + query + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        if(dbObject == null){
            log.error("not find bankroll by:" + query);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
        }
        JSONObject resultJo = new JSONObject();
        // The team is read from the stored flow, not from the request, so the leader check below
        // applies to the team that owns this flow.
        String teamId = StringUtils.valueOf(dbObject.get("team_id"));
        JSONObject teamParam = new JSONObject();
        teamParam.put("team_id", teamId);
        JSONObject teamInfo = null;
        try {
            teamInfo = teamAgent.getData(teamParam, "/team/queryTeamByIdWithNothing");
        }catch (Exception e){
            log.error("get team error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团队信息失败");
        }
        if(teamInfo == null || teamInfo.isEmpty()){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        teamInfo = teamInfo.getJSONObject("message");
        if(teamInfo == null || teamInfo.isEmpty()){
            log.error("not find team form rest:" + teamParam);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("团队信息有误");
        }
        // Access rule: the caller must be the team leader or the flow's own user. For example, a
        // member who asks for another member's flow in the same team is refused.
        if(!userId.equals(teamInfo.getString("leader")) && !userId.equals(StringUtils.valueOf(dbObject.get("user_id")))){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("只有团长或本人才能查看资金流水");
        }
        resultJo.put("team_name", teamInfo.getString("name"));
        String tempUserId = StringUtils.valueOf(dbObject.get("user_id"));
        JSONObject userParam = new JSONObject();
        userParam.put("user_id", tempUserId);
        JSONObject userInfo = null;
        try {
            userInfo = userAgent.getData(userParam, "/user/info");
        }catch (Exception e){
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }
        if(userInfo != null && !userInfo.isEmpty()){
            userInfo = userInfo.getJSONObject("user");
        }
        if(userInfo != null && !userInfo.isEmpty()){
            resultJo.put("bankroll_user_name", userInfo.getString("user_name"));
        }

        tempUserId = StringUtils.valueOf(dbObject.get("creator_id"));
        // userParam is reused; put overwrites user_id, so the second lookup is for the creator.
        userParam.put("user_id", tempUserId);
        try {
            userInfo = userAgent.getData(userParam, "/user/info");
        }catch (Exception e){
            log.error("get user error:" + e.getLocalizedMessage(), e);
        }
        if(userInfo != null && !userInfo.isEmpty()){
            userInfo = userInfo.getJSONObject("user");
        }
        if(userInfo != null && !userInfo.isEmpty()){
            resultJo.put("create_user_name", userInfo.getString("user_name"));
        }
        resultJo.put("id", id);
        resultJo.put("no", dbObject.get("no"));
        // The amount is returned as stored, without the rounding the list methods apply.
        resultJo.put("amount", dbObject.get("amount"));
        resultJo.put("type", dbObject.get("type"));
        resultJo.put("remark", dbObject.get("remark"));
        resultJo.put("created_date", dbObject.get("created_date"));
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    /**
     * 获取团队或个人资金帐总值信息
     * @param dataRequest 参数 user_id,team_id,type[personal:个人,team:团队]
     * @return 返回团队,个人资金帐总值
     */
    @Override
    public DataResponse getSummaryData(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String userId = param.getString("user_id");
        if(StringUtils.isNull(userId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆再充值");
        }
        String teamId = param.getString("team_id");
        if(StringUtils.isNull(teamId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请进入团队后再充值");
        }
        String type = param.getString("type");
        // Only the exact lowercase values personal and team are accepted.
        if(StringUtils.isNull(type) || !("personal".equals(type) || "team".equals(type))){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询类型有误");
        }
        DBObject dbObject = null;
        BasicDBObject showKey = new BasicDBObject();
        double amount = 0.0D;
        JSONObject resultJo = new JSONObject();
        // team: sums amount over all active members of the team in one aggregation. Grouping on a
        // constant _id yields at most one result document, so the loop below sets amount at most
        // once.
        if("team".equals(type)){
            BasicDBObject matchQuery = new BasicDBObject();
            matchQuery.put("team_id", teamId);
            matchQuery.put("is_active", "Y");
            BasicDBObject groupQuery = new BasicDBObject();
            groupQuery.put("_id", "");
            groupQuery.put("amount", new BasicDBObject("$sum", "$amount"));
            List<DBObject> aggregateList = new ArrayList<DBObject>();
            aggregateList.add(new BasicDBObject("$match", matchQuery));
            aggregateList.add(new BasicDBObject("$group", groupQuery));
            AggregationOutput output = null;
            try {
                output = mongoTemplate.getCollection("def_team_member").aggregate(aggregateList);
            }catch (Exception e){
                log.error("get team all user amount by:" +
                        aggregateList.toString() + " error:" + e.getLocalizedMessage(), e);
            }
            // If the aggregation threw, that was only logged and the response reports 0 instead of
            // an error. With no active members there is no result and amount stays 0.
            if(output != null){
                for(DBObject tempDbObject : output.results()){
                    amount = NumberUtil.round(tempDbObject.get("amount"),2);
                }
            }
        }else if("personal".equals(type)){
            BasicDBObject teamMemberQuery = new BasicDBObject();
            teamMemberQuery.put("team_id", teamId);
            teamMemberQuery.put("user_id", userId);
            // personal: the caller's own member record in the team. $exists skips a record that
            // has no amount field, so such a member reads as 0.
            teamMemberQuery.put("amount", new BasicDBObject("$exists", true));
            showKey.put("amount", "1");
            try {
                dbObject = mongoTemplate.getCollection("def_team_member").findOne(teamMemberQuery, showKey);
            }catch (Exception e){
                log.error("found team meber by:" + teamMemberQuery + " error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取团员信息失败");
            }
            if(dbObject != null){
                amount = NumberUtil.round(dbObject.get("amount"),2);
            }
        }
        resultJo.put("amount", amount);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultJo);
    }

    /**
     * 验证订单押金是否足够, 不保存
     * @param dataRequest 订单信息
     */
    @Override
    public DataResponse verifyBankroll(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject orderInfo = dataRequest.getData();
        if(orderInfo == null || orderInfo.isEmpty()){
            log.error("order info is null");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        JSONArray productList = orderInfo.getJSONArray("productList");
        if(productList == null || productList.isEmpty()){
            // An order with no products needs no deposit and passes at once.
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("押金足够");
        }
        String orderId = orderInfo.getString("order_id");
        String orderNo = orderInfo.getString("order_no");
        String tradeType = orderInfo.getString("trade_type");
        JSONObject tempOrderInfo = null;
        // When order_no is missing, the request is taken to carry only order_id. order_no, user_id
        // and, if absent, trade_type are then filled from the stored def_order record before the
        // check.
        if(StringUtils.isNull(orderNo)){
            BasicDBObject orderQuery = new BasicDBObject();
            try {
                // order_id must be a valid ObjectId; a null or malformed value is reported as a
                // bad order.
                orderQuery.put("_id", new ObjectId(orderId));
            }catch (Exception e){
                log.error("string order id to objectid error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单有误");
            }
            BasicDBObject showKey = new BasicDBObject();
            showKey.put("order_id", "1");
            showKey.put("order_no", "1");
            showKey.put("user_id", "1");
            showKey.put("trade_type", "1");
            DBObject dbObject = null;
            try {
                dbObject = mongoTemplate.getCollection("def_order").findOne(orderQuery, showKey);
            } catch (Exception e) {
                log.error("get order by:" + orderQuery + " error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
            }
            if(dbObject == null){
                log.error("not find order by:" + orderQuery);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到订单信息");
            }
            Object _id = dbObject.get("_id");
            // The stored document is turned into JSON with _id moved to id in its string form.
            Map map = dbObject.toMap();
            map.put("id", _id.toString());
            map.remove("_id");
            tempOrderInfo = JSONObject.parseObject(JSON.toJSONString(map));
            if(tempOrderInfo == null || tempOrderInfo.isEmpty()){
                log.error("not find order by:" + orderQuery);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到订单信息");
            }
            orderInfo.put("order_no", tempOrderInfo.getString("order_no"));
            orderInfo.put("user_id", tempOrderInfo.getString("user_id"));
            if(StringUtils.isNull(tradeType)) {
                tradeType = tempOrderInfo.getString("trade_type");
                orderInfo.put("trade_type", tradeType);
            }
        }
        try{
            // Check only: with isSave false, deductionBankroll throws CommonException when a
            // balance is too low and writes nothing. Its code and message are passed back to the
            // caller.
            deductionBankroll(orderInfo, false);
        }catch (CommonException e){
            log.error("commonexception error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
        }catch (Exception e){
            log.error("Exception error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("验证押金失败");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("押金足够");
    }

    @Override
    public DataResponse consume(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        log.error("order param:" + param);
        String orderId = param.getString("order_id");
        if(StringUtils.isNull(orderId)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请选择要判断押金的订单");
        }

        // Duplicate guard: any existing flow tagged with this order_id, whether from an earlier
        // charge or a refund, means the order has already been charged.
        BasicDBObject bankrollFlowQuery = new BasicDBObject("order_id", orderId);
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("_id", "1");
        DBCursor dbCursor = null;
        try{
            dbCursor = mongoTemplate.getCollection("def_bankroll_flow").find(bankrollFlowQuery, showKey);
        }catch (Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // The cursor is null only when find threw, which is logged above; that is reported as a
        // failed duplicate check.
        if(dbCursor == null){
            log.error("not find bankroll flow by:" + bankrollFlowQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("验证是否重复下单失败");
        }
        int count = dbCursor.count();
        if(count > 0){
            log.error("order id:" + orderId + " already custom");
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单已扣除押金");
        }
        BasicDBObject orderQuery = new BasicDBObject();
        try {
            orderQuery.put("_id", new ObjectId(orderId));
        }catch (Exception e){
            log.error("string order id to objectid error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单有误");
        }
        // showKey is cleared and reused as the order projection. The productList.* paths return
        // only those fields of each product entry.
        showKey.clear();
        showKey.put("order_id", "1");
        showKey.put("order_no", "1");
        showKey.put("user_id", "1");
        showKey.put("created_date", "1");
        showKey.put("trade_type", "1");
        showKey.put("payment_account_id", "1");
        showKey.put("productList.team_id", "1");
        showKey.put("productList.corp_code", "1");
        showKey.put("productList.creator_id", "1");
        showKey.put("productList.product_id", "1");
        showKey.put("productList.team_product_id", "1");
        showKey.put("productList.payment_account_id", "1");
        showKey.put("productList.sku_id", "1");
        showKey.put("productList.product_amount", "1");
        showKey.put("productList.product_price", "1");
        showKey.put("productList.product_num", "1");
        DBObject dbObject = null;
        try {
            dbObject = mongoTemplate.getCollection("def_order").findOne(orderQuery, showKey);
        } catch (Exception e) {
            log.error("get order by:" + orderQuery + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("获取订单信息失败");
        }
        if(dbObject == null){
            log.error("not find order by:" + orderQuery);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("未获取到订单信息");
        }
        JSONObject orderInfo = null;
        Object _id = dbObject.get("_id");
        Map map = dbObject.toMap();
        map.put("id", _id.toString());
        map.remove("_id");
        // orderInfo is the stored order, so its own trade_type decides whether anything is
        // charged; an order that is not bankroll returns success without writing flows.
        orderInfo = JSONObject.parseObject(JSON.toJSONString(map));
        try{
            deductionBankroll(orderInfo, true);
        }catch (CommonException e){
            log.error("commonexception error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
        }catch (Exception e){
            log.error("Exception error:" + e.getLocalizedMessage(), e);
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("验证押金失败");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("押金足够");
    }

    /**
     * 获取汇总数据
     */
    private JSONObject getSummary(String teamId,String teamMemberUserId,List<String> userIdList,
                                  String beginDate,String endDate, String type){
        // Totals the flows that match the filters into recharge_amount and consume_amount.
        // teamMemberUserId and userIdList both set user_id; when both are given, the list wins
        // because it is written last.
        JSONObject summaryInfo = new JSONObject();
        BasicDBObject matchQuery = new BasicDBObject();
        if(StringUtils.isNotNull(teamId)){
            matchQuery.put("team_id", teamId);
        }
        if(StringUtils.isNotNull(teamMemberUserId)){
            matchQuery.put("user_id", teamMemberUserId);
        }
        if(userIdList != null && userIdList.size() > 0){
            matchQuery.put("user_id", new BasicDBObject("$in", userIdList));
        }
        // The date bounds here are exclusive and apply to created_date, so a flow stamped exactly
        // at begin_date is not counted.
        if(StringUtils.isNotNull(beginDate) || StringUtils.isNotNull(endDate)){
            BasicDBObject dateQuery = new BasicDBObject();
            if(StringUtils.isNotNull(beginDate)){
                dateQuery.put("$gt", beginDate);
            }
            if(StringUtils.isNotNull(endDate)){
                dateQuery.put("$lt", endDate);
            }
            matchQuery.put("created_date", dateQuery);
        }
        if(StringUtils.isNotNull(type)){
            String[] types = type.split(",");
            if(types.length > 1){
                matchQuery.put("type", new BasicDBObject("$in", types));
            }else if(types.length > 0){
                matchQuery.put("type", type);
            }
        }
        BasicDBObject groupQuery = new BasicDBObject();
        // Grouping by type gives one sum per type; for example, flows of types 1, 2 and 3 produce
        // three result documents.
        groupQuery.put("_id", "$type");
        groupQuery.put("amount", new BasicDBObject("$sum", "$amount"));
        List aggregateList = new ArrayList();
        aggregateList.add(new BasicDBObject("$match", matchQuery));
        aggregateList.add(new BasicDBObject("$group", groupQuery));
        AggregationOutput output = null;
        try {
            output = mongoTemplate.getCollection("def_bankroll_flow").aggregate(aggregateList);
        }catch (Exception e){
            log.error("get summary by:" + aggregateList.toString() + " error:" + e.getLocalizedMessage(), e);
            summaryInfo.put("recharge_amount", 0);
            summaryInfo.put("consume_amount", 0);
            return summaryInfo;
        }
        if(output == null){
            log.error("not get summary data by:" + aggregateList.toString());
            summaryInfo.put("recharge_amount", 0);
            summaryInfo.put("consume_amount", 0);
            return summaryInfo;
        }
        String tempType = null;
        double rechargeAmount = 0.0D;
        double consumeAmount = 0.0D;
        double tempAmount = 0.0D;
        for(DBObject tempDBObject : output.results()){
            tempType = StringUtils.valueOf(tempDBObject.get("_id"));
            tempAmount = NumberUtil.round(tempDBObject.get("amount"), 2);
            // Types 1 and 2, the manual credits and debits, add to recharge_amount; every other
            // type, including type 3 order deductions and refunds, adds to consume_amount. For
            // example, sums of 100 for type 1 and -30 for type 2 give recharge 70, and -80 for
            // type 3 gives consume -80.
            if("1".equals(tempType) || "2".equals(tempType)){
                rechargeAmount = NumberUtil.round(rechargeAmount + tempAmount);
            }else{
                consumeAmount = NumberUtil.round(consumeAmount + tempAmount);
            }
        }
        summaryInfo.put("recharge_amount", rechargeAmount);
        summaryInfo.put("consume_amount", consumeAmount);
        return summaryInfo;
    }

    /**
     * 验证押金是否足够或者下单扣除押金
     * @param orderInfo 订单信息
     * @param isSave 是否保存 false:只是验证押金是否足够, true:验证并保存到数据库
     */
    private void deductionBankroll(JSONObject orderInfo, boolean isSave){
        log.error("order_info:" + orderInfo);
        if(orderInfo == null || orderInfo.isEmpty()){
            throw new CommonException("订单信息有误");
        }
        // user_id is the buyer. It is copied onto each kept order product below, and at the
        // personal level calculateBankroll makes the buyer the owner of the flow in the product's
        // team.
        String orderUserId = orderInfo.getString("user_id");
        String orderId = orderInfo.getString("order_id");
        String orderNo = orderInfo.getString("order_no");
        String corpCode = null;
        String userId = null;
        JSONArray orderProductArray = orderInfo.getJSONArray("productList");
        if(orderProductArray == null || orderProductArray.isEmpty()){
            throw new CommonException("订单商品信息有误");
        }
        String tradeType = orderInfo.getString("trade_type");
        // Only orders with trade_type bankroll are charged. Any other type, or none, returns
        // without checking or writing anything, and callers report that as success.
        if(!"bankroll".equals(tradeType)){
            log.error("order :" + orderInfo.toJSONString() + " trade_type can not verify amount");
            return;
        }
        boolean isOnlinePay = "online".equals(tradeType);
        String pTeamId = null;
        String paymentTeamId = null;
        String paymentAccountId = orderInfo.getString("payment_account_id");
        String teamId = null;
        String teamProductId = null;
        JSONObject orderProductInfo = null;
        List<String> teamIdList = new ArrayList<>();
        List<JSONObject> orderProductList = new ArrayList<>();
        List<ObjectId> teamProductIdList = new ArrayList<>();
        int orderProductLength = orderProductArray.size();
        // First pass over the products. It skips entries with no team_id or no team_product_id,
        // remembers the first team seen, stamps the buyer onto each kept product and collects the
        // distinct team product ids for one batched lookup.
        for(int i = 0; i < orderProductLength; i++){
            orderProductInfo = orderProductArray.getJSONObject(i);
            teamId = orderProductInfo.getString("team_id");
            if(StringUtils.isNull(teamId)){
                log.debug("order id:" + orderId + " product:" + orderProductInfo + " not has team_id");
                continue;
            }
            if(StringUtils.isNull(pTeamId)){
                pTeamId = teamId;
            }
            if(!teamIdList.contains(teamId)){
                teamIdList.add(teamId);
            }
            if(StringUtils.isNull(corpCode)) {
                corpCode = orderProductInfo.getString("corp_code");
                userId = orderProductInfo.getString("creator_id");
            }
            teamProductId = orderProductInfo.getString("team_product_id");
            if(StringUtils.isNull(teamProductId)){
                log.debug("order id:" + orderId + " product:" + orderProductInfo + " not has team_product_id");
                continue;
            }
            if(StringUtils.isNull(paymentAccountId)){
                paymentAccountId = orderProductInfo.getString("payment_account_id");
            }
            orderProductInfo.put("user_id", orderUserId);
            orderProductList.add(orderProductInfo);
            if(!teamProductIdList.contains(new ObjectId(teamProductId))) {
                try {
                    teamProductIdList.add(new ObjectId(teamProductId));
                }catch (Exception e){
                    log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                }
            }
        }
        DBObject dbObject = null;
        JSONObject paymentJo = null;
        JSONObject paymentParam = new JSONObject();
        if(isOnlinePay && StringUtils.isNull(paymentAccountId)){
            paymentParam.clear();
            paymentParam.put("team_id", pTeamId);
            try {
                paymentJo = dataAgent.getData(paymentParam, "/paymentAccount/getHierarchyPaymentAccount");
            }catch (Exception e){
                log.error("get payment error:" + e.getLocalizedMessage(), e);
            }
            if(paymentJo != null){
                paymentTeamId = paymentJo.getString("payment_team_id");
                paymentAccountId = paymentJo.getString("payment_account_id");
            }
        }else if(isOnlinePay && StringUtils.isNotNull(paymentAccountId)){
            BasicDBObject paymentAccountQuery = new BasicDBObject();
            BasicDBObject accountShowKey = new BasicDBObject();
            accountShowKey.put("team_id", "1");
            try {
                paymentAccountQuery.put("_id", new ObjectId(paymentAccountId));
                dbObject = mongoTemplate.getCollection("def_payment_account").findOne(paymentAccountQuery, accountShowKey);
                paymentJo = new JSONObject();
                paymentTeamId = StringUtils.valueOf(dbObject.get("team_id"));
                paymentJo.put("payment_team_id", paymentTeamId);
                paymentJo.put("payment_account_id", paymentAccountId);
            }catch (Exception e){
                log.error("get payment info by:" + paymentAccountQuery + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("获取收款信息失败");
            }
        }
        if(isOnlinePay && StringUtils.isNull(paymentAccountId)){
            log.error("order id:" + orderId + " not use bankroll");
            return;
        }
        // If no product had both ids there is nothing to price, so the call fails instead of
        // passing unchecked.
        if(teamProductIdList.size() <= 0){
            throw new CommonException("未发现团队商品");
        }
        DBObject teamProductQuery = new BasicDBObject();
        // A single id is matched directly; several are matched through $in.
        if(teamProductIdList.size() > 1) {
            teamProductQuery.put("_id", new BasicDBObject("$in", teamProductIdList.toArray()));
        }else{
            teamProductQuery.put("_id", teamProductIdList.get(0));
        }
        // The same projection is reused for the second team product query further down.
        BasicDBObject showKey = new BasicDBObject();
        showKey.put("team_id", "1");
        showKey.put("product_id", "1");
        showKey.put("team_sku_list", "1");
        showKey.put("team_commission_rule_id", "1");
        showKey.put("from_team_product_id", "1");
        showKey.put("from_team_list", "1");
        showKey.put("team_stock_list", "1");
        showKey.put("team_product_price", "1");
        showKey.put("product_price", "1");
        DBCursor dbCursor = null;
        try {
            dbCursor = mongoTemplate.getCollection("def_team_product").find(teamProductQuery, showKey);
        }catch (Exception e){
            log.error("get team product by:" + teamProductQuery + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("查询团队商品失败");
        }
        if(dbCursor == null){
            log.error("not find team product by:" + teamProductQuery);
            throw new CommonException("未查询到团队商品");
        }
        Object _id = null;
        String productId = null;
        String skuId = null;
        String stockSkuId = null;
        String stockTeamId = null;
        String tempStockTeamId = null;
        List<TeamProductHierarchy> hierarchyList = new ArrayList<>();
        TeamProductHierarchy teamProductHierarchyBean = null;
        StringBuilder mapKey = new StringBuilder();
        Map<String, JSONObject> teamProductMap = new HashMap<>();
        List<DBObject> teamProductQueryList = new ArrayList<>();
        int length = 0;
        JSONObject tempInfo = null;
        JSONArray teamProductHierarchy = null;
        JSONObject teamProductInfo = null;
        Map map = null;
        boolean isFindPaymentTeam = false;
        boolean isFindStockTeam = false;
        boolean hasSetStock = false;
        JSONArray productStockArray = null;
        Map<String, DBObject> teamProductDbMap = new HashMap<>();
        // Indexes the fetched team products by their id string so that each order product can find
        // its own record.
        while(dbCursor.hasNext()) {
            dbObject = dbCursor.next();
            teamProductDbMap.put(dbObject.get("_id").toString(), dbObject);
        }
        // 同一团队商品的每个订单商品(如不同规格)各自计算押金
        for(JSONObject tempOrderProductInfo : orderProductList) {
            isFindPaymentTeam = false;
            isFindStockTeam = false;
            // An order product whose team product was not returned is skipped and charges nothing.
            dbObject = teamProductDbMap.get(tempOrderProductInfo.getString("team_product_id"));
            if(dbObject == null){
                continue;
            }
            _id = dbObject.get("_id");
            teamProductId = _id.toString();
            map = dbObject.toMap();
            map.remove("_id");
            map.put("id", _id.toString());
            teamProductInfo = JSONObject.parseObject(JSON.toJSONString(map));
            // from_team_list is read as the chain of upstream teams. A missing list becomes empty,
            // so only the personal level is charged.
            teamProductHierarchy = JSONArray.parseArray(JSON.toJSONString(dbObject.get("from_team_list")));
            if(teamProductHierarchy == null){
                teamProductHierarchy = new JSONArray();
            }
            productStockArray = JSONArray.parseArray(JSON.toJSONString(dbObject.get("team_stock_list")));
            orderProductInfo = tempOrderProductInfo;
            skuId = orderProductInfo.getString("sku_id");
            // A product without a SKU uses the key default, matched case-insensitively against the
            // sku_id values in team_stock_list.
            if(StringUtils.isNull(skuId)){
                skuId = "default";
            }
            paymentAccountId = orderProductInfo.getString("payment_account_id");
            tempStockTeamId = null;
            if(productStockArray != null && productStockArray.size() > 0){
                length = productStockArray.size();
                for(int i = 0; i < length; i++){
                    tempInfo = productStockArray.getJSONObject(i);
                    if(tempInfo == null || tempInfo.isEmpty()){
                        log.error("index:" + i + " data is null");
                        continue;
                    }
                    stockSkuId = tempInfo.getString("sku_id");
                    // The first stock entry for this SKU decides the shipping team; its team_id is
                    // also written onto the order product as stock_team_id.
                    if(StringUtils.isNull(stockSkuId) || !skuId.equalsIgnoreCase(stockSkuId)){
                        continue;
                    }
                    tempStockTeamId = tempInfo.getString("team_id");
                    orderProductInfo.put("stock_team_id", tempStockTeamId);
                    // An empty team id counts as no stock team, so it compares equal to a product
                    // that has no stock entry at all.
                    if("".equals(tempStockTeamId)){
                        tempStockTeamId = null;
                    }
                    // Only the first processed product sets stockTeamId; every later product is
                    // compared against it.
                    if(!hasSetStock) {
                        stockTeamId = tempStockTeamId;
                    }
                    break;
                }
            }
            // All products of one order must ship from the same team. For example, a first product
            // stocked by team X and a second by team Y throws; null matches null.
            if(hasSetStock && !org.apache.commons.lang3.StringUtils.equals(stockTeamId, tempStockTeamId)){
                log.error("stockteamid:" + stockTeamId + " not equals current stock team id:" + tempStockTeamId);
                throw new CommonException("同一单中只能选择同一团队发货的商品");
            }
            hasSetStock = true;
            mapKey.setLength(0);
            teamId = orderProductInfo.getString("team_id");
            productId = orderProductInfo.getString("product_id");
            // teamProductMap uses team-product keys, the same key calculateBankroll builds, so the
            // personal level finds the order product's own team product.
            mapKey.append(teamId).append("-").append(productId);
            teamProductHierarchyBean = null;
            teamProductMap.put(mapKey.toString(), teamProductInfo);
            if(isOnlinePay && paymentTeamId.equals(stockTeamId)){
                continue;
            }
            if("bankroll".equals(tradeType) || StringUtils.isNull(paymentTeamId)) {
                teamProductHierarchyBean = new TeamProductHierarchy(orderProductInfo,
                        "personal",teamId,productId, orderId, orderNo);
            }
            length = teamProductHierarchy.size();
            // Walks from_team_list from the last entry to the first and appends a team level for
            // each from_team_id; the step after the stock team has been appended stops the walk.
            // For example, the list A, B, C with stock team B appends C, then B, and stops before
            // A; with no stock team all three are appended.
            for(int i = length - 1; i >= 0; i--){
                tempInfo = teamProductHierarchy.getJSONObject(i);
                if(tempInfo == null || tempInfo.isEmpty()){
                    log.error("order id:" + orderId + " product id:" + teamProductId
                            + " from_team_list error:" + teamProductHierarchy.toJSONString());
                    // An entry without from_team_id aborts the whole order instead of charging
                    // part of the chain.
                    throw new CommonException("团队商品信息有误");
                }
                teamId = tempInfo.getString("from_team_id");
                if(StringUtils.isNull(teamId)){
                    log.error("order id:" + orderId + " product id:" + teamProductId
                            + " from_team_list error:" + teamProductHierarchy.toJSONString());
                    throw new CommonException("团队商品信息有误");
                }
                if(isOnlinePay && paymentTeamId.equals(teamId)){
                    isFindPaymentTeam = true;
                }
                if(isOnlinePay && !isFindPaymentTeam) {
                    continue;
                }
                if(isFindStockTeam){
                    break;
                }
                if(StringUtils.isNotNull(stockTeamId) && stockTeamId.equals(teamId)){
                    isFindStockTeam = true;
                }
                // Each upstream level needs its own team product record for pricing; these queries
                // are run together after the loop.
                teamProductQuery = new BasicDBObject();
                teamProductQuery.put("team_id", teamId);
                teamProductQuery.put("product_id", orderProductInfo.getString("product_id"));
                teamProductQueryList.add(teamProductQuery);
                if(teamProductHierarchyBean == null){
                    teamProductHierarchyBean = new TeamProductHierarchy(orderProductInfo, "team", teamId,
                            productId, orderId, orderInfo.getString("order_no"));
                }else{
                    teamProductHierarchyBean = teamProductHierarchyBean.put("team", teamId, productId);
                }
            }
            if(teamProductHierarchyBean != null){
                hierarchyList.add(teamProductHierarchyBean);
            }
        }
        // In check-only mode with no chains there is nothing to price, so the check passes. In
        // save mode the code goes on and still stamps the order.
        if(!isSave && hierarchyList.size() <= 0){
            return;
        }
        if(teamProductQueryList.size() > 0){
            if(teamProductQueryList.size() > 1){
                // One $or over every team-product pair fetches all upstream records in a single
                // query, and each is added to teamProductMap under its team-product key.
                teamProductQuery = new BasicDBObject("$or", teamProductQueryList);
            }else{
                teamProductQuery = teamProductQueryList.get(0);
            }
            try{
                dbCursor = mongoTemplate.getCollection("def_team_product").find(teamProductQuery, showKey);
            }catch (Exception e){
                log.error("get hierarchy team product by:" + teamProductQuery + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("查询团队商品失败");
            }
            if(dbCursor == null){
                log.error("get hierarchy team product by:" + teamProductQuery);
                throw new CommonException("查询团队商品失败");
            }
            while(dbCursor.hasNext()) {
                dbObject = dbCursor.next();
                _id = dbObject.get("_id");
                teamId = StringUtils.valueOf(dbObject.get("team_id"));
                productId = StringUtils.valueOf(dbObject.get("product_id"));
                map = dbObject.toMap();
                map.remove("_id");
                map.put("id", _id.toString());
                teamProductInfo = JSONObject.parseObject(JSON.toJSONString(map));
                mapKey.setLength(0);
                mapKey.append(teamId).append("-").append(productId);
                teamProductMap.put(mapKey.toString(), teamProductInfo);
            }
        }
        Double bankroll = null;
        BankrollFlow bankrollFlow = null;
        BankrollFlow parentBankrollFlow = null;
        List<BankrollFlow> bankrollFlowList = new ArrayList<>();
        // userBankrollMap adds up, per team-user key, the total absolute deposit that member must
        // cover across all products and levels; for example, flows of -80 and -45 for the same
        // member total 125.
        Map<String, Double> userBankrollMap = new HashMap<>();
        List<DBObject> batchUpdateList = new ArrayList<>();
        List<DBObject> batchUpdateOrderList = new ArrayList<>();
        BasicDBObject batchUpdateItem = null;
        BasicDBObject updateItem = null;
        BasicDBObject updateQuery = null;
        String orderDateTime = orderInfo.getString("created_date");
        List<Object> bankrollFlowIdList = new ArrayList<>();
        for(TeamProductHierarchy temp : hierarchyList) {
            if(temp == null){
                log.error("data is null");
                throw new CommonException("判断押金是否足够失败");
            }
            parentBankrollFlow = null;
            // The chain head, the personal level created for each product, is priced first.
            bankrollFlow = calculateBankroll(temp, teamProductMap);
            if (bankrollFlow != null) {
                parentBankrollFlow = bankrollFlow;
                // For the head, sale_amount is the order product's amount and income_amount is
                // that amount plus the negative deposit; for example, 100 + (-80) gives 20.
                bankrollFlow.setSale_amount(bankrollFlow.getProduct_amount());
                bankrollFlow.setIncome_amount(NumberUtil.round(bankrollFlow.getProduct_amount() + bankrollFlow.getAmount()));
                bankrollFlow.setOrder_datetime(orderDateTime);
                bankrollFlowList.add(bankrollFlow);
                mapKey.setLength(0);
                mapKey.append(bankrollFlow.getTeam_id()).append("-").append(bankrollFlow.getUser_id());
                if (userBankrollMap.containsKey(mapKey.toString())) {
                    bankroll = userBankrollMap.get(mapKey.toString());
                } else {
                    bankroll = new Double(0.0D);
                }
                bankroll += Math.abs(bankrollFlow.getAmount());
                bankroll = NumberUtil.round(bankroll.doubleValue());
                userBankrollMap.put(mapKey.toString(), bankroll);
                if (isSave) {
                    bankrollFlowIdList.add(bankrollFlow.get_id());
                    // Personal levels also write the deposit as a positive bankroll_amount onto
                    // the matching order product entry, through the positional $ operator on
                    // productList.
                    if("personal".equals(temp.getType())) {
                        updateQuery = new BasicDBObject();
                        updateQuery.put("order_id", orderId);
                        updateQuery.put("productList.product_id", bankrollFlow.getProduct_id());
                        updateItem = new BasicDBObject("productList.$.bankroll_amount", -bankrollFlow.getAmount());
                        batchUpdateItem = new BasicDBObject();
                        batchUpdateItem.put("q", updateQuery);
                        batchUpdateItem.put("u", new BasicDBObject("$set", updateItem));
                        batchUpdateItem.put("upsert",true);
                        batchUpdateItem.put("multi",false);
                        batchUpdateOrderList.add(batchUpdateItem);
                    }
                }
            }
            // Then each further level yielded by the chain is priced. A level's income_amount is
            // the previous level's amount minus its own; for example, a parent of -80 and this
            // level at -70 give -10. sale_amount is its deposit as a positive number.
            for(TeamProductHierarchy middle : temp){
                if (middle == null) {
                    log.error("middle data is null");
                    throw new CommonException("判断押金是否足够失败");
                }
                bankrollFlow = calculateBankroll(middle, teamProductMap);
                if (bankrollFlow != null) {
                    if (parentBankrollFlow != null) {
                        bankrollFlow.setIncome_amount(NumberUtil.round(parentBankrollFlow.getAmount() - bankrollFlow.getAmount()));
                    } else {
                        bankrollFlow.setIncome_amount(NumberUtil.round(bankrollFlow.getProduct_amount() + bankrollFlow.getAmount()));
                    }
                    bankrollFlow.setSale_amount(-bankrollFlow.getAmount());
                    bankrollFlow.setOrder_datetime(orderDateTime);
                    bankrollFlowList.add(bankrollFlow);
                    mapKey.setLength(0);
                    mapKey.append(bankrollFlow.getTeam_id()).append("-").append(bankrollFlow.getUser_id());
                    if (userBankrollMap.containsKey(mapKey.toString())) {
                        bankroll = userBankrollMap.get(mapKey.toString());
                    } else {
                        bankroll = new Double(0.0D);
                    }
                    bankroll += Math.abs(bankrollFlow.getAmount());
                    bankroll = NumberUtil.round(bankroll.doubleValue());
                    userBankrollMap.put(mapKey.toString(), bankroll);
                    if (isSave) {
                        bankrollFlowIdList.add(bankrollFlow.get_id());
                        if("personal".equals(middle.getType())) {
                            updateQuery = new BasicDBObject();
                            updateQuery.put("order_id", orderId);
                            updateQuery.put("productList.product_id", bankrollFlow.getProduct_id());
                            updateItem = new BasicDBObject("productList.$.bankroll_amount", -bankrollFlow.getAmount());
                            batchUpdateItem = new BasicDBObject();
                            batchUpdateItem.put("q", updateQuery);
                            batchUpdateItem.put("u", new BasicDBObject("$set", updateItem));
                            batchUpdateItem.put("upsert",true);
                            batchUpdateItem.put("multi",false);
                            batchUpdateOrderList.add(batchUpdateItem);
                        }
                    }
                }
                // parentBankrollFlow follows the last level even when that level produced no flow,
                // so the level after a skipped one falls back to product amount plus its own
                // amount.
                parentBankrollFlow = bankrollFlow;
            }
        }
        String[] teamUserIds = null;
        BasicDBList amountQueryList = null;
        BasicDBObject userAmountQuery = null;
        List<DBObject> userAmountQueryList = new ArrayList<>();
        // Each key is split at '-' back into team id and user id. That gives one balance condition
        // per member and, when saving, one $inc.
        for(String teamUser : userBankrollMap.keySet()){
            teamUserIds = teamUser.split("-");
            userAmountQuery = new BasicDBObject();
            userAmountQuery.put("team_id", teamUserIds[0]);
            userAmountQuery.put("user_id", teamUserIds[1]);
            amountQueryList = new BasicDBList();
            // A member is short when the stored amount is below the required total or the record
            // has no amount; for example, a balance of 100 against 125 required matches and fails
            // the check.
            amountQueryList.add(new BasicDBObject("amount", new BasicDBObject("$lt", userBankrollMap.get(teamUser))));
            amountQueryList.add(new BasicDBObject("amount", new BasicDBObject("$exists", false)));
            userAmountQuery.put("$or", amountQueryList);
            userAmountQueryList.add(userAmountQuery);
            if(isSave){
                updateQuery = new BasicDBObject();
                updateQuery.put("team_id", teamUserIds[0]);
                updateQuery.put("user_id", teamUserIds[1]);
                // The $inc takes off the whole total in one step. upsert creates a member record
                // if none matches, and such a record starts at minus the total.
                updateItem = new BasicDBObject("$inc", new BasicDBObject("amount", -userBankrollMap.get(teamUser)));
                batchUpdateItem = new BasicDBObject();
                batchUpdateItem.put("q", updateQuery);
                batchUpdateItem.put("u", updateItem);
                batchUpdateItem.put("upsert",true);
                batchUpdateItem.put("multi",true);
                batchUpdateList.add(batchUpdateItem);
            }
        }
        // All member conditions are joined by $or, so a single short member is enough to report
        // insufficient funds for the whole order.
        if(userAmountQueryList.size() > 0) {
            userAmountQuery = new BasicDBObject();
            userAmountQuery.put("$or", userAmountQueryList);
            showKey.clear();
            showKey.put("name", "1");
            showKey.put("team_name", "1");
            try {
                dbCursor = mongoTemplate.getCollection("def_team_member").find(userAmountQuery, showKey);
            } catch (Exception e) {
                log.error("get team member by:" + userAmountQuery + " error:" + e.getLocalizedMessage(), e);
                // In save mode, failures of this check are only logged and the deduction goes
                // ahead; in check-only mode they throw.
                if(!isSave) {
                    throw new CommonException("验证押金是否足够失败");
                }
            }
            if (dbCursor == null) {
                log.error("not found team member by:" + userAmountQuery);
                if(!isSave) {
                    throw new CommonException("验证押金是否足够失败");
                }
            }
            int count = 0;
            try {
                count = dbCursor.count();
            } catch (Exception e) {
                log.error("get team member by:" + userAmountQuery + " error:" + e.getLocalizedMessage(), e);
                if(!isSave) {
                    throw new CommonException("押金验证失败");
                }
            }
            if (count > 0) {
                log.error("query info:" + userAmountQuery.toJson() + " bankroll:" + JSON.toJSONString(dbCursor));
                if(!isSave) {
                    throw new CommonException("押金不足");
                }
            }
        }
        // Check-only mode ends here; nothing below runs unless isSave is true.
        if(!isSave){
            return;
        }
        String phone = null;
        // When a stock team is known, its leader's phone is looked up so that the order can carry
        // stock_phone; if any lookup fails, the field is left out.
        if(StringUtils.isNotNull(stockTeamId)){
            JSONObject teamParam = new JSONObject();
            teamParam.put("team_id", stockTeamId);
            JSONObject teamInfo = null;
            try {
                teamInfo = teamAgent.getData(teamParam, "/team/queryTeamByIdWithNothing");
            }catch (Exception e){
                log.error("get team error:" + e.getLocalizedMessage(), e);
            }
            if(teamInfo != null && !teamInfo.isEmpty()) {
                teamInfo = teamInfo.getJSONObject("message");
                if(teamInfo != null && !teamInfo.isEmpty()){
                    String leaderId = teamInfo.getString("leader");
                    JSONObject user_param = new JSONObject();
                    user_param.put("user_id", leaderId);
                    JSONObject user_info = null;
                    try {
                        user_info = userAgent.getData(user_param, "/user/info");
                    }catch (Exception e){
                        log.error("get user error:" + e.getLocalizedMessage(), e);
                    }
                    if(user_info != null && !user_info.isEmpty()){
                        user_info = user_info.getJSONObject("user");
                    }
                    if(user_info != null && !user_info.isEmpty()){
                        phone = user_info.getString("phone");
                    }
                }
            }
        }
        // Every saved order gets bankroll_status 2 and stock_team_id, which may be null.
        updateItem = new BasicDBObject();
        updateItem.put("bankroll_status","2");
        updateItem.put("stock_team_id", stockTeamId);
        if(StringUtils.isNotNull(phone)){
            updateItem.put("stock_phone", phone);
        }
        // With no per-product deposit updates, the order is matched by _id. Otherwise a final
        // multi update on order_id is added to the batch, so one update command sets both the
        // product deposits and the order status.
        if(batchUpdateOrderList.size() <= 0){
            try{
                BasicDBObject updateOrderQuery = new BasicDBObject();
                updateOrderQuery.put("_id", new ObjectId(orderId));
                BasicDBObject updateData = new BasicDBObject("$set", updateItem);
                mongoTemplate.getCollection("def_order").update(updateOrderQuery, updateData);
            }catch (Exception e){
                log.error("update order query by:" + updateQuery.toJson() +
                        " item:" + updateItem.toJson() + " error:" + e.getLocalizedMessage(), e);
            }
        }else {
            updateQuery = new BasicDBObject();
            updateQuery.put("order_id", orderId);
            batchUpdateItem = new BasicDBObject();
            batchUpdateItem.put("q", updateQuery);
            batchUpdateItem.put("u", new BasicDBObject("$set", updateItem));
            batchUpdateItem.put("upsert", true);
            batchUpdateItem.put("multi", true);
            batchUpdateOrderList.add(batchUpdateItem);
            DBObject command = new BasicDBObject();
            command.put("update", "def_order");
            command.put("updates", batchUpdateOrderList);
            // ordered false lets the remaining updates run when one of them fails.
            command.put("ordered", false);
            CommandResult commandResult = null;
            log.error("order command:" + ((BasicDBObject) command).toJson());
            try {
                commandResult = mongoTemplate.getDb().command(command);
            } catch (Exception e) {
                log.error("update order error:" + e.getLocalizedMessage(), e);
                throw new CommonException("修改团员押金失败");
            }
        }
        if(bankrollFlowList.size() > 0) {
            try {
                // Flows are inserted only after the order has been stamped. An insert failure
                // throws before any member balance changes.
                mongoTemplate.insertAll(bankrollFlowList);
            } catch (Exception e) {
                log.error("save bankroll error:" + e.getLocalizedMessage(), e);
                throw new CommonException("保存押金记录失败");
            }
        }
        if(batchUpdateList.size() > 0) {
            DBObject command = new BasicDBObject();
            command.put("update", "def_team_member");
            command.put("updates", batchUpdateList);
            command.put("ordered", false);
            CommandResult commandResult = null;
            log.error("command:" + ((BasicDBObject) command).toJson());
            try {
                commandResult = mongoTemplate.getDb().command(command);
            } catch (Exception e) {
                log.error("update team member amout error:" + e.getLocalizedMessage(), e);
                throw new CommonException("修改团员押金失败");
            }
            // n in the command result is the number of documents matched. When it is zero, the
            // method returns before the flows are marked, so they stay at status 1.
            if (commandResult == null || commandResult.get("n") == null ||
                    commandResult.getInt("n", 0) <= 0) {
                log.error("update team member amount error by:" + JSON.toJSONString(command));
                return;
            }
        }
        if(bankrollFlowIdList.size() > 0) {
            updateItem = new BasicDBObject();
            // Status 2 marks every flow of this order as applied, once the balances have been
            // updated.
            updateItem.put("$set", new BasicDBObject("status", "2"));
            updateQuery = new BasicDBObject();
            updateQuery.put("_id", new BasicDBObject("$in", bankrollFlowIdList));
            try {
                mongoTemplate.getCollection("def_bankroll_flow").updateMulti(updateQuery, updateItem);
            } catch (Exception e) {
                log.error("update bankroll flow status to 2 error:" + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * 计算押金
     * @param hierarchy 定义机构层级对象
     * @return 生成的押金记录
     */
    private BankrollFlow calculateBankroll(TeamProductHierarchy hierarchy,
                                           Map<String, JSONObject> teamProductMap){
        // Builds one deposit flow for a single level of a chain, or returns null when that level
        // owes nothing.
        StringBuilder mapKey = new StringBuilder();
        mapKey.append(hierarchy.getTeamId()).append("-").append(hierarchy.getProductId());
        JSONObject teamProductInfo = teamProductMap.get(mapKey.toString());
        String childTeamId = null;
        // The child team passed to the scale lookup is the level's own team for personal, and the
        // team of the next link for team levels; a team level with no next link produces no flow.
        if("personal".equals(hierarchy.getType())){
            childTeamId = hierarchy.getTeamId();
        }else{
            TeamProductHierarchy nextHierarchy = hierarchy.getNext();
            if(nextHierarchy == null){
                return null;
            }
            childTeamId = nextHierarchy.getTeamId();
        }
        String skuId = hierarchy.getOrderProductInfo().getString("sku_id");
        JSONObject param = new JSONObject();
        param.put("team_id", hierarchy.getTeamId());
        param.put("sku_id", skuId);
        param.put("product_id", hierarchy.getProductId());
        param.put("team_product", teamProductInfo);
        double orderProductAmount = 0.0d;
        int qty = hierarchy.getOrderProductInfo().getIntValue("product_num");
        // Team levels are priced at the remote per-team SKU price; personal levels use the order
        // product's own product_price. In both cases the amount is price times product_num; for
        // example, 50 × 2 = 100.
        if("team".equals(hierarchy.getType())){
            JSONObject priceInfo = null;
            try {
                priceInfo = dataAgent.getData(param, "/teamProduct/getTeamSkuPrice");
            }catch (Exception e){
                log.error("get team product price by:" + param + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("获取团队商品价格失败");
            }
            if(priceInfo == null || priceInfo.isEmpty()){
                log.error("not get team product by:" + param);
                throw new CommonException("未获取到团队商品价格");
            }
            double price = NumberUtil.round(priceInfo.getDoubleValue("team_sku_price"));
            orderProductAmount = NumberUtil.round(price * qty);
            // teamProductInfo is the shared map entry, so user_id is removed for team levels and
            // set to the buyer for personal ones before the scale lookup and the flow owner read
            // it.
            teamProductInfo.remove("user_id");
        }else{
            teamProductInfo.put("user_id", hierarchy.getOrderProductInfo().getString("user_id"));
            double price = NumberUtil.round(hierarchy.getOrderProductInfo().getDoubleValue("product_price"));
            orderProductAmount = NumberUtil.round(price * qty);
        }
        teamProductInfo.put("commission_type", hierarchy.getType());
        // A negative price or quantity aborts the whole order instead of creating a credit.
        if(orderProductAmount < 0){
            log.error("order product amount mast more then 0");
            throw new CommonException("订单商品金额有误");
        }
        double scale = 0.0D;
        boolean needSearchScale = true;
        // 个人且订单商品已带回佣比时不用再搜索
        if("personal".equals(hierarchy.getType()) &&
                hierarchy.getOrderProductInfo().containsKey("commission_scale")) {
            needSearchScale = false;
            scale = NumberUtil.round(hierarchy.getOrderProductInfo().getDoubleValue("commission_scale"), 4);
        }
        // A failed lookup is only logged and leaves scale at 0, which charges the full amount.
        if(needSearchScale) {
            try {
                scale = userRedisUtils.getScale(teamProductInfo, childTeamId);
            } catch (Exception e) {
                log.error("get scale error:" + e.getLocalizedMessage(), e);
            }
        }
        // 金额为0或回佣比超出范围直接返回空
        if(orderProductAmount == 0.0D || (scale > 1.0D) || (scale < 0.0D)){
            return null;
        }
        // The deposit share is one minus the commission scale. A scale of 0.2 on an amount of 100
        // gives 0.8 and a deposit of 80; a scale of 1 gives 0 and no flow.
        scale = NumberUtil.round(1 - scale);
        long currentDateTimeLong = System.currentTimeMillis();
        String tempUserId = teamProductInfo.getString("user_id");
        double bankrollAmount = NumberUtil.round((orderProductAmount * scale));
        if(bankrollAmount == 0.0D){
            return null;
        }
        String no = "BKL" + TimeUtils.getTime(currentDateTimeLong, TimeUtils.DATETIME_FORMAT_DATE_NO) +
                RandomStringUtils.random(5, true, false).toUpperCase();
        String currentDateTime = TimeUtils.getTime(currentDateTimeLong);
        BankrollFlow bankrollFlow = new BankrollFlow();
        bankrollFlow.set_id(new ObjectId());
        bankrollFlow.setCreator_id(tempUserId);
        bankrollFlow.setCreated_date(currentDateTime);
        bankrollFlow.setModifier_id(tempUserId);
        bankrollFlow.setModified_date(currentDateTime);
        bankrollFlow.setBankroll_type(hierarchy.getType());
        bankrollFlow.setType("3");
        bankrollFlow.setNo(no);
        bankrollFlow.setStatus("1");
        // Stored as a negative debit; deductionBankroll uses its absolute value when it totals
        // what each member must cover.
        bankrollFlow.setAmount(-bankrollAmount);
        bankrollFlow.setTeam_id(hierarchy.getTeamId());
        bankrollFlow.setUser_id(tempUserId);
        bankrollFlow.setProduct_id(hierarchy.getProductId());
        bankrollFlow.setOrder_id(hierarchy.getOrderId());
        bankrollFlow.setOrder_no(hierarchy.getOrderNo());
        // product_amount is copied from the order product, not recomputed; deductionBankroll uses
        // it for sale_amount and income_amount.
        bankrollFlow.setProduct_amount(hierarchy.getOrderProductInfo().getDoubleValue("product_amount"));
        bankrollFlow.setScale(scale);
        bankrollFlow.setRemark("由订单：" + hierarchy.getOrderNo() + " 生成");
        return bankrollFlow;
    }

    @Override
    public DataResponse refund(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject param = dataRequest.getData();
        String order_id = param.getString("order_id"); //订单ID
        if(StringUtils.isNull(order_id)){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("请登陆再充值");
        }
        String product_id = param.getString("product_id"); //商品ID
        Collection<BankrollFlow> bankrollFlows = new ArrayList<>();
        List<BasicDBObject> teamMemberUpdateList = new ArrayList<>();
        List<BasicDBObject> bankrollFlowUpdateList = new ArrayList<>();
        BasicDBObject query = new BasicDBObject();
        query.put("order_id", order_id);//订单ID
        if(StringUtils.isNotNull(product_id)){//商品ID
            query.put("product_id",product_id);
        }
        BasicDBObject refund_query = new BasicDBObject(query);
        refund_query.put("amount", new BasicDBObject("$gt", 0));//已退款的流水金额为正
        // Any positive flow for this order and product means a refund was already written, so a
        // second refund is refused; deductions from calculateBankroll are always negative.
        if(mongoTemplate.getCollection("def_bankroll_flow").count(refund_query) > 0){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("订单已退款");
        }
        // Reads every flow of the order with all fields and maps each back into a BankrollFlow
        // through fastjson.
        DBCursor cursor = mongoTemplate.getCollection("def_bankroll_flow").find(query);
        while(cursor.hasNext()){
            DBObject object = cursor.next();
            BankrollFlow bankrollFlow = JSON.parseObject(JSON.toJSONString(object),BankrollFlow.class);
            // A fresh _id makes each copy a new record instead of overwriting the original.
            bankrollFlow.set_id(new ObjectId());
            bankrollFlow.setCreated_date(TimeUtils.getCurrentTimeInString());
            bankrollFlow.setModified_date(TimeUtils.getCurrentTimeInString());
            String no = "BKL" + TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATETIME_FORMAT_DATE_NO) +
                    RandomStringUtils.random(5, true, false).toUpperCase();
            bankrollFlow.setNo(no);//单号不同
            bankrollFlow.setType("3");
            bankrollFlow.setStatus("1");//初始化为待执行
            bankrollFlow.setRemark("由订单："+bankrollFlow.getOrder_no()+"退款生成");//生成备注信息
            bankrollFlow.setOrder_datetime(TimeUtils.getCurrentTimeInString());
            // Math.abs, then BigDecimal HALF_UP to two places: a stored -80 becomes 80.0, which is
            // both the refund flow's amount and the balance increment.
            Double amount = Math.abs(bankrollFlow.getAmount());
            amount = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
            bankrollFlow.setAmount(amount);//金额取正
            // income_amount and sale_amount change sign in the same way; for example, an income of
            // 20 becomes -20.
            Double income_amount = -bankrollFlow.getIncome_amount();
            income_amount = new BigDecimal(income_amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
            bankrollFlow.setIncome_amount(income_amount);
            Double sale_amount = -bankrollFlow.getSale_amount();
            sale_amount = new BigDecimal(sale_amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
            bankrollFlow.setSale_amount(sale_amount);
            bankrollFlows.add(bankrollFlow);
            Query teamMemberQuery = new Query().addCriteria(Criteria.where("team_id").is(bankrollFlow.getTeam_id())).addCriteria(Criteria.where("user_id").is(bankrollFlow.getUser_id()));//更新team_member的条件
            Update teamMemberUpdate = new Update();
            teamMemberUpdate.inc("amount",amount);
            BasicDBObject teamMemberUpdateItem = new BasicDBObject();
            teamMemberUpdateItem.put("q", teamMemberQuery.getQueryObject());
            teamMemberUpdateItem.put("u", teamMemberUpdate.getUpdateObject());
            teamMemberUpdateItem.put("upsert", false);
            // multi true credits every member record with this team and user; upsert false means a
            // missing member record is not created.
            teamMemberUpdateItem.put("multi", true);
            teamMemberUpdateList.add(teamMemberUpdateItem);

            Query bankrollFlowQuery = new Query().addCriteria(Criteria.where("_id").is(bankrollFlow.get_id()));//更新def_bankroll_flow的条件
            Update bankrollFlowUpdate = new Update();
            bankrollFlowUpdate.set("status","2");//变为执行状态
            BasicDBObject bankrollFlowUpdateItem = new BasicDBObject();
            bankrollFlowUpdateItem.put("q", bankrollFlowQuery.getQueryObject());
            bankrollFlowUpdateItem.put("u", bankrollFlowUpdate.getUpdateObject());
            bankrollFlowUpdateItem.put("upsert", false);
            bankrollFlowUpdateItem.put("multi", true);
            bankrollFlowUpdateList.add(bankrollFlowUpdateItem);
        }
        // The copies are inserted before any balance changes; an insert failure returns an error
        // with nothing else written.
        if(bankrollFlows.size()>0) {
            try {
                mongoTemplate.insert(bankrollFlows, BankrollFlow.class);
            }catch (Exception e){
                log.error("save error:" + e.getLocalizedMessage(), e);
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("退款失败");
            }
        }
        if (teamMemberUpdateList.size() > 0) {
            DBObject teamMemberCommand = new BasicDBObject();
            teamMemberCommand.put("update", "def_team_member");
            teamMemberCommand.put("updates", teamMemberUpdateList);
            // ordered true stops the batch at the first failing update.
            teamMemberCommand.put("ordered", true);
            mongoTemplate.getCollection("def_team_member").getDB().command(teamMemberCommand);
            //同时退款时，订单状态也改变
            BasicDBObject order_query = new BasicDBObject("order_id", order_id);
            BasicDBObject update = new BasicDBObject();
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("refund_date",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            // pay_status 3 is set both at the top level and inside pay_info, with refund_date in
            // TimeUtils' date format; the order is matched by its order_id field.
            basicDBObject.put("pay_status","3");
            basicDBObject.put("pay_info.pay_status","3");
            update.put("$set", basicDBObject);
            mongoTemplate.getCollection("def_order").update(order_query, update);
        }
        if (bankrollFlowUpdateList.size() > 0) {
            DBObject bankrollFlowCommand = new BasicDBObject();
            bankrollFlowCommand.put("update", "def_bankroll_flow");
            bankrollFlowCommand.put("updates", bankrollFlowUpdateList);
            bankrollFlowCommand.put("ordered", true);
            // Last, each refund copy is marked status 2; this runs after the member balances have
            // been credited.
            mongoTemplate.getCollection("def_bankroll_flow").getDB().command(bankrollFlowCommand);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("退款成功");
    }

}
