/*
 * Keeps a process-wide map from connection key to SSE emitter and pushes JSON messages through it.
 * createSse builds a key of account, tenant and unique id, and registers callbacks that drop the
 * key on completion or error. It then sends a reconnect hint, stores the emitter and starts a
 * heartbeat that stops once the key leaves the map. sendMessage reaches every key under the
 * account's prefix, so one account may hold several connections. sendOne evicts and completes any
 * emitter whose send fails.
 */
package com.branovik.sse.server.service.impl;

import com.branovik.base.exception.BaseException;
import com.branovik.base.id.IdGenerator;
import com.branovik.base.util.JsonUtil;
import com.branovik.base.util.TenantUtil;
import com.branovik.sse.server.service.SseService;
import com.branovik.sse.server.vo.MessageVO;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import reactor.core.publisher.Flux;

/** 
 * <pre> 
 * 描述： sse实现类
 * </pre> 
 */
@Service
public class SseServiceImpl implements SseService {
	
	private static final Logger logger = LoggerFactory.getLogger(SseServiceImpl.class);

	/** 当前连接  */
    private static final ConcurrentHashMap<String, SseEmitter> SSE_EMITTER_MAP = new ConcurrentHashMap<>(); 
	
	/**
	 * Supplies the unique suffix for connection keys and a fresh id for each pushed message.
	 */
	@Resource  
	private IdGenerator idGenerator;
	
	/**
	 * 生成UID
	 * @param account 用户账号
	 * @return
	 */
	private String generateUid(String account) {
		// The tenant comes from the current request context. For example, account u1, tenant t1
		// and suid abc give u1_t1_abc.
		return String.format("%s_%s_%s", account, TenantUtil.getCurrentTenantId(), idGenerator.getSuid());
	}
	
	/**
	 * 生成UID前缀
	 * @param account 用户账号
	 * @return
	 */
	private String generateUidPrefix(String account) {
		// The prefix has no trailing underscore. sendMessage appends one, so u1_t1_ does not match
		// a key such as u10_t1_x.
		return account + "_" + TenantUtil.getCurrentTenantId();
	}
	
	/**
	 * 创建SSE连接 
	 * @param account 用户账号
	 * @return SseEmitter
	 */
	@Override
    public SseEmitter createSse(String account) {
        String uid = generateUid(account);
        // A timeout of 0 means the servlet async request never times out, so the heartbeat and
        // callbacks govern the connection's lifetime.
        SseEmitter sseEmitter = new SseEmitter(0L);

        // Removing the key on completion stops later sends to this emitter and ends its heartbeat
        // loop.
        sseEmitter.onCompletion(()-> {
            logger.info("[{}]结束链接", uid);
            SSE_EMITTER_MAP.remove(uid);
        });
        sseEmitter.onTimeout(()-> logger.info("[{}]链接超时", uid));
        // The key is removed before the error notice is sent, which suggests a 3000 ms retry. A
        // failure to send the notice is only logged.
        sseEmitter.onError((throwable)-> {
            SSE_EMITTER_MAP.remove(uid);
            try {
            	logger.info("[{}]链接异常，{}", uid, throwable.toString());
                sseEmitter.send(SseEmitter.event()
                        .id(uid)
                        .name("发生异常")
                        .data("发生异常请重试")
                        .reconnectTime(3000));
            } catch (IOException e1) {
            	logger.error("SSE异常", e1);
            }
        });
        try {
            // The first event carries only a 5000 ms retry hint. The emitter is stored only if
            // this send succeeds, so the heartbeat of an unstored emitter ends at its first tick.
            sseEmitter.send(SseEmitter.event().reconnectTime(5000));
            SSE_EMITTER_MAP.put(uid, sseEmitter);
        } catch (IOException e) {
        	logger.error("SSE返回信息异常", e);
        }
        
        SseEmitter.SseEventBuilder heartbeat = SseEmitter.event().data("heartbeat");
        // A tick fires every 178 seconds on a Reactor scheduler. takeWhile ends the stream once
        // the key is gone, and a failed send removes the key, so the next tick stops it.
        Flux.interval(Duration.ofSeconds(178)).takeWhile(tick -> SSE_EMITTER_MAP.containsKey(uid)).doOnNext(tick -> {
            try {
                sseEmitter.send(heartbeat);
            } catch (Exception e) {
                SSE_EMITTER_MAP.remove(uid);
            }
        }).subscribe();

        return sseEmitter;
    }
	
	/**
	 * 发送消息
	 * @param messageVO 消息实体
	 */
	@Override
	public List<String> sendMessage(MessageVO messageVO) {
		String message = JsonUtil.toJsonString(messageVO);
		String key = generateUidPrefix(messageVO.getAccount());
		List<String> uidList = new ArrayList<>();
		// This flag records a prefix match, not a successful delivery. If every matching send
		// fails, the method returns an empty list instead of throwing.
		boolean isExists = false;
		for (Map.Entry<String, SseEmitter> entry : SSE_EMITTER_MAP.entrySet()) {
            if(entry.getKey().startsWith(key + "_")) {
            	isExists = true;
            	String uid = entry.getKey();
            	SseEmitter emitter = entry.getValue();
            	if (sendOne(emitter, uid, message)) {
            		uidList.add(uid);
            	}
            }
        }
		
		if (!isExists) {
			throw new BaseException(key + " 对应的连接不存在！");
		}
		
		return uidList;
	}
	
	/**
	 * 发送一个消息
	 * @param emitter
	 * @param uid
	 * @param message
	 * @return
	 */
	private boolean sendOne(SseEmitter emitter,String uid,String message) {
		// Each push gets its own id and suggests a 60000 ms client retry.
		String messageId = idGenerator.getSuid();
		try {
			emitter.send(SseEmitter.event()
			        .id(messageId)
			        .reconnectTime(60000)
			        .data(message));
			logger.info("用户{},消息ID：{}，推送成功：{}" , uid, messageId, message);
			return true;
		} catch (IOException | IllegalStateException e) {
			// Either exception counts as a dead connection, so the emitter is evicted and
			// completed and is not tried again.
			SSE_EMITTER_MAP.remove(uid);
			logger.info("用户{},消息ID：{}，消息推送失败：{}" , uid, messageId, message);
			emitter.complete();
			return false;
		} 
	}

	
	/**
	 * 关闭SSE连接
	 * @param uid 员工账号_租户id_唯一id
	 */
	@Override
	public void closeSse(String uid) {
		// An unknown uid does nothing.
		if (SSE_EMITTER_MAP.containsKey(uid)) {
			SseEmitter sseEmitter = SSE_EMITTER_MAP.get(uid);
			sseEmitter.complete();
			SSE_EMITTER_MAP.remove(uid);
		}
	}


	/**
	 * 获取所有的客户端连接KEY信息
	 * @return
	 */
	@Override
	public List<String> getSseEmitterKeys() {
		// An empty map yields a new empty list, and otherwise the keys are copied, so callers
		// never hold a live view of the map.
		if (SSE_EMITTER_MAP.keySet().size() <= 0) {
			return new ArrayList<>();
		}
		return new ArrayList<>(SSE_EMITTER_MAP.keySet());
	}

}
