/*
 * List screen with a colored title bar; the search button swaps the title for a search field, and
 * typed text is passed to the adapter as its query. It inflates friend_list_layout as the header
 * that the base class fills with the list. The title comes from KEY_TITLE, and a description
 * appears only when the arguments ask for it. Banner ads are enabled.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class UserListFragment extends UserListBaseFragment{
    private EditText searchField;

    @Override
    protected View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friend_list_layout, container, false);

        Bundle args = getArguments();
        // A missing title key gives null, and the TextView then shows empty text.
        String title = args.getString("KEY_TITLE");
        int primaryColor = Utils.getPrimaryColor(getActivity());

        RelativeLayout titleLayout = rootView.findViewById(R.id.rlTitle);
        titleLayout.setBackgroundColor(primaryColor);

        final TextView tvFriendListTitle = rootView.findViewById(R.id.tvUserListTitle);
        tvFriendListTitle.setText(title);

        searchField = rootView.findViewById(R.id.etSearch);
        // The search field starts hidden, so the title shows until the search button is pressed.
        searchField.setVisibility(View.GONE);
        // The listener is attached now but fires only on typing. By then the base class has
        // already created the adapter.
        setupSearch();

        ImageButton ibSearch = rootView.findViewById(R.id.ivSearch);
        ibSearch.setBackgroundColor(primaryColor);
        ibSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press swaps the title and the search field. Hiding the field keeps its
                // text, so the list stays filtered.
                if(tvFriendListTitle.getVisibility() == View.VISIBLE){
                    tvFriendListTitle.setVisibility(View.GONE);
                    searchField.setVisibility(View.VISIBLE);
                }else{
                    tvFriendListTitle.setVisibility(View.VISIBLE);
                    searchField.setVisibility(View.GONE);
                }
            }
        });

        TextView tvDescription = rootView.findViewById(R.id.tvUserListDescription);
        // A missing key reads as false, so lists opened without it hide the description.
        boolean isDescriptionVisible = args.getBoolean("KEY_USER_LIST_DESCRIPTION_VISIBLE");

        if(isDescriptionVisible){
            // This id must name a string resource. getString throws when it does not, for example
            // for the default 0.
            int stringId = args.getInt("KEY_USER_LIST_DESCRIPTION_VISIBLE_STR_ID");
            tvDescription.setBackgroundColor(primaryColor);
            tvDescription.setText(getString(stringId));
        }else{
            tvDescription.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void setupSearch() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke sends the whole current text to the adapter, including empty
                // text after clearing.
                adapter.setQuery(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
