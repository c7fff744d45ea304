/*
 * Unchecked, message-less exception for a profile write that failed and was rolled back.
 */
package com.evtetec.exception;

//配置文件写入失败 已回滚
public class HorizonException extends RuntimeException {
    public HorizonException() {
        super();
    }
}
