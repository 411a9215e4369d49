package kr.soltadex.starter.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The answer envelope of every endpoint.
 */
@Data
@Accessors(chain = true)
public class DataResponse {
    /**
     * Setters return this (chain = true), so a response can be built in one expression.
     */
    private Status status;
    private String code;
    private String msg;
    private Object data;
}
