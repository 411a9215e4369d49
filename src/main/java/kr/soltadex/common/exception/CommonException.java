/*
 * An unchecked exception that carries an error code beside its message; the code is "-1" unless
 * the two-argument constructor sets it.
 */
package kr.soltadex.common.exception;

public class CommonException extends RuntimeException {
    private String code = "-1";

    public CommonException(String msg) {
        super(msg);
    }

    public CommonException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
