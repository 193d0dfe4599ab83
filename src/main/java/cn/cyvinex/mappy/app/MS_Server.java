/*
 * Declares the app's HTTP API as a Retrofit interface and builds one shared implementation of it,
 * ser, with Gson decoding and 30-second connect and read timeouts. Callers call a method on ser to
 * get a Call, then run it with execute or enqueue. Retrofit appends the annotation path to the
 * base URL SER, writes @Query and @QueryMap values into the URL query string, and decodes the
 * reply into a JsonObject; the dynamic download instead returns the raw ResponseBody. Most methods
 * put the caller's session token into the mstoken header, but the version check, phone status,
 * registration, SMS and download calls send no token. Multipart uploads travel as request bodies,
 * while most other writes carry their data only in the query string.
 */
package cn.cyvinex.mappy.app;

import cn.torrazo.msmi.MSMI_Config;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Fields in an interface are implicitly public static final, so HOST through config are constants
 * created once, when the interface is first initialized, and shared by every caller.
 */
public interface MS_Server {

    /**
     * Host name used both by the REST base URLs below and by config, so changing it moves all of
     * them together.
     */
    String HOST = "www.appserver.example";

    /**
     * Version segment placed between /api/ and each endpoint path, so changing it redirects every
     * relative endpoint at once.
     */
    String VERSON = "v0";

    /**
     * Base URL for Retrofit. It has to end in a slash, because Retrofit rejects a base URL without
     * one; a relative path such as circle/main is then appended after the version segment.
     */
    String SER = "https://" + HOST + "/api/" + VERSON + "/";

    /**
     * Site root with no /api/ prefix or version segment, unlike SER.
     */
    String SERE = "https://" + HOST;

    /**
     * Resolves to the same address as the relative user/update path that update_user posts to.
     */
    String UPDATAUSER = SER + "user/update";

    /**
     * One Retrofit proxy, and with it one OkHttpClient and its connection pool, is reused by all
     * calls. A connection or read that stalls for 30000 ms fails with an IOException. A Call can
     * be executed only once, so a retry needs clone() or a fresh method call.
     */
    MS_Server ser = new Retrofit.Builder()
            .baseUrl(SER)
            .addConverterFactory(GsonConverterFactory.create())
            .client(new OkHttpClient().newBuilder()
                    .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    .readTimeout(30000L, TimeUnit.MILLISECONDS)
                    .build())
            .build()
            .create(MS_Server.class);

    /**
     * Takes the same HOST as the REST base with a separate port number, 3334, rather than the
     * https default used by SER.
     */
    MSMI_Config config = new MSMI_Config(HOST, 3334, true);

    /**
     * With the base URL this becomes the versioned circle/main address. Retrofit leaves out the
     * mstoken header entirely when token is null, so the request then goes out unauthenticated.
     */
    @GET("circle/main")
    Call<JsonObject> get_circle_main(@Header("mstoken") String token);

    /**
     * Primitive and String values are written as text; for example, os_type 1 and version "2.0"
     * give os_type=1&version=2.0. A null version drops that parameter, but os_type, being an int,
     * is sent on every call.
     */
    @GET("version")
    Call<JsonObject> check_version(@Query("os_type") int os_type, @Query("version") String version);

    /**********************************新接口************************************/

    @GET("user/status")
    Call<JsonObject> check_number(@Query("phone_number") String phone_number);

    /**
     * Phone number and code go in the URL query string of this POST, not in a body.
     */
    @POST("user")
    Call<JsonObject> get_RegistAuthCode(@Query("phone_number") String phone_number, @Query("code") String code);

