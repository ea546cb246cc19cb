package com.branovik.sse.server.service;

import com.branovik.sse.server.vo.MessageVO;

import java.util.List;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** 
 * <pre> 
 * 描述： sse服务接口
 * </pre> 
 */
public interface SseService {
	
	/**
	 * 创建SSE连接 
	 * @param account 用户账号
	 * @return SseEmitter
	 */
	SseEmitter createSse(String account);

	
	/**
	 * 发送消息
	 * @param messageVO 消息实体
	 */
	List<String> sendMessage(MessageVO messageVO);

	
	/**
	 * 关闭SSE连接
	 * @param uid 员工账号_租户id_唯一id
	 */
	void closeSse(String uid);
	
	/**
	 * 获取所有的客户端连接KEY信息
	 * @return
	 */
	List<String> getSseEmitterKeys();

}
