/*
 * Shared base for friend list screens. The subclass inflates a header layout that contains
 * rvUserList. This class fills that RecyclerView with a FriendListAdapter for the relation type in
 * the arguments. Item clicks arriving at onItemClick are forwarded to a RecyclerController built
 * over the same list.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.adapter.FriendListAdapter;
import tr.net.lorlabex.facebookanalyzer.loader.RecyclerController;

public abstract class UserListBaseFragment extends AdFragment{
    protected RecyclerView recyclerView;
    protected FriendListAdapter adapter;
    protected int relationType;

    private View rootView;
    private Activity activity;

    private RecyclerController controller;

    protected abstract View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header view becomes the root of the whole screen, so it must contain the rvUserList
        // view.
        rootView = createHeaderView(inflater, container, savedInstanceState);

        activity = getActivity();
        Bundle extras = getArguments();
        relationType = extras.getInt("KEY_USER_RELATION_TYPE");
        // A missing key reads as false, as when HomeFragment opens a list.
        boolean removable = extras.getBoolean("KEY_REMOVE_FROM_USER_LIST");

        recyclerView = rootView.findViewById(R.id.rvUserList);
        adapter = new FriendListAdapter(this, false, relationType);
        recyclerView.setAdapter(adapter);
        // The divider decoration's onDraw is overridden to draw nothing.
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {}
        });

        //Recycle view item click
        controller = new RecyclerController(R.id.rvUserList, ((BaseAdActivity)getActivity()), rootView, removable, true, adapter);
        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
        // controller is set only in createContentView, so a click before that finds it null.
        controller.onItemClick(view, position);
    }
}
