/*
 * Holds sample request bodies for the commission endpoints, using this package's HTML-broken,
 * JSON-like envelope of id, method, sign, source, timestamp, access_key and data. Every constant
 * is a compile-time constant expression that is copied into each class referencing it.
 */
package kr.soltadex.order.swagger;

public final class TeamMemberCommissionNotes {

    /**
     * Names the single order whose commission is to be calculated.
     */
    public static final String COMMISSIONCALCULATE = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"要计算提成的订单主键\"<br>" +
            "}<br>}";

    /**
     * Carries only a team key in data.
     */
    public static final String QUERYTEAMMEMBERCOMMISSION = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"team_id\": \"团队主键\"<br>" +
            "}<br>}";

    /**
     * Unlike most array fields in this package, product_id_array appears as a literal JSON array
     * of product keys rather than a quoted description string.
     */
    public static final String EXPORTGRADUALLYCOMMISSION = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"product_id_array\": [\"商品1主键\",\"商品2主键\"]<br>" +
            "}<br>}";

    /**
     * Both values are relative file paths, one to an order file and one to a commission file.
     */
    public static final String DISPOSE = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_path\": \"订单文件相对地址\",<br>" +
            "\"commission_path\": \"提成文件相对地址\"<br>" +
            "}<br>}";

    /**
     * The data object is empty, so the request carries only the envelope fields.
     */
    public static final String INITTEAMCOMMISSION = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "}<br>}";
}
