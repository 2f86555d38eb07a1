/*
 * Builds a four-page report pager: positions 0 to 2 are engagement lists whose list type equals
 * the position, and position 3 is the ghost friends list. Each built page is wrapped in a
 * RecyclerController stored under its position. setPrimaryItem records the visible position, so
 * item clicks and search text go to that page's controller. Engagement pages get a rounded reverse
 * button that flips the adapter's ghost filter and reloads the first page. The friends page is
 * filled only when an engagement update time is stored for the user; otherwise it stays empty and
 * a toast is shown.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.fragment.AdFragment;
import tr.net.lorlabex.facebookanalyzer.listener.ScrollListener;
import tr.net.lorlabex.facebookanalyzer.loader.RecyclerController;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class ReportPagerAdapter extends PagerAdapter {
    private AdFragment fragment;
    private AnalyzerDatabase database;
    private Activity activity;
    /**
     * Maps page position to its controller; put replaces the entry when a page is built again, and
     * destroyItem leaves entries in place.
     */
    private HashMap<Integer,RecyclerController> pages;
    private int currentPosition;
    private String userId;
    /**
     * Holds each engagement page's reverse button by position.
     */
    private Map<Integer,Button> reverseButtons=new HashMap<>();

    public ReportPagerAdapter(AdFragment fragment) {
        super();
        this.fragment=fragment;
        this.activity=fragment.getActivity();
        this.database=AnalyzerDatabase.getInstance(activity);
        // Read once, so the friends page check uses the user id current when the adapter was
        // created.
        userId= AppPreferences.getInstance(activity).getCurrentUserId();
        pages=new HashMap<>();
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Positions 0, 1 and 2 become engagement pages; only 3 becomes the friends page.
        if(position!=3)
            return createEngagementPage(container,position);
        else
            return createFriendListPage(container,position);
    }

    private Object createFriendListPage(final ViewGroup container, final int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.friend_list_layout, container, false);
        // The page view itself is returned as the key, which isViewFromObject matches by identity.
        container.addView(view);

        final TextView title = view.findViewById(R.id.tvUserListTitle);
        title.setVisibility(View.GONE);

        TextView description = view.findViewById(R.id.tvUserListDescription);
        description.setVisibility(View.GONE);

        // Without an update time no adapter or controller is set up, so getCurrentPage returns
        // null on this page and clicks and searches do nothing.
        if(AppPreferences.getInstance(activity).getUserEngagementLastUpdateTime(userId)!=null) {
            final RecyclerView rvUserList = view.findViewById(R.id.rvUserList);
            final LinearLayoutManager llManager=new LinearLayoutManager(fragment.getActivity());
            rvUserList.setLayoutManager(llManager);
            final FriendListAdapter adapter = new FriendListAdapter(fragment,true,3);
            rvUserList.setAdapter(adapter);
            rvUserList.addOnScrollListener(new ScrollListener(llManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    adapter.appendPage(page, totalItemsCount);
                }
            });
            setupSearchBox(view);
            // The cast needs the hosting activity to be a BaseAdActivity; any other activity
            // throws ClassCastException.
            pages.put(position,new RecyclerController(R.id.rvUserList, (BaseAdActivity) activity,view,false,true,adapter));
        }else
        {
            // showToast posts to the UI thread, so this works from any caller thread.
            showToast(fragment.getString(R.string.ghostNotReady));
        }
        return view;
    }

    private void setupSearchBox(View view) {
        EditText etSearch = view.findViewById(R.id.etSearch);
        if(etSearch!=null){
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Each keystroke sends the whole current text as the query to the visible
                    // page's controller, not to a fixed page.
                    RecyclerController controller=getCurrentPage();
                    if(controller!=null){
                        controller.getAdapter().setQuery(charSequence.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        RelativeLayout rlTitle = view.findViewById(R.id.rlTitle);
        if(rlTitle!=null){
            // The title bar and the search icon share the primary color.
            int color= Utils.getPrimaryColor(activity);
            rlTitle.setBackgroundColor(color);
            ImageButton ivSearch=view.findViewById(R.id.ivSearch);
            if(ivSearch!=null){
                ivSearch.setBackgroundColor(color);
            }
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Records the visible position that getCurrentPage looks up.
        currentPosition=position;
    }

    public void onPageItemClick(View v, final int position) {
        RecyclerController controller=getCurrentPage();
        if(controller!=null)
            controller.onItemClick(v,position);
    }

    private RecyclerController getCurrentPage() {
        // Returns null when no controller is stored for the visible position.
        return pages.get(currentPosition);
    }

    private Object createEngagementPage(ViewGroup container, final int position) {
        View view = activity.getLayoutInflater().inflate(R.layout.user_engagement_layout, container, false);
        container.addView(view);
        final RecyclerView rvEngagement = view.findViewById(R.id.rvUserEng);
        final Button btnReverse = view.findViewById(R.id.btnUserEngReverse);
        int color=AppPreferences.getInstance(activity).getButtonColor();
        // A stored value of 0 falls back to the primary color resource.
        if(color==0){
            color= Utils.getColorCompat(activity, R.color.primary);
        }
        // Both gradient stops are the same color, so the fill is solid; the 100f corner radius
        // rounds the ends of the button.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color,color});
        gd.setCornerRadius(100f);
        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
            btnReverse.setBackground(gd);
        else
            btnReverse.setBackgroundDrawable(gd);
        reverseButtons.put(position,btnReverse);
        // The page position is passed as the adapter's list type, so position 1 gives the
        // likes-only list.
        final EngagementAdapter adapter=new EngagementAdapter(fragment,position);
        final LinearLayoutManager llManager=new LinearLayoutManager(fragment.getActivity());
        rvEngagement.setLayoutManager(llManager);
        rvEngagement.setAdapter(adapter);
        rvEngagement.addOnScrollListener(new ScrollListener(llManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.appendPage(page,totalItemsCount);
            }
        });
        // The starting label matches the ghost filter being off.
        btnReverse.setText(fragment.getString(R.string.maximumSupporterAtTop));
        btnReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the ghost filter is on, the label goes back to the default and the filter is
                // switched off; if it is off, the filter is switched on. Each click therefore flips
                // the filter, then reloads from the first page.
                if(adapter.isGhostFilter()){
                    btnReverse.setText(fragment.getString(R.string.maximumSupporterAtTop));
                }else{
                    btnReverse.setText(fragment.getString(R.string.minimumSupporterAtTop));
                }
                adapter.setGhostFilter(!adapter.isGhostFilter());
                // The first page is reloaded with the new filter before the adapter is notified,
                // so the list shows the new order from the top.
                adapter.loadInitial();
                adapter.notifyDataSetChanged();
            }
        });
        pages.put(position,new RecyclerController(R.id.rvUserEng,(BaseAdActivity) activity,view,false,false,adapter));
        return view;
    }

    private void showToast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity,msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; the page's controller stays in pages.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public int getCount() {
        // The page count is fixed at 4, which matches the four titles below.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0, 1 and 2 have their own titles, and any other position gets the ghost
        // friends title.
        if(position==0){
            return fragment.getString(R.string.likesAndComments);
        }else if(position==1){
            return fragment.getString(R.string.justLikes);
        }else if(position==2){
            return fragment.getString(R.string.justComments);
        }else{
            return fragment.getString(R.string.ghostFriends);
        }
    }
}
