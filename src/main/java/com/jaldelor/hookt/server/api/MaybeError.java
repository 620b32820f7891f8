/*
 * Gson-mapped error fields that server response types extend; Lombok @Data adds accessors, equals,
 * hashCode and toString.
 */
package com.jaldelor.hookt.server.api;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data public class MaybeError {
	@SerializedName("status") private int httpStatusInCaseOfError;
	@SerializedName("code") private int errorCode;
	@SerializedName("name") private String errorName;
	@SerializedName("msg") private String errorMessage;	
}
