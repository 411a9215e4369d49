/*
 * Holds sample request bodies for web login and logout, placing each endpoint's data inside the
 * shared envelope of id, method, sign, source, timestamp and access_key, with <br> line breaks.
 */
package kr.soltadex.order.swagger;

public final class WebLoginNotes {

    /**
     * Login takes a phone number and a verification code.
     */
    public static final String LOGIN = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"phone\": \"手机号\",<br>" +
            "\"valid_code\": \"验证码\"<br>" +
            "}<br>}";

    /**
     * Logout carries only the logged-in user's key in data.
     */
    public static final String LOGOUT = "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "}<br>}";
}
