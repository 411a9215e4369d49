/*
 * Defines a single compile-time constant holding a sample request body written as HTML text, with
 * every outer field except source left as a "string" placeholder.
 */
package kr.soltadex.report.swagger;

public final class OrderSummaryNotes {

    /**
     * The type option pairs three measures (used, overdue and all) with asc or desc, giving six
     * values such as used_asc and overdue_desc.
     */
    public static final String PARAM_STRING=
            "测试参数<br>{<br>" +
                    "\"id\": \"string\",<br>" +
                    "\"method\": \"string\",<br>" +
                    "\"sign\": \"string\",<br>" +
                    "\"source\": \"WHALE\",<br>" +
                    "\"timestamp\": \"string\",<br>" +
                    "\"access_key\": \"string\",<br>" +
                    "\"data\": {<br>" +
                        "\"user_id\": \"登陆用户主键\",<br>" +
                        "\"team_id\": \"团队主键\",<br>" +
                        "\"type\": \"完成升序：used_asc,完成倒序：used_desc,超时升序：overdue_asc,超时倒序：overdue_desc,总数升序：all_asc,总数倒序：all_desc\"<br>" +
                    "}<br>"+
                    "}";
}
