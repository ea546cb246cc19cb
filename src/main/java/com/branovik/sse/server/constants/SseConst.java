package com.branovik.sse.server.constants;

/**
 * <pre>
 * 描述： sse常量类
 * </pre>
 */
public interface SseConst {

}
