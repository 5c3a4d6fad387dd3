/*
 * Shows the users from the activity's user list as a list of first names, and forwards taps on a
 * row, by position, to the activity. On attach it switches the window to full screen and sets the
 * orientation chosen by ScannerUtils, remembering the previous orientation. On detach it clears
 * full screen and restores that orientation, but only when it made the change itself. The adapter
 * is built in onActivityCreated, so setList and notifyDataChange must not be called before then.
 */
package com.dralenia.demo.lockiot.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dralenia.common.ScannerUtils;
import com.dralenia.demo.lockiot.R;
import com.dralenia.demo.lockiot.activity.MainActivity;
import com.dralenia.demo.lockiot.adapter.UserListAdapter;
import com.dralenia.demo.lockiot.entity.UserListResult;
import com.dralenia.demo.lockiot.entity.UserResult;

public class MainFragment extends BaseListFragment implements UserListAdapter.OnClickListener {
    private static final String TAG = "MainFragment";

    /**
     * The orientation the activity had requested before onAttach changed it; onDetach restores it.
     */
    private int mRequestedOrientation;
    /**
     * True only when onAttach turned full screen on, so onDetach undoes only its own change.
     */
    private boolean mWindowAttributes;

    ListView listView;
    UserListAdapter adapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A host that is not MainActivity makes this cast throw ClassCastException.
        MainActivity mainActivity = (MainActivity)getActivity();
        UserListResult userListResult = mainActivity.getUserListResult();

        // Names follow list order, so row i is the i-th user. A null result gives an empty list,
        // and a user without a first name gives a null item.
        String[] items = new String[0];
        if (userListResult != null) {
            items = new String[userListResult.list.size()];
            int pos = 0;
            for (UserResult userResult : userListResult.list) {
                items[pos] = userResult.firstName;
                pos++;
            }
        }

        adapter = new UserListAdapter(items, getContext());
        adapter.setOnClickListener(this);
        setListAdapter(adapter);
        listView = getListView();
    }

    /**
     * Rebuilds the names the same way as onActivityCreated and swaps them into the existing
     * adapter. Calling this before onActivityCreated fails, because adapter is still null.
     */
    public void setList(UserListResult userListResult) {

        String[] items = new String[0];
        if (userListResult != null) {
            items = new String[userListResult.list.size()];
            int pos = 0;
            for (UserResult userResult : userListResult.list) {
                items[pos] = userResult.firstName;
                pos++;
            }
        }

        adapter.setItems( items );
        notifyDataChange();
    }

    public UserListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Works only while the list adapter is a BaseAdapter; otherwise the cast throws.
     */
    public void notifyDataChange() {
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // No item ids are handled. Every selection only redraws the options menu and is reported
        // as consumed.
        switch (item.getItemId()) {
            default: {
                break;
            }
        }

        getActivity().supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.main_fragment, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, @SuppressWarnings("hiding") final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onAttach(final Context context) {
        // Passes the host activity rather than the context argument. The window is changed only
        // when that context is an Activity.
        super.onAttach(getActivity());

        if (context instanceof Activity) {
            Window wnd = getActivity().getWindow();
            WindowManager.LayoutParams winParams = wnd.getAttributes();
            // Masking isolates the full screen bit, so other flags do not affect the test. If full
            // screen is already on, nothing changes and mWindowAttributes stays false.
            if ((winParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                // Activity is not in full screen mode, switch it on
                mWindowAttributes = true;
                winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                wnd.setAttributes(winParams);

                // fix orientation according to scanner orientation
                final int requestedOrientation = ScannerUtils.getRequestedOrientation(getResources().getConfiguration(),
                        (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));

                // save current requested orientation to restore it later
                mRequestedOrientation = getActivity().getRequestedOrientation();

                // set requested orientation according to scanner
                getActivity().setRequestedOrientation(requestedOrientation);
            }
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // restore window attributes
        if (mWindowAttributes) {
            Window wnd = getActivity().getWindow();
            WindowManager.LayoutParams winParams = wnd.getAttributes();
            // Clears only the full screen bit and leaves every other window flag as it was.
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            wnd.setAttributes(winParams);

            // restore requested orientation
            getActivity().setRequestedOrientation(mRequestedOrientation);
        }
    }

    @Override
    public void onClick(View view, int position) {
        // The position is passed unchanged. It equals the index in the user list because the names
        // were built in list order.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.clickOnItem( position );
    }
}
