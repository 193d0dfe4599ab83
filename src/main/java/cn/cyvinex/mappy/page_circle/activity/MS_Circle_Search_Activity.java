/*
 * Lets the user browse circles either by type or by keyword in one paged list. The type names are
 * fetched first into the shared array that feeds the ListView of tabs. Only after they arrive does
 * get_content load page 1 of the selected type into the RecyclerView. Focusing the SearchView
 * hides the tabs and clears the list, submitting a keyword pages through search results instead,
 * and losing focus restores the tabs and reloads. Both loaders share page_number and request_id,
 * so the latest reList owns the list and late responses from the other path are dropped.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Search_Activity extends MS_BaseActivity {

    /**
     * Binds one circle row with its cover image, its name and a subtitle of member count and
     * content count; the join button is always hidden on this screen.
     */
    class MAdapter extends BaseQuickAdapter<MS_Circle, BaseViewHolder> {
        public MAdapter(int layoutResId) {
            super(layoutResId);
        }
        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item) {
            ImageView imgView = helper.itemView.findViewById(R.id.ms_circle_item_img);
            TextView titleView = helper.itemView.findViewById(R.id.ms_circle_item_title);
            TextView subTitleView = helper.itemView.findViewById(R.id.ms_circle_item_sub_title);
            TextView joinBtn = helper.itemView.findViewById(R.id.ms_circle_item_join_btn);
            // The cover is requested only for a non-empty title_page, which is appended to the
            // fixed site prefix; otherwise the image view is not touched.
            if (item.title_page != null && item.title_page.length() > 0)
                Glide.with(context).load("https://www.circles.example" + item.title_page).into(imgView);
            titleView.setText(item.name);
            subTitleView.setText(item.member_list.size() + "人已加入 · " + item.content_num + "篇内容");
            joinBtn.setVisibility(View.GONE);
        }
    }
    /**
     * Feeds the type tabs straight from array, so it has to be notified whenever array is
     * replaced; type_select decides which tab is highlighted.
     */
    class TypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the type string, and null when no types are
            // loaded.
            return array.size() > 0 ? i : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.ms_circle_search_type_item_layout, null);
            TextView tv = mView.findViewById(R.id.ms_circle_search_type_item_text);
            View line = mView.findViewById(R.id.ms_circle_search_type_item_frag);
            tv.setText(array.get(position).getAsString());
            // The selected tab shows its underline and dark text; the others hide the underline
            // with INVISIBLE, which keeps the row height unchanged, and use grey text.
            if (position == type_select) {
                line.setVisibility(View.VISIBLE);
                tv.setTextColor(0xff353a50);
            } else {
                line.setVisibility(View.INVISIBLE);
                tv.setTextColor(0xffcdcdcd);
            }
            return mView;
        }
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private MAdapter adapter;
    private SearchView searchView;
    private TypeAdapter typeAdapter;
    private ListView type_list;
    private View cut_line;
    private JsonArray array = new JsonArray();
    /**
     * page_number is the next page to request. It resets to 1 when a reList succeeds and advances
     * only after a non-empty page. type_select starts at 0, the first type.
     */
    private int page_number, type_select;
    /**
     * Raised by every reList request; a response carrying an older value is ignored.
     */
    private int request_id;
    /**
     * One request code serves both the detail and the create screens, so onActivityResult treats
     * their results the same way.
     */
    private final static int CIRCLE_SEARCH = 3076;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_circle_search_activity);
        // The add button opens the create screen for the currently selected type.
        new MS_TitleBar(this).set_title_text("圈子").set_commit_btn_img(R.mipmap.nav_icons_add_def).set_commit_ntn_lisener(v -> create_circle_with_type());
        searchView = $(R.id.ms_circle_search_view);
        type_list = $(R.id.ms_circle_search_type_list);
        swipeRefreshLayout = $(R.id.ms_title_recycler_swip_refresh_layout);
        recyclerView = $(R.id.ms_title_recycler_view);
        cut_line = $(R.id.ms_circle_search_cut_line);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        searchView.setIconified(true);
        searchView.setSubmitButtonEnabled(false);
        // Removes the background of the query text area inside the SearchView.
        searchView.findViewById(androidx.appcompat.R.id.search_plate).setBackground(null);
        searchView.setOnQueryTextFocusChangeListener((view, b) -> {
            // Gaining focus switches to search mode, with the tabs hidden and the rows cleared
            // until a keyword is submitted; losing focus restores the tabs and reloads page 1,
            // which get_content turns into a search if the query still holds text.
            if (b) {
                type_list.setVisibility(View.GONE);
                cut_line.setVisibility(View.INVISIBLE);
                adapter.setNewData(new ArrayList<>());
            } else {
                type_list.setVisibility(View.VISIBLE);
                cut_line.setVisibility(View.VISIBLE);
                get_content(true);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Empty submissions are ignored; returning true marks the submit as handled by
                // this listener.
                if (s != null && s.length() > 0) {
                    get_search_content(true, s);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the default behavior, so no search runs until
                // the query is submitted.
                return false;
            }
        });
        typeAdapter = new TypeAdapter();
        type_list.setAdapter(typeAdapter);
        type_list.setOnItemClickListener((parent, view, position, id) -> {
            // Tapping the tab that is already selected does nothing; a new tab clears the rows
            // before page 1 of that type loads.
            if(type_select != position) {
                type_select = position;
                typeAdapter.notifyDataSetChanged();
                adapter.setNewData(new ArrayList<>());
                get_content(true);
            }
        });
        adapter = new MAdapter(R.layout.ms_circle_item_layout);
        adapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() {
                return R.layout.ms_recycler_load_more;
            }

            @Override
            protected int getLoadingViewId() {
                return R.id.load_more_loading_view;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.load_more_load_fail_view;
            }

            @Override
            protected int getLoadEndViewId() {
                return R.id.load_more_load_end_view;
            }
        });
        // Load-more goes through get_content, so it pages the search results instead of the type
        // when a query is present.
        adapter.setOnLoadMoreListener(()-> get_content(false), recyclerView);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            // Opens the detail screen for the tapped circle by its identifier.
            startActivityForResult(new Intent(context, MS_Circle_Detail_Activity.class).putExtra("identifier", ((MS_Circle) adapter.getItem(position)).identifier), CIRCLE_SEARCH);
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reloads page 1 of whatever get_content currently lists, type or search.
        swipeRefreshLayout.setOnRefreshListener(()-> get_content(true));
        // Nothing is listed until the types arrive; get_tpyes then calls get_content(true) itself.
        get_tpyes();
    }

    /**
     * On failure array stays empty, so get_content returns early and requests the types again.
     */
    private void get_tpyes() {
        MS_Server.ser.get_circle_types(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)) {
                    // The types are read from ms_content.types and replace array whole; if the
                    // list is empty, no content is requested.
                    array = response.body().get("ms_content").getAsJsonObject().get("types").getAsJsonArray();
                    typeAdapter.notifyDataSetChanged();
                    if (array.size() > 0) get_content(true);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
    /**
     * reList true asks for page 1 and, when it succeeds, restarts page_number at 1 and replaces the
     * rows. False appends the next page.
     */
    private void get_content(boolean reList) {
        // A non-empty query takes priority over the selected type for both refresh and load-more.
        if (searchView.getQuery().length() > 0) {
            get_search_content(reList, searchView.getQuery().toString());
            return;
        }
        if(array == null || type_select >= array.size()) {
            swipeRefreshLayout.setRefreshing(false);
            if (array == null || array.size() == 0) get_tpyes();
            return;
        }
        String type = array.get(type_select).getAsString();
        if(type == null || type.length() == 0) return;
        // Example: after page 1 succeeds, page_number is 2, so load-more asks for page 2. Only a
        // reList raises request_id; a load-more reuses the current value, so it is also discarded
        // if a reList starts before it returns.
        final int page = reList ? 1 : page_number;
        final int request = reList ? ++request_id : request_id;
        MS_Server.ser.get_circle_by_type(MS_User.mstoken(), page, type).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Example: if a reList raised request_id from 4 to 5 while this call carried 4,
                // the response is dropped and only the newer one updates the rows and spinners.
                if (request != request_id) return;
                if(Utils.success(response)) {
                    page_number = page;
                    JsonObject content = response.body();
                    // ms_content is parsed as a list of MS_Circle.
                    List<MS_Circle> circle_array = new Gson().fromJson(content.get("ms_content"), new TypeToken<List<MS_Circle>>(){}.getType());
                    // An empty page marks paging as ended and stops the spinner; page_number is
                    // not advanced. A reList also clears the rows.
                    if(circle_array.size() == 0) {
                        if (reList) adapter.setNewData(new ArrayList<>());
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if(reList) {
                        adapter.setNewData(circle_array);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(circle_array);
                        adapter.loadMoreComplete();
                    }
                    page_number++;
                    // Besides the adapter's own update, the whole list is redrawn once more 200 ms
                    // later.
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);
                } else {
                    // A server-side failure shows the load-more retry state and stops
                    // pull-to-refresh, leaving page_number as it was.
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (request != request_id) return;
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    /**
     * Follows the same paging and stale-response rules as get_content, but against the keyword
     * search. It shares page_number and request_id with get_content, so a load-more right after
     * switching lists would continue from the other list's page number; each switch therefore
     * starts with reList true.
     */
    private void get_search_content(boolean reList, String key_word) {
        final int page = reList ? 1 : page_number;
        final int request = reList ? ++request_id : request_id;
        MS_Server.ser.get_circle_search(MS_User.mstoken(), page, key_word).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (request != request_id) return;
                if(Utils.success(response)) {
                    page_number = page;
                    JsonObject content = response.body();
                    List<MS_Circle> circle_array = new Gson().fromJson(content.get("ms_content"), new TypeToken<List<MS_Circle>>(){}.getType());
                    if(circle_array.size() == 0) {
                        if (reList) adapter.setNewData(new ArrayList<>());
                        adapter.loadMoreEnd();
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if(reList) {
                        adapter.setNewData(circle_array);
                        adapter.loadMoreComplete();
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        adapter.addData(circle_array);
                        adapter.loadMoreComplete();
                    }
                    page_number++;
                    new Handler().postDelayed(()-> adapter.notifyDataSetChanged(),200);
                } else {
                    adapter.loadMoreFail();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (request != request_id) return;
                adapter.loadMoreFail();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void create_circle_with_type() {
        // Does nothing until the types have loaded and type_select is in range.
        if (array == null || type_select >= array.size()) return;
        // Passes the selected type's name to the create screen as circle_type.
        startActivityForResult(new Intent(this, MS_Circle_Create_Activity.class).putExtra("circle_type", array.get(type_select).getAsString()), CIRCLE_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the detail or create screen reports RESULT_OK, the result is passed on to this
        // activity's caller and the rows are redrawn from data already held; nothing is refetched.
        if(requestCode == CIRCLE_SEARCH && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            adapter.notifyDataSetChanged();
        }
    }
}
