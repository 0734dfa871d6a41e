/*
 * Fragment showing the contents loading layout that, when attached to MainActivity with a depth
 * argument, registers itself with the ContentsFragment at that depth and marks itself active.
 * Otherwise the active flag is toggled by onActive and onDeactive, and refresh and back are no-op
 * defaults that subclasses can override.
 */
package net.quanebex.lnwmobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;

public class ContentsActionFragment extends Fragment {
	
	private boolean mIsActive;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contents_loading, container, false);
	}
		
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// MainActivity에서 접근하면 메인에 세팅 바로 한다.
		if (getArguments() == null)
			return;
		
		// -1 means no depth was given; without arguments or a depth, the fragment stays
		// unregistered and inactive.
		int depth = getArguments().getInt("depth", -1);
		if (depth == -1)
			return;
		
		if (context instanceof MainActivity) {
			final ContentsFragment contents = ((MainActivity) context).getContentsFragment();
			if (contents == null) {
				Log.e(this.getClass().getName(), "ConstentsFragment is NULL");
				return;
			}
			
			contents.updateContentsActionFragment(depth, this);
			onActive();
		}
	}
	
	public void onActive() {
		Log.d(this.getClass().getName(), "onActive");
		mIsActive = true;
	}
	
	public void onDeactive() {
		Log.d(this.getClass().getName(), "onDeactive");
		mIsActive = false;
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public void refresh() {
		// do nothing.
	}
	
	public boolean back() {
		return false;
	}
}
