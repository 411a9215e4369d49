/*
 * Holds compile-time constant strings, each a sample request body written as text with <br>
 * marking line breaks, so it reads as several lines when rendered as HTML. Every sample repeats
 * the same outer envelope of id, method, sign, a fixed source, timestamp and access_key, and only
 * data changes between them. The class has no methods or state. The constants are public static
 * final, so they can also serve as annotation values, which must be constants.
 */
package kr.soltadex.order.swagger;

public final class BankrollNotes {

    /**
     * Inside data each field holds a description in place of a value. amount is signed, positive
     * for a top-up and negative for a deduction, and type is 1 top-up, 2 deduction, 3 consumption.
     */
    public static final String RECHARGE = "测试参数<br>" + "{<br>"
        + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
        + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>"
        + "\"access_key\": \"string\",<br>" + "\"data\": {<br>" + "\"user_id\": \"用户ID\",<br>"
        + "\"team_id\": \"团队ID\",<br>" + "\"team_member_id\": \"团队成员ID\",<br>"
        + "\"amount\": \"充值金额，充值为正，扣减为负\",<br>" + "\"type\": \"类型，1:充值，2:扣减，3:消费\",<br>"
        + "\"remark\": \"充值说明\"<br>" + "}<br>" + "}";

    /**
     * type must be sent as 1 and 2 together for top-ups, or 3 for consumption. is_summary (Y/N)
     * only takes effect when page_num is 0. Paging starts at page 0 with 10 rows by default.
     */
    public static final String SEARCHALLTEAMMEMBER = "测试参数<br>" + "{<br>"
        + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
        + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>"
        + "\"access_key\": \"string\",<br>" + "\"data\": {<br>" + "\"user_id\": \"用户ID\",<br>"
        + "\"team_id\": \"团队ID\",<br>" + "\"user_name\": \"团员名称\",<br>"
        + "\"begin_date\": \"开始时间，格式：2018-08-07\",<br>"
        + "\"end_date\": \"结束时间，格式：2018-08-07\",<br>"
        + "\"type\": \"类型，1,2:充值(必须传入1,2，不能只传1或只传2)；3:消费\",<br>"
        + "\"is_summary\": \"是否汇总数据(page_num为0时才会汇总数据)，Y/N\",<br>"
        + "\"page_num\": \"页码 从0开始，默认值：0\",<br>" + "\"page_size\": \"页显示数，默认值：10\"<br>" + "}<br>" + "}";

    /**
     * Same fields as SEARCHALLTEAMMEMBER except user_name. Both dates use year-month-day with
     * hyphens.
     */
    public static final String SEARCHTEAMMEMBERMINE = "测试参数<br>" + "{<br>"
        + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
        + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>"
        + "\"access_key\": \"string\",<br>" + "\"data\": {<br>" + "\"user_id\": \"用户ID\",<br>"
        + "\"team_id\": \"团队ID\",<br>" + "\"begin_date\": \"开始时间，格式：2018-08-07\",<br>"
        + "\"end_date\": \"结束时间，格式：2018-08-07\",<br>"
        + "\"type\": \"类型，1,2:充值(必须传入1,2，不能只传1或只传2)；3:消费\",<br>"
        + "\"is_summary\": \"是否汇总数据(page_num为0时才会汇总数据)，Y/N\",<br>"
        + "\"page_num\": \"页码 从0开始，默认值：0\",<br>" + "\"page_size\": \"页显示数，默认值：10\"<br>" + "}<br>" + "}";
    /**
     * The inner data.id names one funds-flow record and is separate from the envelope's own id.
     */
    public static final String GETBANKROLLDETAIL = "测试参数<br>" + "{<br>"
        + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
        + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>"
        + "\"access_key\": \"string\",<br>" + "\"data\": {<br>" + "\"id\": \"资金流水ID\",<br>"
        + "\"user_id\": \"用户ID\"<br>" + "}<br>" + "}";

    /**
     * type chooses personal or team figures.
     */
    public static final String GETSUMMARYDATA = "测试参数<br>" + "{<br>"
        + "\"id\": \"string\",<br>" + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>"
        + "\"source\": \"WHALE\",<br>" + "\"timestamp\": \"string\",<br>"
        + "\"access_key\": \"string\",<br>" + "\"data\": {<br>" + "\"user_id\": \"用户ID\",<br>"
        + "\"team_id\": \"团队ID\",<br>" + "\"type\": \"类型，personal/team\"<br>" + "}<br>" + "}";

    /**
     * data carries only order_id and product_id, with no user_id.
     */
    public static final String REFUND = "测试参数<br>" + "{<br>" + "\"id\": \"string\",<br>"
        + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>" + "\"source\": \"WHALE\",<br>"
        + "\"timestamp\": \"string\",<br>" + "\"access_key\": \"string\",<br>" + "\"data\": {<br>"
        + "\"order_id\": \"订单ID\",<br>" + "\"product_id\": \"商品ID\"<br>" + "}<br>" + "}";

    /**
     * data is an empty object, so only the envelope is sent.
     */
    public static final String VERIFYBANKROLL = "测试参数<br>" + "{<br>" + "\"id\": \"string\",<br>"
        + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>" + "\"source\": \"WHALE\",<br>"
        + "\"timestamp\": \"string\",<br>" + "\"access_key\": \"string\",<br>" + "\"data\": {<br>"
        + "}<br>" + "}";
    /**
     * data pairs the user with the order being paid for.
     */
    public static final String CONSUME = "测试参数<br>" + "{<br>" + "\"id\": \"string\",<br>"
        + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>" + "\"source\": \"WHALE\",<br>"
        + "\"timestamp\": \"string\",<br>" + "\"access_key\": \"string\",<br>" + "\"data\": {<br>"
        + "\"user_id\": \"用户ID\",<br>" + "\"order_id\": \"订单ID\"<br>" + "}<br>" + "}";
}
