/* Stand-in for the maker's base library (com.branovik.base), which no registry serves. */
package com.branovik.base.id;

import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class IdGenerator {

	public String getSuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

}
