/*
 * Holds one string check; QRCodeUtil uses it to skip an absent logo path.
 */
package com.taltarex.unity.util;

public class ParamValidator
{
	// True for null or empty.
	public static boolean IsParamInvalid(String param)
	{
		return param == null || param.isEmpty();
	}
}