    /**
     * The server sees the annotation name msm_type, not the Java parameter name msmType.
     */
    @GET("user/sms")
    Call<JsonObject> get_Authentication(@Query("phone_number") String phone_number, @Query("msm_type") String msmType);

    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);


    /*********************************************************************/

    @GET("user")
    Call<JsonObject> get_User(@Header("mstoken") String token);

    /**
     * Sends the same GET user request, with the same header, as get_User.
     */
    @GET("user")
    Call<JsonObject> get_All(@Header("mstoken") String token);

    @PUT("setting")
    Call<JsonObject> put_settings(@Header("mstoken") String token, @QueryMap Map<String, Object> options);

    @GET("setting")
    Call<JsonObject> get_settings(@Header("mstoken") String token);

    /**
     * A MultipartBody is a RequestBody, so Retrofit sends it unconverted, with its own multipart
     * Content-Type and boundary; Gson handles only the reply.
     */
    @POST("user/update")
    Call<JsonObject> update_user(@Header("mstoken") String token, @Body MultipartBody file);

    @GET("user/level")
    Call<JsonObject> get_user_level(@Header("mstoken") String token);

    @GET("user/shield_list")
    Call<JsonObject> get_shield_list(@Header("mstoken") String token);

    @GET("publish")
    Call<JsonObject> get_publish(@Header("mstoken") String token, @QueryMap Map<String, Object> options);

    /**
     * Same token-plus-map shape as get_publish, but the map is sent to the publish/user path.
     */
    @GET("publish/user")
    Call<JsonObject> getUserProduction(@Header("mstoken") String token, @QueryMap Map<String, Object> options);

    //动态内容
    @GET("publish/center")
    Call<JsonObject> publish_center(@Header("mstoken") String token, @QueryMap Map<String, Object> params);

    @GET("publish/center_radius")
    Call<JsonObject> publish_center_radius(@Header("mstoken") String token, @QueryMap Map<String, Object> params);

    /**
     * A single identifier selects the tagged publish entry; nothing else is sent besides the
     * token.
     */
    @GET("publish/tag")
    Call<JsonObject> getTelldetails(@Header("mstoken") String token, @Query("identifier") String identifier);

    //图片下载
    @GET("resources")
    Call<JsonObject> getResourcesList(@Header("mstoken") String token, @QueryMap Map<String, String> filter);


    /**
     * The page number goes out as page_num here. Other endpoints use page_number, pages or page,
     * so each parameter name must match its own annotation.
     */
    @GET("blog/my_blogs_list")
    Call<JsonObject> get_my_blogs_list(@Header("mstoken") String token, @Query("page_num") int pages);

    @POST("blog")
    Call<JsonObject> post_Blog(@Header("mstoken") String token, @Body MultipartBody params);

    /**
     * The topics varargs become repeated topics[] parameters, one per element: ("a", "b") gives
     * topics[]=a&topics[]=b, and an empty array adds none. The fixed identifier and the options
     * map are written before them.
     */
    @PUT("blog")
    Call<JsonObject> edit_blog(@Header("mstoken") String token, @Query("identifier") String identifier, @QueryMap Map<String, Object> options, @Query("topics[]") String... topics);

    @DELETE("publish")
    Call<JsonObject> delete_publish_item(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * Overloaded with the get_Topics below; Java picks the version by the number of arguments, and
     * this one sends no coordinates.
     */
    @GET("blog/topics")
    Call<JsonObject> get_Topics(@Header("mstoken") String token);

    /**
     * Doubles are written with String.valueOf, so lon 116.4 is sent as 116.4. Being primitives,
     * both coordinates are sent on every call.
     */
    @GET("blog/topics")
    Call<JsonObject> get_Topics(@Header("mstoken") String token, @Query("lon") double lon, @Query("lat") double lat);

    @GET("blog/hot_search_topics")
    Call<JsonObject> get_hot_search_topics(@Header("mstoken") String token);

    @GET("blog/search_topics")
    Call<JsonObject> get_Serach(@Header("mstoken") String token,
                                @Query("input_str") String input_str);

    @GET("search_main")
    Call<JsonObject> get_search_main(@Header("mstoken") String token);

    /**
     * All three query values are required, and the two ints are sent even when they are zero.
     */
    @GET("search")
    Call<JsonObject> get_search(@Header("mstoken") String token,
                                @Query("search_type") int search_type,
                                @Query("page_num") int page,
                                @Query("keyword") String keyword);

    /**
     * The identifier is sent with page_num. A null identifier drops that parameter, and the
     * request carries only the page.
     */
    @GET("travel")
    Call<JsonObject> get_TripList(@Header("mstoken") String token,
                                  @Query("identifier") String identifier,
                                  @Query("page_num") int page_num);

    @POST("travel")
    Call<JsonObject> post_Travel(@Header("mstoken") String token,
                                 @Body MultipartBody params);

    /**
     * The batch variant posts to travel/batch, with the same header-plus-multipart shape as
     * post_Travel.
     */
    @POST("travel/batch")
    Call<JsonObject> post_travel_batch(@Header("mstoken") String token,
                                       @Body MultipartBody params);

    /**
     * Edits also go as a multipart POST to travel/edit rather than as a PUT.
     */
    @POST("travel/edit")
    Call<JsonObject> edit_Travel(@Header("mstoken") String token,
                                 @Body MultipartBody params);

    @GET("publish/search")
    Call<JsonObject> get_publish_Serach(@Header("mstoken") String token,
                                        @Query("input_str") String input_str,
                                        @Query("page_num") int page_num);

    //详情页 ==>评论
    @GET("comment")
    Call<JsonObject> get_CommentInfo(@Header("mstoken") String token,
                                     @Query("identifier") String identifier);

    /**
     * The comment text travels in the URL query, so Retrofit percent-encodes spaces and non-ASCII
     * characters instead of sending a body.
     */
    @POST("comment")
    Call<JsonObject> post_CommentInfo(@Header("mstoken") String token,
                                      @Query("identifier") String identifier,
                                      @Query("content") String content);

    /**
     * A PUT with only an identifier; the comment to hide is chosen entirely by that value.
     */
    @PUT("comment/hide")
    Call<JsonObject> comment_Hide(@Header("mstoken") String token, @Query("identifier") String identifier);

    //点赞
    @PUT("like")
    Call<JsonObject> put_Like(@Header("mstoken") String token, @Query("identifier") String identifier);

    //Me =>所有信息
    @GET("user/main")
    Call<JsonObject> get_user_main(@Header("mstoken") String token);

    //活动打卡
    @GET("checkin")
    Call<JsonObject> get_checkin_status(@Header("mstoken") String token, @Query("time_zone") int time_zone);

    /**
     * Uses the same checkin path as get_checkin_status above, with the same int time_zone; only
     * the HTTP method differs.
     */
    @POST("checkin")
    Call<JsonObject> post_checkin(@Header("mstoken") String token, @Query("time_zone") int time_zone);

    //other 信息
    @GET("person")
    Call<JsonObject> get_OtherInfo(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * get_Follower and get_Following take only the token, so the lists are chosen on the server
     * side from it.
     */
    @GET("follower")
    Call<JsonObject> get_Follower(@Header("mstoken") String token);

    @GET("following")
    Call<JsonObject> get_Following(@Header("mstoken") String token);

    //关注，取消关注
    @PUT("follow_change")
    Call<JsonObject> put_follow(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * The paging parameter here is named page_number, not page_num.
     */
    @GET("my_favorites")
    Call<JsonObject> get_my_favorites(@Header("mstoken") String token, @Query("page_number") int page_number);

    //收藏，取消收藏
    @PUT("favorite_change")
    Call<JsonObject> put_favorites(@Header("mstoken") String token, @Query("identifier") String identifier);

    //删除
    @DELETE("user")
    Call<JsonObject> destroyed_user(@Header("mstoken") String token);

    /**
     * The topic string and the pages count are both sent as query parameters.
     */
    @GET("blog/blogs_with_topic")
    Call<JsonObject> search_blog_with_topic(@Header("mstoken") String token, @Query("topic") String topic, @Query("pages") int pages);

    // 消息反馈类型
    @GET("complaint_type")
    Call<JsonObject> complaint_type(@Header("mstoken") String token);

    // 服务条款
    @GET("service")
    Call<JsonObject> get_service(@Header("mstoken") String token);

    /**************************************plan*********************************************/

    @GET("item/detail_and_more")
    Call<JsonObject> plan_item_detail_and_more(@Header("mstoken") String token,
                                               @Query("lon") double lon,
                                               @Query("lat") double lat,
                                               @Query("page_num") int page_num,
                                               @Query("identifier") String identifier);

    /**
     * A new plan is created from the title alone, passed in the query string.
     */
    @POST("plan")
    Call<JsonObject> post_plan(@Header("mstoken") String token,
                               @Query("title") String title);

    /**
     * The identifier names the plan to delete. The Java method name starts with a capital letter,
     * and callers must use it exactly.
     */
    @DELETE("plan")
    Call<JsonObject> Delete_plan(@Header("mstoken") String token, @Query("identifier") String identifier);

    @POST("item")
    Call<JsonObject> post_item(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("lon") double lon, @Query("lat") double lat, @Query("at_point") String at_point, @Query("at_day") int at_day, @QueryMap Map<String, Object> options);

    /**
     * favorites[] takes a single String here, so only one parameter is sent, however many
     * identifiers the string holds.
     */
    @POST("item/with_favorites")
    Call<JsonObject> post_item_with_favorite(@Header("mstoken") String token, @Query("identifier") String plan_identifier, @Query("at_point") String at_point, @Query("at_day") int at_day, @Query("favorites[]") String favorite_identifiers);

    /**
     * The item is chosen by item_identifier, not identifier, and only the fields in options are
     * sent.
     */
    @PUT("item")
    Call<JsonObject> edit_plan_item(@Header("mstoken") String token, @Query("item_identifier") String item_identifier, @QueryMap Map<String, Object> options);

    @DELETE("item")
    Call<JsonObject> delete_plan_item(@Header("mstoken") String token, @Query("identifier") String item_identifier);

    /**
     * tag_point and tag_day give the target position for the item named by item_identifier.
     */
    @PUT("item/location")
    Call<JsonObject> chang_item_index(@Header("mstoken") String token, @Query("item_identifier") String item_identifier, @Query("tag_point") String tag_point, @Query("tag_day") int tag_day);

    /**
     * Plan edits go as a multipart body, like edit_Travel, rather than through query parameters.
     */
    @POST("plan/edit")
    Call<JsonObject> edit_plan(@Header("mstoken") String token, @Body MultipartBody files);

    /**************************************service*********************************************/

    @POST("complaint")
    Call<JsonObject> post_complaint(@Header("mstoken") String token, @Query("identifier") String publish_id, @Query("c_type") String c_type, @Query("content") String content);

    /**************************************circle*********************************************/


    @GET("circle/my")
    Call<JsonObject> get_my_circles(@Header("mstoken") String token, @Query("pages") int pages);

    /**
     * Both pages and circle_type are sent; a null circle_type drops only that parameter.
     */
    @GET("circle/by_type")
    Call<JsonObject> get_circle_by_type(@Header("mstoken") String token, @Query("pages") int pages, @Query("circle_type") String circle_type);

    @GET("circle/types")
    Call<JsonObject> get_circle_types(@Header("mstoken") String token);

    @GET("circle")
    Call<JsonObject> get_circle(@Header("mstoken") String token, @Query("identifier") String identifier);

    @PUT("circle/join")
    Call<JsonObject> join_circle(@Header("mstoken") String token, @Query("identifier") String identifier);

    @PUT("circle/quit")
    Call<JsonObject> quit_circle(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * The Java argument circle_identifier is sent under the query name identifier.
     */
    @PUT("not_look_change")
    Call<JsonObject> not_look_change(@Header("mstoken") String token, @Query("identifier") String circle_identifier);

    /**
     * A PUT to circle/hold_blog_change, called hold_top_change in Java, keyed by one identifier.
     */
    @PUT("circle/hold_blog_change")
    Call<JsonObject> hold_top_change(@Header("mstoken") String token, @Query("identifier") String identifier);

    @GET("circle/pois")
    Call<JsonObject> get_circle_pois(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * The title and coordinates are fixed parameters. Extra string options follow through the map,
     * which must not contain null keys or values.
     */
    @POST("circle/poi")
    Call<JsonObject> create_circle_poi(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("title") String title, @Query("lon") double lon, @Query("lat") double lat, @QueryMap Map<String, String> options);

    @PUT("circle/poi")
    Call<JsonObject> edit_circle_poi(@Header("mstoken") String token, @Query("identifier") String identifier, @QueryMap Map<String, Object> options);

    @DELETE("circle/poi")
    Call<JsonObject> delete_circle_poi(@Header("mstoken") String token, @Query("identifier") String identifier);

    @GET("circle/plans")
    Call<JsonObject> get_circle_plans(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**
     * plans[] takes a single String, so one parameter is sent, whatever the string contains.
     */
    @PUT("circle/plans")
    Call<JsonObject> put_circle_plans(@Header("mstoken") String token, @Query("identifier") String identifier, @Query(value = "plans[]") String plans);

    /**
     * Needs both the circle identifier and plan_identifier to pick which plan leaves which circle.
     */
    @DELETE("circle/plan")
    Call<JsonObject> delete_circle_plan(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("plan_identifier") String plan_identifier);

    @DELETE("circle/blog")
    Call<JsonObject> delete_circle_publish(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("blog_identifier") String blog_identifier);

    /**
     * content_type is an int and is sent alongside pages on every request.
     */
    @GET("circle/by_content_type")
    Call<JsonObject> get_circle_publishes(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("pages") int pages, @Query("content_type") int content_type);

    @GET("circle/members")
    Call<JsonObject> get_circle_members(@Header("mstoken") String token, @Query("identifier") String identifier, @Query("pages") int pages);

    /**
     * Mixes locations: name and circle_type go in the URL query, and the file goes in the
     * multipart body.
     */
    @POST("circle")
    Call<JsonObject> create_circle(@Header("mstoken") String token,
                                   @Query("name") String name,
                                   @Query("circle_type") String circle_type,
                                   @Body MultipartBody file);

    /**
     * Only the identifier is in the query; the edited fields travel in the multipart body.
     */
    @POST("circle/edit")
    Call<JsonObject> edit_circle(@Header("mstoken") String token,
                                 @Query("identifier") String identifier,
                                 @Body MultipartBody file);

    /**
     * The member to remove is sent as u_identifier, while put_circle_judgment below names its user
     * parameter user_identifier.
     */
    @PUT("circle/move_out")
    Call<JsonObject> put_circle_member_move_out(@Header("mstoken") String token, @Query("identifier") String circle_identifier, @Query("u_identifier") String u_identifier);

    /**
     * The boolean is written as the text true or false.
     */
    @PUT("circle/judgment")
    Call<JsonObject> put_circle_judgment(@Header("mstoken") String token, @Query("identifier") String circle_identifier, @Query("user_identifier") String user_identifier, @Query("judgment") boolean judgment);

    /**
     * The search text comes from the Java parameter serach but is sent as input_str.
     */
    @GET("circle/search")
    Call<JsonObject> get_circle_search(@Header("mstoken") String token, @Query("page_number") int page_number, @Query("input_str") String serach);

    @DELETE("circle")
    Call<JsonObject> delete_circle(@Header("mstoken") String token, @Query("identifier") String identifier);

    //列表删除
    @DELETE("comment")
    Call<JsonObject> delete_Comment(@Header("mstoken") String token, @Query("identifier") String identifier);

    /**************************************plan*********************************************/

    @GET("plan")
    Call<JsonObject> get_plan(@Header("mstoken") String token,
                              @Query("page_number") int page_number);

    @GET("plan/tag")
    Call<JsonObject> get_plan_tag(@Header("mstoken") String token,
                                  @Query("identifier") String identifier);

    /**
     * Identifier, coordinates and page are all sent together; only a null identifier can drop out.
     */
    @GET("blog/blogs_with_position")
    Call<JsonObject> get_blogs_with_position(@Header("mstoken") String token,
                                             @Query("identifier") String identifier,
                                             @Query("lon") double lon,
                                             @Query("lat") double lat,
                                             @Query("page_num") int page_num);

    /**
     * platform is a free-form string passed as given.
     */
    @GET("blog/my_position_list")
    Call<JsonObject> get_my_position_list(@Header("mstoken") String token,
                                          @Query("platform") String platform);

    @GET("travel/blog_contents")
    Call<JsonObject> get_blogs_for_create_travel(@Header("mstoken") String token, @Query("page_num") int page_num);

    /*******************************发现"*********************************************/

    @GET("circle/mine")
    Call<JsonObject> get_mine_circles(@Header("mstoken") String token);

    /**
     * publish_ids become repeated publish_id parameters; with no ids none is sent, and the request
     * carries only tag_user_id and gift_id.
     */
    @POST("wallet/support")
    Call<JsonObject> post_support(@Header("mstoken") String token,
                                  @Query("tag_user_id") String tag_user_id,
                                  @Query("gift_id") String gift_id,
                                  @Query("publish_id") String... publish_ids);

    /**
     * Same repeated publish_id handling as post_support, added after user_id and page.
     */
    @GET("wallet/supporters")
    Call<JsonObject> get_supporters(@Header("mstoken") String token,
                                    @Query("user_id") String user_id,
                                    @Query("page") int page,
                                    @Query("publish_id") String... publish_ids);

    /**
     * Any publish_ids are appended as repeated publish_id parameters after user_id.
     */
    @GET("wallet/gifts")
    Call<JsonObject> get_gift_list(@Header("mstoken") String token,
                                   @Query("user_id") String user_id,
                                   @Query("publish_id") String... publish_ids);

    @GET("wallet/goods")
    Call<JsonObject> get_goods(@Header("mstoken") String token,
                               @Query("s_group") String s_group);

    @POST("wallte/check_order")
    Call<JsonObject> post_check_order(@Header("mstoken") String token,
                                      @Query("goods_id") String goods_id);

    @GET("wallet")
    Call<JsonObject> get_my_wallet(@Header("mstoken") String token);

    /**
     * Both page and time_zone are ints and are sent on every call.
     */
    @GET("wallet/gain_accounts")
    Call<JsonObject> get_gain_accounts(@Header("mstoken") String token,
                                       @Query("page") int page,
                                       @Query("time_zone") int time_zone);

    @GET("wallet/pay_accounts")
    Call<JsonObject> get_account(@Header("mstoken") String token,
                                 @Query("page") int page);

    /**
     * goods_id and payment_method are both query values; either one is dropped if it is null.
     */
    @POST("wallet/recharge")
    Call<JsonObject> post_recharge(@Header("mstoken") String token,
                                   @Query("goods_id") String goods_id,
                                   @Query("payment_method") String payment_method);

    @POST("wallet/payee")
    Call<JsonObject> post_payee(@Header("mstoken") String token,
                                @Query("name") String name,
                                @Query("bank_name") String bank_name,
                                @Query("bank_account") String bank_account);

    /**
     * Same wallet/cashout path as post_cashout below; the PUT carries only the token, while the
     * POST adds amount.
     */
    @PUT("wallet/cashout")
    Call<JsonObject> put_cashout(@Header("mstoken") String token);

    /**
     * amount is a String passed as given, so its number format is set by the caller.
     */
    @POST("wallet/cashout")
    Call<JsonObject> post_cashout(@Header("mstoken") String token,
                                  @Query("amount") String amount);

}
