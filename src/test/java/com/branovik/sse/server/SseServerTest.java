/*
 * Exercises the SSE endpoints through MockMvc in a full Spring context. The create endpoint opens
 * an async stream, keys lists the open stream ids, and sendMsg pushes a message to streams of the
 * tenant named in the tenantId header. SseService closes streams directly. Streams outlive each
 * test in the shared context, so every test uses its own account to find its own key.
 */
package com.branovik.sse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.branovik.sse.server.service.SseService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import reactor.test.scheduler.VirtualTimeScheduler;

@SpringBootTest
@AutoConfigureMockMvc
class SseServerTest {

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private SseService sseService;

	/**
	 * Returns the live async response, whose body grows as the server writes events, so later
	 * reads see newer output.
	 */
	private MockHttpServletResponse open(String account, String tenantId) throws Exception {
		return mockMvc.perform(get("/sse/v1/create").param("account", account).header("tenantId", tenantId))
				.andExpect(request().asyncStarted()).andReturn().getResponse();
	}

	private String keys() throws Exception {
		return mockMvc.perform(get("/sse/v1/keys")).andReturn().getResponse().getContentAsString();
	}

	private MockHttpServletResponse send(String tenantId, String body) throws Exception {
		return mockMvc.perform(post("/sse/v1/sendMsg").header("tenantId", tenantId)
				.contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse();
	}

	/**
	 * Pulls a key with the prefix out of the keys JSON, e.g. ["send_t1_ab"] with send_t1 gives
	 * send_t1_ab; the greedy leading .* takes the last match, and with no match the whole text
	 * comes back.
	 */
	private String uid(String prefix) throws Exception {
		return keys().replaceAll(".*\"(" + prefix + "_\\w+)\".*", "$1");
	}

	@Test
	void createOpensStreamListedInKeys() throws Exception {
		assertTrue(open("create", "t1").getContentAsString().contains("retry:5000"));
		// Keys join account, tenant and a 32-character word id with underscores.
		assertTrue(keys().matches(".*\"create_t1_\\w{32}\".*"));
	}

	@Test
	void sendMsgPushesToStream() throws Exception {
		MockHttpServletResponse stream = open("send", "t1");
		String uid = uid("send_t1");
		MockHttpServletResponse answer = send("t1", "{\"account\":\"send\",\"content\":\"你好\"}");
		// The reply lists the ids of the streams the message reached.
		assertEquals("[\"" + uid + "\"]", answer.getContentAsString());
		assertTrue(stream.getContentAsString(StandardCharsets.UTF_8).contains("data:{\"account\":\"send\",\"content\":\"你好\"}"));
	}

	@Test
	void heartbeatRunsUntilStreamCloses() throws Exception {
		// Installed before open so the heartbeat is scheduled on virtual time, which moves only
		// when advanced; the reset in finally restores the default schedulers for other tests.
		VirtualTimeScheduler scheduler = VirtualTimeScheduler.getOrSet();
		try {
			MockHttpServletResponse stream = open("beat", "t1");
			scheduler.advanceTimeBy(Duration.ofSeconds(178));
			assertTrue(stream.getContentAsString().contains("data:heartbeat"));
			sseService.closeSse(uid("beat_t1"));
			scheduler.advanceTimeBy(Duration.ofSeconds(178));
			// After the close and one more advance, a steady task count over three further spans
			// shows no heartbeat is scheduled again.
			long tasks = scheduler.getScheduledTaskCount();
			scheduler.advanceTimeBy(Duration.ofSeconds(178 * 3));
			assertEquals(tasks, scheduler.getScheduledTaskCount());
		} finally {
			VirtualTimeScheduler.reset();
		}
	}

	@Test
	void closeSseRemovesKey() throws Exception {
		open("close", "t1");
		sseService.closeSse(uid("close_t1"));
		assertFalse(keys().contains("close_t1_"));
	}

	@Test
	void messageForOtherTenantIsRefused() throws Exception {
		MockHttpServletResponse stream = open("tenant", "t1");
		// The t9 header makes the lookup key tenant_t9, which has no stream, so the server's
		// exception surfaces as the cause and the t1 stream receives nothing.
		Exception e = assertThrows(Exception.class, () -> send("t9", "{\"account\":\"tenant\",\"content\":\"x\"}"));
		assertEquals("tenant_t9 对应的连接不存在！", e.getCause().getMessage());
		assertFalse(stream.getContentAsString().contains("data:"));
	}

	@Test
	void inputIsChecked() throws Exception {
		Exception e = assertThrows(Exception.class, () -> mockMvc.perform(get("/sse/v1/create").param("account", "")));
		assertEquals("用户账号不能为空！", e.getCause().getMessage());
		// A blank account in the body fails @NotBlank and yields 400 rather than an exception.
		assertEquals(400, send("t1", "{\"account\":\" \"}").getStatus());
	}

}
