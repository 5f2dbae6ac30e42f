/*
 * Defines five integer action codes as shared interface constants.
 */
package com.renrolin;

public interface ActionCodes {
	
	/**
	 * 动作编码
	 */
	int CODE_31 = 31;
	int CODE_32 = 32;
	int CODE_51 = 51;
	int CODE_52 = 52;
	int CODE_53 = 53;

}
