/*
 * Supplies one HTML-formatted sample request body as a constant. The outer fields show placeholder
 * "string" values, except source, which is fixed to WHALE.
 */
package kr.soltadex.report.swagger;

public final class NotSettlementRankNotes {

    /**
     * Beyond user_id and team_id, data takes a display_type of TeamChild, TeamMember or Product.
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
                        "\"display_type\": \"数据类型，可选值：TeamChild[子团队],TeamMember[团员],Product[商品]\"<br>" +
                    "}<br>"+
                    "}";
}
