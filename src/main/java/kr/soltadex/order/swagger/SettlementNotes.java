/*
 * Holds sample request bodies for the settlement endpoints as HTML text. Each constant starts with
 * the label "测试参数" (test parameters), then a JSON-like envelope of id, method, sign, source,
 * timestamp and access_key around a data object with that endpoint's own fields, with <br> tags
 * marking line breaks. Field values are Chinese descriptions of what to send, not real data. Every
 * constant is a compile-time constant expression, so it can serve as an annotation value and is
 * copied into each class that references it; those classes must be rebuilt after an edit.
 */
package kr.soltadex.order.swagger;

public final class SettlementNotes {

    /**
     * Sample for creating a settlement bill: the logged-in user, the team being settled, and start
     * and end dates in yyyy-MM-dd. Its two selection arrays each hold either one {"is_all":"Y"}
     * entry meaning select all, or entries naming a sub-team (link key plus from and to team keys)
     * or a member (member key, user key and owning team key).
     */
    public static final String CREATESETTLEMENT = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"begin_date\": \"结算单开始时间，格式：yyyy-MM-dd\",<br>" +
            "\"end_date\": \"结算单结束时间，格式：yyyy-MM-dd\",<br>" +
            "\"team_childs\": \"结算团队主键数组，格式：[{\"is_all\":\"Y全选\"}/{\"team_child_id\":\"子团队数据主键\",\"from_team_id\":\"子团队的团队主键1\",\"to_team_id\":\"父子团队的团队主键1\"}]\",<br>" +
            "\"team_members\": \"结算团员用户主键，格式：[{\"is_all\":\"Y全选\"}/{\"team_member_id\":\"团员数据主键\",\"user_id\":\"用户主键1\",\"team_id\":\"用户所属团主键\"}]\"<br>" +
            "}<br>}";

    /**
     * Needs only the settlement bill key in data; unlike most samples here, it has no user or team
     * key.
     */
    public static final String ORDERSETTLEMENT = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"settlement_bill_id\": \"结算单主键\"<br>" +
            "}<br>}";

    /**
     * Looks up a bill by user key, team key and bill key. Its data text is identical to
     * QUERYSETTLEMENTMEMBER, so an edit to one is not carried to the other.
     */
    public static final String SETTLEMENTINFO = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_id\": \"结算单主键\"<br>" +
            "}<br>}";

    /**
     * Same data fields as SETTLEMENTINFO: the user, the settling team and the settlement bill key.
     */
    public static final String QUERYSETTLEMENTMEMBER = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_id\": \"结算单主键\"<br>" +
            "}<br>}";

    /**
     * Paged item listing under one bill. An empty status means all statuses, 1 pending and 2
     * settled. Paging is zero-based with a default size of 10, so page_num 2 at the default size
     * asks for the third block of ten, items 21 to 30.
     */
    public static final String SETTLEMENTITEM = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"status\": \"状态，值为空时，查询所有状态，1：待结算，2：已结算，\",<br>" +
            "\"settlement_bill_id\": \"结算单主键\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * Fetches one bill item by its key, scoped by user and team; the data text matches
     * PERSONALSETTLEMENTBILLITEMINFO.
     */
    public static final String SETTLEMENTITEMINFO = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_item_id\": \"结算单明细主键\"<br>" +
            "}<br>}";

    /**
     * Paged personal item listing. The name field matches either the bill creator's name or the
     * creating team's name, and status and paging follow the same rules as SETTLEMENTITEM.
     */
    public static final String PERSONALSETTLEMENTBILLITEMLIST = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"status\": \"状态，空值查询所有状态，1：待结算，2：已结算\",<br>" +
            "\"name\": \"结算单创建人名称或创建团队名称\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * Same data fields as SETTLEMENTITEMINFO, for the personal view of one bill item.
     */
    public static final String PERSONALSETTLEMENTBILLITEMINFO = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_item_id\": \"结算单明细主键\"<br>" +
            "}<br>}";

