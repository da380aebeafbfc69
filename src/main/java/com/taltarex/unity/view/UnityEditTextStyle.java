/*
 * ShowEditDialog reads these fields once when it builds the dialog; later changes don't affect an
 * open one.
 */
package com.taltarex.unity.view;

// The edit dialog's settings, set by Unity field by field on the object that NewEditTextStyle gives it.
public class UnityEditTextStyle
{
	public String hint;
	// 0 means no limit.
	public int maxLength;
	// Android's InputType; 0 means plain text.
	public int inputType;
}
