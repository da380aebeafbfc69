/*
 * YLActivity passes each result on after its own handling, only to the listener set last.
 */
package com.taltarex.unity.view;

import android.support.annotation.NonNull;

// Receives the permission results that YLActivity gets.
public interface RequestPermissionListener
{
	void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
