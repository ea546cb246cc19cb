/*
 * Exposes HTTP endpoints under /sse/v1, and each one hands off to SseService. One opens a
 * long-lived server-sent-event stream for an account. One pushes a validated message body to that
 * account's open streams. One lists the keys of all open streams. The controller keeps no state of
 * its own, so all connection bookkeeping lives in the service.
 */
package com.branovik.sse.server.controller;

import com.branovik.base.annotation.ApiGroup;
import com.branovik.base.exception.BaseException;
import com.branovik.base.util.StringUtil;
import com.branovik.sse.server.service.SseService;
import com.branovik.sse.server.vo.MessageVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** 
 * <pre> 
 * 描述： 流式 Api 接口
 * </pre> 
 */
@RestController
@RequestMapping("/sse/v1")
@Api(tags = "消息推送")
@ApiGroup(group = {"group_sse"})
public class SseController {

	@Resource
	private SseService sseService;
	
	/**
	 * 创建SSE连接
	 * @param response
	 * @param account
	 * @return
	 */
	@GetMapping("/create")
	@ApiOperation(value = "客户端请求创建SSE连接", httpMethod = "GET", notes = "客户端请求创建SSE连接")
	public SseEmitter create(HttpServletResponse response, 
			@ApiParam(name = "account", value = "用户账号", required = true) @RequestParam String account) {
		// An empty account is rejected before the service is called, so no emitter is created or
		// registered for it.
		if (StringUtil.isEmpty(account)) {
			throw new BaseException("用户账号不能为空！");
		}
		// These headers are set on the response before the emitter is returned. They let browser
		// pages from any origin read the stream, mark it as an event stream, and stop
		// intermediaries from caching it.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Content-Type", "text/event-stream");
        response.setHeader("Cache-Control", "no-cache");
		// Returning the emitter keeps the response open, and the service writes events into it
		// later.
		return sseService.createSse(account);
	}
	
	/**
	 * 发送SSE消息
	 * @param messageVO
	 * @return
	 */
	@RequestMapping(value = "/sendMsg", method = RequestMethod.POST, produces = "application/json; charset=utf-8")
	@ApiOperation(value = "发送SSE消息", httpMethod = "POST", notes = "发送SSE消息")
	public List<String> sendMsg(@RequestBody @Valid MessageVO messageVO) {
		// The result is the connection keys the message reached. The service throws BaseException
		// when the account has no open connection under the current tenant.
		return sseService.sendMessage(messageVO);
	}
	
	/**
	 * 获取所有客户端连接的KEY
	 * @return
	 */
	@RequestMapping(value = "/keys", method = RequestMethod.GET, produces = "application/json; charset=utf-8")
	@ApiOperation(value = "获取所有客户端连接的KEY", httpMethod = "GET", notes = "获取所有客户端连接的KEY")
	public List<String> getKeys() {
		// The result is a copy of the keys at call time, in the form account_tenant_suid.
		return sseService.getSseEmitterKeys();
	}
	
}
