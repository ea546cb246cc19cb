/* Stand-in for the maker's base library (com.branovik.base), which no registry serves. */
package com.branovik.base.util;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class TenantUtil {

	/** 当前请求头 tenantId 中的租户；无请求或无此请求头时为 default */
	public static String getCurrentTenantId() {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		String tenantId = attributes == null ? null : attributes.getRequest().getHeader("tenantId");
		return StringUtil.isEmpty(tenantId) ? "default" : tenantId;
	}

}
