package cn.tellerex.common.vo;

import lombok.Data;

/**
 * 统一返回格式
 */
@Data
public class JsonResult<T> {
    private Integer code;
    private String message;
    private T data;
}
