/*
 * Holds a circle's settings and member list and turns them into OkHttp multipart form bodies for
 * upload. get_circle_master scans members for the one with manager value 9. get_body builds a form
 * from title_page, announcement and approve. get_update_body sends only the fields that differ
 * from an earlier copy, plus approve every time.
 */
package cn.cyvinex.mappy.models;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MS_Circle {

    public String name;
    public String circle_type;
    public String title_page;
    public String identifier;
    public String announcement;
    public String hold_top;
    public int content_num;
    public int plan_num;
    public int approve;

    public List<MS_CircleMember> members;
    public List<String> member_list;


    /**
     * Returns the first member whose manager equals 9, or null when members is null or no member
     * matches.
     */
    public MS_CircleMember get_circle_master(){
        if(this.members != null){
            for (int i = 0; i < members.size(); i++) {
                if(members.get(i).manager == 9){
                    return members.get(i);
                }
            }
        }
        return null;
    }

    //获取上传参数用
    public MultipartBody get_body(){
        MultipartBody.Builder body_builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A non-empty title_page is read as a local file path and attached as a JPEG file part
        // named after the file, not as text.
        if(title_page != null && title_page.length() > 0){
            File file = new File(title_page);
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            body_builder.addFormDataPart("title_page", file.getName(), fileBody);
        }
        if(announcement != null){
            body_builder.addFormDataPart("announcement", announcement);
        }
        // approve is an int, so it is always present and sent as its decimal text, e.g. 1 becomes
        // "1".
        body_builder.addFormDataPart("approve",""+approve);

        return body_builder.build();

    }
    //获取上传参数用
    public MultipartBody get_update_body(MS_Circle old){
        MultipartBody.Builder body_builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A changed title_page is uploaded as a file, so it must then point to a readable local
        // image rather than a remote value.
        if(title_page != null && !title_page.equals(old.title_page)){
            File file = new File(title_page);
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
            body_builder.addFormDataPart("title_page", file.getName(), fileBody);
        }
        if(name != null && !name.equals(old.name)){
            body_builder.addFormDataPart("name", name);
        }
        if(announcement != null && !announcement.equals(old.announcement)){
            body_builder.addFormDataPart("announcement", announcement);
        }
        // circle_type has no null guard, so it must be set before this call.
        if(!circle_type.equals(old.circle_type)){
            body_builder.addFormDataPart("circle_type", circle_type);
        }

        // Sent even when unchanged.
        body_builder.addFormDataPart("approve",""+approve);

        return body_builder.build();

    }

}