    /**
     * Narrows from a bill item to one order inside it through order_settlement_id; the data text
     * is identical to SETTLEMENTORDERPRODUCT.
     */
    public static final String PERSONALSETTLEMENTBILLITEMPRODUCTLIST = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_item_id\": \"结算单明细主键\",<br>" +
            "\"order_settlement_id\": \"结算单明细中订单数据主键\"<br>" +
            "}<br>}";

    /**
     * Same fields as PERSONALSETTLEMENTBILLITEMPRODUCTLIST: the user, the team, the bill item key
     * and the key of the order within that item.
     */
    public static final String SETTLEMENTORDERPRODUCT = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"settlement_bill_item_id\": \"结算单明细主键\",<br>" +
            "\"order_settlement_id\": \"结算单明细中订单数据主键\"<br>" +
            "}<br>}";

    /**
     * Paged listing across the user's bills with no team key; an empty status means every status.
     */
    public static final String QUERYALL = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"status\": \"状态，空值查询所有状态，1：待结算，2：已结算，\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * The widest filter set in this class. The name field matches the bill owner or the owner's
     * team, and type is team, personal or empty for both. The creation range, settlement range,
     * bill number, settler name and team name may each be left empty.
     */
    public static final String QUERYMINEBYNAME = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"name\": \"结算单所属人名称或所属人团队名称\",<br>" +
            "\"type\": \"查询类型，team：团，personal：个人，空时，查询所有\",<br>" +
            "\"status\": \"状态，空值查询所有状态，1：待结算，2：已结算，\",<br>" +
            "\"created_begin_date\": \"结算单创建开始时间，可为空\",<br>" +
            "\"created_end_date\": \"结算单创建结束时间，可为空\",<br>" +
            "\"settlement_begin_date\": \"结算开始时间，可为空\",<br>" +
            "\"settlement_end_date\": \"结算幸福赶快时间，可为空\",<br>" +
            "\"settlement_no\": \"结算单号，可为空\",<br>" +
            "\"creator_name\": \"结算人名称，可为空\",<br>" +
            "\"team_name\": \"结算团队名称，可为空\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * Paged listing where an empty settlement_bill_id searches across all bills instead of one.
     */
    public static final String QUERYMINEBYNAME_ = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"settlement_bill_id\": \"结算单主键，空值时在所有结算单中查询\",<br>" +
            "\"status\": \"状态，空值查询所有状态，1：待结算，2：已结算，\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * Paged team listing. Its status text lists only 1 (pending) and 2 (settlement complete) and,
     * unlike the other listings, says nothing about an empty value.
     */
    public static final String QUERYTEAMSETTLEMENT = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"status\": \"状态，1：待结算，2：结算完成\",<br>" +
            "\"page_size\": \"页大小，默认为10\",<br>" +
            "\"page_num\": \"查询页数，从0开始，默认为0\"<br>" +
            "}<br>}";

    /**
     * Sends several bill items in one request: ids carries an array of bill item keys, scoped by
     * user and team.
     */
    public static final String SENDSETTLEMENTITEM = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"ids\": \"[\"结算单明细主键1\",\"结算单明细主键2\"]<br>" +
            "}<br>}";

    /**
     * Sample for changing one bill item's settlement. A positive adjustment_amount adds and a
     * negative one subtracts, remark is free text, and vouchers is an array of voucher image paths
     * given without the domain.
     */
    public static final String UPDATESETTLEMENTSTATUS = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"结算团队主键\",<br>" +
            "\"adjustment_amount\": \"调用金额，正数为加，负数为减\",<br>" +
            "\"remark\": \"备注\",<br>" +
            "\"settlement_bill_item_id\": \"结算单明细主键\",<br>" +
            "\"vouchers\": \"凭证，格式：[\"凭证图片地址1，不带域名\"]\"<br>" +
            "}<br>}";
}
