/*
 * Holds one message to push: the target account, which bean validation rejects when it is null,
 * empty or only whitespace, and free content with no constraint.
 */
package com.branovik.sse.server.vo;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

/** 
 * <pre> 
 * 描述： SSE消息实体
 * </pre> 
 */
public class MessageVO {

	/** 用户账号 */
	@NotBlank
	@ApiModelProperty(value = "用户账号", required = true)
	private String account;

	/** 消息内容 */
	@ApiModelProperty(value = "消息内容")
	private String content;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
