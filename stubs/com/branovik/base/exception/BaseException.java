/* Stand-in for the maker's base library (com.branovik.base), which no registry serves. */
package com.branovik.base.exception;

public class BaseException extends RuntimeException {

	public BaseException(String message) {
		super(message);
	}

}
