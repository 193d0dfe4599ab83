/*
 * Shows one circle's publishes as a paged, scrolling list, where each row is either a blog post or
 * a travel card. initView builds the adapter and load-more footer and starts a refresh; scrolling
 * to the end and reload_data call down_load_datas again, which fills the adapter and advances
 * page_number. The fragment and its inner adapter share identifier, hold_top and page_number: row
 * callbacks read hold_top to show the pinned marker, and the circle master's settings dialog can
 * replace hold_top and trigger a full refresh. Row buttons call the server for likes and
 * favorites, or open detail screens whose callbacks rebind the list.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_ActionBar;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.ms_views.MS_Nine_Image_view;
import cn.cyvinex.mappy.ms_views.MS_Travel_Card_View;
import cn.cyvinex.mappy.ms_views.MS_User_TitleBar;
import cn.cyvinex.mappy.page_circle.dialog.MS_Cricle_Content_Setting_Dialog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Talks_Search_topics_activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.root.MainActivity;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Detial_Blog_Fragment extends MS_BaseFragment {
    private RecyclerView recyclerView;

    MAdapter adapter;

    /**
     * Page that the next load-more request asks for. It starts at 1, and a successful non-empty
     * refresh sets it to 2.
     */
    private int page_number = 1;
    /**
     * Circle identifier, sent with every page request and passed to the settings dialog.
     */
    private String identifier;
    /**
     * Forwarded unchanged as the last argument of get_circle_publishes.
     */
    private int request_code;
    /**
     * Identifier of the pinned publish. The row whose identifier equals it shows the ms_hold_top
     * marker, and it is replaced when the settings dialog reports a non-null value.
     */
    String hold_top;//置顶

    /**
     * Fields are read back from bundle only when it is already set. Otherwise initView reads
     * them from the arguments.
     */
    public MS_Circle_Detial_Blog_Fragment() {
        if (bundle!=null){
            identifier = bundle.getString("identifier");
            request_code = bundle.getInt("request_code");
            hold_top = bundle.getString("hold_top");
        }
    }

    public MS_Circle_Detial_Blog_Fragment( String identifier,int request_code ,String hold_top) {
        this.identifier = identifier;
        this.request_code = request_code;
        this.hold_top = hold_top;
        // Storing the three values as arguments lets a fragment later created through the
        // no-argument constructor recover them in initView.
        bundle = new Bundle();
        bundle.putString( "identifier", identifier );
        bundle.putInt( "request_code", request_code );
        bundle.putString("hold_top", hold_top);
        setArguments( bundle );
    }

    @Override
    protected void initView(View view, Bundle bundle) {
        Bundle args = getArguments();
        // Values set by the three-argument constructor take priority; the arguments are read only
        // when identifier is still null, as after the no-argument constructor.
        if (identifier == null && args != null) {
            identifier = args.getString("identifier");
            request_code = args.getInt("request_code");
            hold_top = args.getString("hold_top");
        }
        recyclerView = $( R.id.ms_title_recycler_view);

        // The adapter starts empty, and its first rows come from the refresh at the end of
        // initView.
        adapter = new MAdapter( null );
        // Maps the library's loading, failed and ended footer states to the matching views inside
        // ms_recycler_load_more.
        adapter.setLoadMoreView( new LoadMoreView() {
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

        } );
        // The library calls this when the list nears its end, and the call appends page
        // page_number; a tap on the failed footer retries that same page.
        adapter.setOnLoadMoreListener( () -> down_load_datas( false ), recyclerView );

        recyclerView.setLayoutManager( new LinearLayoutManager( activity, LinearLayoutManager.VERTICAL, false ) );
        recyclerView.setAdapter( adapter );

        // The first load runs only after the adapter is attached, so the callback always has a
        // list to fill.
        down_load_datas( true );
    }

    /**
     * Fetches page page_number of this circle's publishes. A refresh fetches page 1 instead, and
     * when it succeeds restarts page_number at 1 and replaces the rows; otherwise the rows are
     * appended. page_number advances only after a non-empty successful page. For example, once
     * pages 1 and 2 have loaded it is 3, and a failed request leaves it there, so a retry asks for
     * the same page.
     */
    final void down_load_datas(boolean isRefresh) {

        // The callback uses this captured page, so a refresh still counts from 1 even if
        // page_number changes before the response arrives.
        int page = isRefresh ? 1 : page_number;

        MS_Server.ser.get_circle_publishes( MS_User.mstoken(), identifier, page , request_code ).enqueue( new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success( response )) {
                    // Recording the requested page before the increment makes a refresh restart
                    // the count. For example, a refresh with page_number at 5 sets it to 1, and
                    // after a non-empty page it becomes 2.
                    page_number = page;

                    JsonObject object = response.body();

                    // The rows are in the response's ms_content array, parsed as a list of
                    // MS_Publish.
                    List<MS_Publish> list = new Gson().fromJson(
                            object.get( "ms_content" ), new TypeToken <List<MS_Publish>>() {
                            }.getType() );

                    // An empty page ends load-more; a refresh that returns nothing also clears
                    // the rows.
                    if (list.size() == 0) {
                        if (isRefresh) adapter.setNewData( list );
                        adapter.loadMoreEnd();
                        return;
                    }

                    // A refresh replaces every row, while load-more keeps the existing rows and
                    // appends the new page after them.
                    if (isRefresh) {
                        adapter.setNewData( list );
                        adapter.loadMoreComplete();
                    } else {
                        adapter.addData( list );
                        adapter.loadMoreComplete();
                    }

                    page_number++;

                    // Posts one more full rebind 200 ms later through a Handler on the current
                    // thread's looper.
                    new Handler().postDelayed( () -> adapter.notifyDataSetChanged(),200 ) ;
                 } else adapter.loadMoreFail();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure shows the failed footer and leaves page_number unchanged.
                adapter.loadMoreFail();
            }
        } );

    }

    /**
     * Binds MS_Publish rows, choosing one of two layouts for each row by its type string.
     */
    class MAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

        /**
         * View-type keys for the multi-type delegate; the two values only need to differ from each
         * other.
         */
        private static final int BLOG = 999;
        private static final int TRAVEL = 888;

        private MediaPlayer mediaPlayer;

        public MAdapter(List<MS_Publish> data) {
            super( data );

            // Only a type exactly equal to "Blog" gets the blog layout; every other value is drawn
            // as a travel card.
            setMultiTypeDelegate( new MultiTypeDelegate <MS_Publish>() {
                @Override
                protected int getItemType(MS_Publish item) {
                    int type = TRAVEL;
                    if (item.type.equals( "Blog" )) {
                        type = BLOG;
                    }
                    return type;
                }
            } );

            // Links each view-type key to the layout inflated for rows of that type.
            getMultiTypeDelegate().
                    registerItemType( BLOG, R.layout.ms_blog_item_layout ) .
                    registerItemType( TRAVEL, R.layout.ms_travel_item_layout );

        }

        /**
         * Runs on every bind of a recycled row, so each optional view below is explicitly set
         * either visible or gone, never left as the previous row had it.
         */
        @Override
        protected void convert(BaseViewHolder helper, MS_Publish item) {

            // A fresh title-bar wrapper is built over the row's existing view on each bind.
            MS_User_TitleBar bar = new MS_User_TitleBar( mContext,
                    helper.itemView.findViewById( R.id.ms_user_title_bar ) );

            bar.set_avatar( item.user.avatar ).set_name( item.user.name ).
                    set_time_label( item.created_at ).
                    set_avatar_click_lisener( (view) -> {

                        // Tapping the avatar opens MS_UserInfo_Activity for the signed-in user's
                        // own posts and MS_Person_Activity otherwise, passing the author id as
                        // "id" in both cases.
                        Class cls = MS_Person_Activity.class;
                        if (item.user.identifier.equals( MS_User.currend_user.identifier ))
                            cls = MS_UserInfo_Activity.class;

                        mContext.startActivity( new Intent( mContext, cls )
                                .putExtra( "id", item.user.identifier ) );

                    } );

            // The master check reads the circle from the hosting MS_Circle_Detail_Activity. Only
            // the circle master gets the more button that opens the content settings dialog;
            // everyone else gets a button that opens the detail screen.
            if ( MS_User.currend_user.identifier.equals( ((MS_Circle_Detail_Activity) activity).circle.get_circle_master().identifier )){

                bar.set_btn_image( R.mipmap.nav_icon_more_def_x ).set_goto_click_lisener( view -> {
                    new MS_Cricle_Content_Setting_Dialog( activity, item, identifier, hold_top ).
                            setOnDataChangeListener( new MS_Cricle_Content_Setting_Dialog.OnDataChangeListener() {
                                @Override
                                public void data_change(String hpta) {
                                     // A null result keeps the current pin. Either way the list
                                     // then reloads from page 1 so that order and markers match
                                     // the server.
                                     if (hpta!=null)hold_top = hpta;
                                     down_load_datas( true );
                                }
                            } ).show();
                } );
            }else {
                 bar.set_btn_image( R.mipmap.post_icons_dots_def ).set_goto_click_lisener( view -> show_item_detail( helper, item ) );
            }

            MS_ActionBar actionBar = new MS_ActionBar( mContext,
                    helper.itemView.findViewById( R.id.ms_action_bar ) );

            // The comment button is hidden and the counts come from the item. The favorite button
            // is shown only when is_has_coord() is true for the item.
            actionBar.set_to_comment_visibal( View.GONE ).
                    set_like( item.likers ).
                    set_faver( item.favorites ).
                    set_comment_text( item.comments_num + "" ).
                    set_like_lisener(
                            (view) -> MS_Server.ser.put_Like( MS_User.mstoken(), item.identifier )
                                    .enqueue( new Callback <JsonObject>() {
                                        @Override
                                        public void onResponse(Call <JsonObject> call, Response <JsonObject> response) {

                                            // The like request toggles on the server, and a failed
                                            // or unsuccessful response leaves the row as it was.
                                            if (Utils.success( response )) {

                                                JsonObject object = response.body();

                                                ArrayList <String> likers = new Gson().
                                                        fromJson( object.get( "ms_content" )
                                                                .getAsJsonObject().get( "likers" ), new TypeToken <List<String>>() {
                                                        }.getType() );

                                                // The server's likers list under ms_content replaces
                                                // the item's copy, and the whole adapter is then
                                                // rebound.
                                                item.likers = likers;

                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call <JsonObject> call, Throwable t) {

                                        }
                                    } )
                    ).
                    set_comment_lisener(
                            (view) ->  show_item_detail( helper, item )
                    ).
                    set_share_lisener(
                            (view) -> new MS_Share_dialog( mContext, item ).show()
                    ).
                    set_faver_lisener(
                            (view) -> MS_Server.ser.put_favorites( MS_User.mstoken(), item.identifier )
                                    .enqueue( new Callback <JsonObject>() {
                                        @Override
                                        public void onResponse(Call <JsonObject> call, Response <JsonObject> response) {
                                            if (Utils.success( response )) {

                                                JsonObject object = response.body();

                                                ArrayList <String> likers = new Gson().
                                                        fromJson( object.get( "ms_content" )
                                                                .getAsJsonObject().get( "favorites" ), new TypeToken <List<String>>() {
                                                        }.getType() );

                                                // The favorites list from the response replaces the
                                                // item's copy, in the same way as likes.
                                                item.favorites = likers;

                                                adapter.notifyDataSetChanged();

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call <JsonObject> call, Throwable t) {

                                        }
                                    } )
                    ).
                    set_faver_visibale( item.is_has_coord() );

            // The pinned marker follows hold_top, so a new pin from the settings dialog moves the
            // marker on the next bind.
            helper.itemView.findViewById( R.id.ms_hold_top ).setVisibility( item.identifier.equals( hold_top )?View.VISIBLE: View.GONE );

            if (helper.getItemViewType() == BLOG) {

                LableFlowLayout layout = helper.itemView.findViewById(R.id.ms_blog_item_topic);
                // The recycled label layout still holds the previous row's topics, so it is
                // emptied before the labels are added again.
                layout.removeAllViews();
                for (String s : item.topics) {
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                            ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    // Each label gets a 5-pixel margin on all four sides.
                    params.setMargins(5, 5, 5, 5);
                    View view = View.inflate(mContext, R.layout.layout_lable_adapter, null);
                    TextView tv = view.findViewById(R.id.adap_telable_item);
                    tv.setText(s);
                    tv.setTag(item.topics.indexOf(s));
                    tv.setTag(false);
                    // Tapping a topic label opens the topic search with that topic under the
                    // "topic" extra.
                    tv.setOnClickListener((v) ->
                            mContext.startActivity(new Intent(mContext, MS_Talks_Search_topics_activity.class).putExtra("topic", s)));
                    layout.addView(view, params);
                }

                TextView remarkTextView = helper.itemView.findViewById( R.id.ms_blog_item_remark );

                // The remark is hidden when it is null or empty; otherwise it shows at most three
                // lines, ending in an ellipsis.
                remarkTextView.setVisibility( item.remark == null || item.remark.length() == 0 ?
                        View.GONE : View.VISIBLE );

                remarkTextView.setText( item.remark );

                remarkTextView.setMaxLines( 3 );

                remarkTextView.setEllipsize( TextUtils.TruncateAt.END );

                remarkTextView.setOnClickListener( (view)->
                        show_item_detail( helper, item ) );

                MS_Nine_Image_view image_view = helper.itemView.findViewById( R.id.ms_blog_item_9_image_view );

                FrameLayout frameLayout = helper.itemView.findViewById( R.id.ms_blog_item_audio_view );

                // The image grid shows only when the item has files. Otherwise its click listener
                // is cleared so a recycled row cannot open the previous item's images.
                if (item.files != null && item.files.size() > 0) {

                    image_view.setVisibility( View.VISIBLE );
                    image_view.setData( item );

                    image_view.setOnItemClickLisener( new MS_Nine_Image_view.OnItemClickLisener() {
                        @Override
                        public void item_click(View itemview,  int  position) {
                            // Opens the image browser at the tapped position, and any change
                            // reported by the browser rebinds the list.
                            MS_Browser_Blog.instance(mContext, itemview, item)
                                    .setOnDataChangeLisener(new MS_Browser_Blog.OnDataChangeLisener() {
                                        @Override
                                        public void onChanged() {
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .show(position);
                        }
                    } );

                } else {
                    image_view.setVisibility( View.GONE );
                    image_view.setOnItemClickLisener( null );
                }

                TextView textView = helper.itemView.findViewById( R.id.ms_blog_item_location_text );

                // The location text needs both is_has_coord() and a non-empty build string.
                textView.setVisibility( item.is_has_coord() && item.build != null &&
                        item.build.length() > 0 ? View.VISIBLE : View.GONE );

                textView.setText( item.build );

                textView.setOnClickListener( (view) -> {
                    // Starts the main screen and asks it to move the map to this item.
                    mContext.startActivity(new Intent( mContext, MainActivity.class ) );
                    MainActivity.locaed_to_map( item );
                } );

                TextView ms_blog_item_travel_text = helper.itemView.findViewById( R.id.ms_blog_item_travel_text );

                // Only the first linked travel's title is shown, however many the item has.
                if ( item.travels != null && item.travels.size() > 0) {
                    ms_blog_item_travel_text.setVisibility( View.VISIBLE );
                    ms_blog_item_travel_text.setText(item.travels.get( 0 ).title);
                }else {
                    ms_blog_item_travel_text.setVisibility( View.GONE );
                }

                // The play overlay shows only when file_type is exactly "video".
                helper.itemView.findViewById( R.id.ms_blog_item_play_ntn ).setVisibility(
                        item.file_type != null && item.file_type.equals( "video" ) ?
                                View.VISIBLE : View.GONE
                );

            } else if (helper.getItemViewType() == TRAVEL) {

                MS_Travel_Card_View card = helper.itemView.findViewById( R.id.
                        ms_travel_card );

                // The travel card fills itself from the item, and tapping it opens the travel
                // detail screen.
                card.set_data( item );

                card.setOnClickListener( (view) ->
                        show_item_detail( helper, item ) );
            }

        }

        /**
         * Chooses the detail screen by the row's view type, so blog rows and travel rows open
         * different activities.
         */
        private void show_item_detail(BaseViewHolder helper, MS_Publish item ) {

            if (helper.getItemViewType() == BLOG) {
                MS_Blog_Detail_Activity.show( MS_Circle_Detial_Blog_Fragment.this.getContext(), item, new MS_Blog_Detail_Activity.OnDataChangeListener() {
                    @Override
                    public void onDataChanged(MS_Publish m) {
                        // Edits made on the detail screen act on the same item object, so a full
                        // rebind is enough to show them.
                        notifyDataSetChanged( );
                    }

                    @Override
                    public void onDataDelete(MS_Publish p) {
                        // Removes the deleted publish from the adapter's backing list before the
                        // rebind.
                        getData().remove( p );
                        notifyDataSetChanged();
                    }
                } );
            } else if (helper.getItemViewType() == TRAVEL) {
                MS_Travel_Detail_Activity.show( activity, item,
                        new MS_Travel_Detail_Activity.OnDataChangeListener() {
                            @Override
                            public void onDataChanged(MS_Publish m) {
                                notifyDataSetChanged();
                            }
                        } );
            }
        }

    }

    /**
     * A null recyclerView means the view has not been built yet, so nothing is fetched here and
     * initView performs the first load instead. Otherwise the list scrolls to the top and reloads
     * page 1.
     */
    @Override
    public void reload_data() {
        super.reload_data();
        if (recyclerView !=null ) {
            recyclerView.smoothScrollToPosition( 0 );
            down_load_datas( true );
        }
    }

    /**
     * The layout must contain ms_title_recycler_view, which initView looks up.
     */
    @Override
    protected int setRootView() {
        return R.layout.ms_recycler_layout;
    }
}
