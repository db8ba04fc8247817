/*
 * Stand-in for the outside com.wgf utility library (not served by any registry): a support
 * Fragment with the openActivity helper.
 */
package com.wgf.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	protected void openActivity(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(getActivity(), cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}
}
