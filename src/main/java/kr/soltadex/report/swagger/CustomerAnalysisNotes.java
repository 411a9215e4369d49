/*
 * Holds two HTML-formatted sample request bodies as constants. Each is built only from
 * concatenated literals, so the compiler folds it into one compile-time constant that can go
 * wherever Java requires a constant expression, such as an annotation attribute.
 */
package kr.soltadex.report.swagger;

public final class CustomerAnalysisNotes {
    /**
     * The data block's type entry lists four sort options: 30_asc, 30_desc, all_asc and all_desc.
     */
    public static final String ACTIVE=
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
                "\"type\": \"近30天升序：30_asc,近30天倒序：30_desc,累计升序：all_asc,累计倒序：all_desc\"<br>" +
            "}<br>"+
            "}";
    /**
     * Uses the same envelope as ACTIVE, but data carries only user_id and team_id, with no sort
     * option.
     */
    public static final String RATE=
            "测试参数<br>{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"team_id\": \"团队主键\"<br>" +
            "}<br>"+
            "}";
}
