/*
 * Publish model that turns itself into multipart form bodies for upload. A single post's body is
 * built by reflection from its @MS_Paramed fields. A travel body is assembled by hand from title,
 * cover, child blog identifiers and styling. The batch variant uploads the cover and every child
 * blog's files in one request, together with JSON from to_travel_json and to_blog_json; that JSON
 * names files by basename, so the names match the part names. Identity rests on identifier, which
 * the constructor sets to a random UUID; copy and update move public fields by reflection.
 */
package cn.cyvinex.mappy.models;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MS_Publish extends MS_LocationObject implements Serializable {
    public long _id;
    public MS_Person user;
    public long duration;
    @MS_Paramed
    public ArrayList<String> topics = new ArrayList<>();
    @MS_Paramed
    public String remark;
    public ArrayList likers;
    public ArrayList<MS_Publish> blogs = new ArrayList<>();
    public ArrayList<MS_Publish> travels = new ArrayList<>();
    @MS_Paramed
    public String circle_id;
    public int color;
    public int lineWidth;
    public String title;
    @MS_Paramed
    public ArrayList files = new ArrayList();
    public float hot_value;
    public ArrayList<MS_Preview> previews = new ArrayList<>();       //预览图片

    public ArrayList favorites;  //收藏
    public int check_times;
    public int blogs_num;
    public int comments_num;

    public List<MS_Comment> comments = new ArrayList<>();


    //地图style
    public String map_style_key;
    public byte[] mapstyle;
    public String map_style_url_android;
    public String icon_key;

    /**
     * Each new instance gets a random UUID identifier and defaults file_type to image, so
     * to_blog_body labels uploaded files image/jpeg unless file_type is changed.
     */
    public MS_Publish() {
        super();
        this.identifier = UUID.randomUUID().toString();
        this.file_type = "image";
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier);
    }

    /**
     * Equality goes by identifier alone, matching hashCode, so instances with the same identifier
     * act as one key in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MS_Publish && Objects.equals(identifier, ((MS_Publish) o).identifier);
    }

    /**
     * Counts every comment plus its replies, e.g. two comments with 3 and 0 replies give 4 + 1 =
     * 5; comments must hold no null entries and each replys list must be non-null.
     */
    public void reload_comments_num() {
        this.comments_num = 0;
        for (MS_Comment mc : this.comments) {
            this.comments_num += mc.replys.size() + 1;
        }
    }


    public MultipartBody to_blog_body() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Field field : this.getClass().getFields()) {
            if (!field.isAnnotationPresent(MS_Paramed.class)) continue;
            String name = field.getName();
            Class type = field.getType();
            Object value = null;

            try {
                // A failed read leaves value null, and null fields are left out of the form.
                value = field.get(this);
            } catch (IllegalAccessException e) {

            }

            if (value != null) {
                // Coordinates are sent only when is_has_coord finds them away from (0, 0).
                if (name.equals("lon") || name.equals("lat")) {
                    if (!this.is_has_coord()) continue;
                }

                if (name.equals("created_at")) {
                    // Sent as whole Unix seconds with the fraction dropped, e.g. 123456 ms becomes
                    // 123.
                    value = this.created_at.getTime() / 1000;
                }

                // Empty lists add no parts at all.
                if (type == ArrayList.class && ((ArrayList) value).size() == 0) {
                    continue;
                }

                if (type == List.class && ((ArrayList) value).size() == 0) {
                    continue;
                }

                if (name.equals("files")) {
                    // The mime type comes from file_type, not from each file: video and audio
                    // replace the image/jpeg default, and any other value keeps it.
                    String mime = "image/jpeg";
                    if (this.file_type.equals("video")) {
                        mime = "video/mpeg";
                    }
                    if (this.file_type.equals("audio")) {
                        mime = "audio/mp3";
                    }

                    for (int i = 0; i < files.size(); i++) {
                        // Entries must be MS_PublishFile here; the bytes come from the compressed
                        // cache copy, which okhttp reads when the request is written, so that file
                        // must exist by then.
                        MS_PublishFile pf = (MS_PublishFile) files.get(i);
                        File file_impl = new File(pf.get_compress_path());
                        RequestBody requestBody = RequestBody.create(MediaType.parse(mime), file_impl);
                        builder.addFormDataPart("files[]", file_impl.getName(), requestBody);
                    }
                } else if (name.equals("topics")) {
                    // Each topic becomes its own topics[] part rather than one joined value.
                    for (int i = 0; i < this.topics.size(); i++) {
                        builder.addFormDataPart("topics[]", this.topics.get(i));
                    }
                } else {
                    // Any other field is sent as its toString text.
                    builder.addFormDataPart(name, value.toString());
                }
            }
        }


        return builder.build();
    }

    /**
     * Builds the travel form by hand: title, cover, child blog identifiers and styling, with the
     * optional strings added only when non-empty.
     */
    public MultipartBody to_travel_body() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("title", this.title);
        //第一张图片 作为封面

        File file_impl = new File("" + files.get(0));
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file_impl);
        builder.addFormDataPart("files[]", file_impl.getName(), requestBody);

        // Only the identifiers of child blogs are sent, none of their content.
        for (MS_Publish t : this.blogs) {
            builder.addFormDataPart("blogs[]", t.identifier);
        }

        // color and lineWidth are always sent, as decimal text even when zero.
        builder.addFormDataPart("color", "" + this.color);
        builder.addFormDataPart("lineWidth", "" + this.lineWidth);

        if (this.remark != null && this.remark.length() > 0) {
            builder.addFormDataPart("remark", this.remark);
        }

        if (this.map_style_key != null && this.map_style_key.length() > 0) {
            builder.addFormDataPart("map_style_key", this.map_style_key);
        }
        if (this.icon_key != null && this.icon_key.length() > 0) {
            builder.addFormDataPart("icon_key", this.icon_key);
        }


        if (this.circle_id != null && this.circle_id.length() > 0) {
            builder.addFormDataPart("circle_id", this.circle_id);
        }

        return builder.build();
    }


    /**
     * Uploads the cover and all child files in one request: the cover is the first all_files[]
     * part, then each blog's compressed files follow with that file's own mime, and the json part
     * describes how they group.
     */
    public MultipartBody to_batch_travel_body() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file_impl = new File("" + this.files.get(0));
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file_impl);
        builder.addFormDataPart("all_files[]", file_impl.getName(), requestBody);

        if (this.blogs != null) {
            for (MS_Publish blog : this.blogs) {
                if (blog.files != null) {
                    for (MS_PublishFile pf : (ArrayList<MS_PublishFile>) blog.files) {
                        file_impl = new File(pf.get_compress_path());
                        requestBody = RequestBody.create(MediaType.parse(pf.mime), file_impl);
                        builder.addFormDataPart("all_files[]", file_impl.getName(), requestBody);
                    }
                }
            }
        }

        // The JSON names files by basename, the same names the parts above carry, because
        // get_compress_path keeps the source file name.
        builder.addFormDataPart("json", this.to_travel_json().toString());

        return builder.build();
    }

    /**
     * Collects travel fields and nested blog objects; a JSONException stops the filling but still
     * returns what was put so far.
     */
    private JSONObject to_travel_json() {
        JSONObject json = new JSONObject();

        try {
            json.put("title", this.title);
            json.put("remark", this.remark);
            json.put("lineWidth", this.lineWidth);
            json.put("color", this.color);
            json.put("icon_key", this.icon_key);

            JSONArray files = new JSONArray();
            if (this.files != null && this.files.size() > 0) {
                Object file = this.files.get(0);
                // The cover name is listed only when the first entry is a String, cut after the
                // last slash, e.g. /sdcard/a/b.jpg gives b.jpg; entries of other types leave files
                // empty.
                if (file instanceof String) {
                    file = file + "";
                    file = ((String) file).substring(((String) file).lastIndexOf("/") + 1);

                    files.put(file);
                }
            }

            json.put("files", files);

            JSONArray blogs = new JSONArray();
            if (this.blogs != null) {
                for (MS_Publish blog : this.blogs) {
                    blogs.put(blog.to_blog_json());
                }
            }

            json.put("blogs", blogs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Describes one child blog for the batch upload; created_at must be non-null.
     */
    private JSONObject to_blog_json() {
        JSONObject json = new JSONObject();

        try {
            json.put("remark", this.remark);
            json.put("lon", this.lon);
            json.put("lat", this.lat);
            json.put("build", this.build);
            json.put("address", this.address);
            // Seconds with a fraction, e.g. 1500 ms gives 1.5, whereas to_blog_body drops the
            // fraction.
            json.put("created_at", this.created_at.getTime() * 0.001);
            json.put("file_type", this.file_type);

            //放 文件路径
            JSONArray files = new JSONArray();
            if (this.files != null && this.files.size() > 0) {
                // Every entry must be an MS_PublishFile with a non-null datapath.
                for (MS_PublishFile file : (ArrayList<MS_PublishFile>) this.files) {
                    String path = file.datapath;
                    path = path.substring(path.lastIndexOf("/") + 1);
                    files.put(path);
                }
            }

            json.put("files", files);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Copies every public field into a new instance by reference, except files, previews and
     * topics, which get new ArrayLists over the same elements; adding to the copy's lists leaves
     * the source untouched, but the element objects stay shared, and those three fields must be
     * non-null.
     */
    public MS_Publish copy(){
        MS_Publish m = new MS_Publish();

        for(Field f:this.getClass().getFields()){
            String name = f.getName();
            try {
               Object value = f.get(this);
               if(name.equals("files") || name.equals("previews") || name.equals("topics")){
                   value = ((ArrayList)value).clone();
               }
                f.set(m,value);
            } catch (IllegalAccessException e) {

            }
        }

        return m;
    }

    public boolean is_has_coord(){
        // True when the point lies more than 0.01 degrees from (0, 0), tested as squared distance
        // above 0.0001; e.g. lon 0.005 and lat 0.005 give 0.00005, so false.
        return lon*lon + lat*lat > 0.0001;
    }

    /**
     * Overwrites this instance's public fields with m's values by reference, with no list cloning,
     * so afterwards both share the same lists.
     */
    public void update(MS_Publish m){
        for(Field f:this.getClass().getFields()){
            try {
                Object value = f.get(m);
                f.set(this,value);
            } catch (IllegalAccessException e) {

            }
        }
    }

    public static Map<String, MS_Publish> params = new HashMap<>();
}
