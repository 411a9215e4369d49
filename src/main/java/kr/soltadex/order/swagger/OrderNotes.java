/*
 * Holds one constant sample request body over the shared <br>-separated envelope, whose data
 * carries only an order key.
 */
package kr.soltadex.order.swagger;

public final class OrderNotes {

    public static final String CREATE_OFFLINE_ORDER = "测试参数<br>" + "{<br>" + "\"id\": \"string\",<br>"
        + "\"method\": \"string\",<br>" + "\"sign\": \"string\",<br>" + "\"source\": \"WHALE\",<br>"
        + "\"timestamp\": \"string\",<br>" + "\"access_key\": \"string\",<br>" + "\"data\": {<br>"
        + "\"order_id\": \"订单主键\"<br>" + "}<br>" + "}";

}
