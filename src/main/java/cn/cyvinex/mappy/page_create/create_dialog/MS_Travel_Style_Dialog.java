/*
 * Style editor built on the travel creator base dialog. It offers a grid of downloadable map
 * styles, a grid of line colours, four line widths and three marker icons. Each choice writes into
 * the shared travel and then calls update_map to redraw the preview. The style list is requested
 * from the server at creation and fills its grid when the reply arrives. Choosing a style changes
 * the map only after its style file has downloaded.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_MapStyles;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Travel_Style_Dialog extends MS_Travel_Creator_Base_Dialog {



    /**
     * Replaced wholesale when the style list arrives. The style adapter reads this field on every
     * call, so it shows the new list after notifyDataSetChanged.
     */
    private ArrayList<MS_MapStyles> mapStyles = new ArrayList<>();
    /**
     * Line colours as 0xRRGGBB without alpha. Every entry starts with a nonzero hex digit, so
     * Integer.toHexString gives exactly six digits, a length Color.parseColor accepts.
     */
    private   int colorlist[] = new int[]{
            0x1abc9c,
            0x2ecc71,
            0x4098f9,
            0x9b59b6,
            0xf1c40f,
            0xe67e22,
            0xe74c3c,
            0x16a085,
            0x27ae60,
            0x2980b9,
            0x8e44ad,
            0xf39c12,
            0xd35400,
            0xc0392b

    };

    public MS_Travel_Style_Dialog(Activity context,  MS_Publish travel,boolean is_need_update_title_page)
    {
        super(context, travel,is_need_update_title_page);


    }


    /**
     * setContentView must come first so rootView is set for the lookups below. setViewLocation
     * runs again here, after the content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View  materialLayout = LayoutInflater.from(activity).inflate(R.layout.ms_map_styles_activity, null);
        setContentView(materialLayout);
        setViewLocation();
        final GridView  styles_gridview = rootView.findViewById(R.id.styles_gridview);
        final BaseAdapter map_style_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mapStyles.size();
            }

            @Override
            public Object getItem(int i) {
                return mapStyles.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled cells arrive as the RoundImageView made here. New ones are 72 dp tall
                // and crop their image to fill.
                ImageView  item = (ImageView)  view ;
                if (item == null) {
                    item = new RoundImageView(MS_Travel_Style_Dialog.this.activity);
                    int s = Utils.dip2px(MS_Travel_Style_Dialog.this.activity,72);
                    item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,s));
                    item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }


                // Disk caching is off, so each preview is loaded from the network again whenever
                // its cell is bound.
                Glide.with(activity).load("https://www.mapstyle.example" +  mapStyles.get(i).preview).apply(new RequestOptions().placeholder(R.mipmap.momebts_image_placeholder_def).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()).into((ImageView) item);
                return item;
            }
        };
        styles_gridview.setAdapter(map_style_adapter);


        // The map changes only after the style file downloads. The bytes and the style's s_id are
        // stored on travel, and update_map applies the cached bytes. If the dialog was dismissed
        // meanwhile, update_map returns at once because aMap is null.
        styles_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final String s = mapStyles.get(i).source_file;
                Call<ResponseBody> call = MS_Server.ser.downloadFileWithDynamicUrlSync("https://www.mapstyle.example" +  mapStyles.get(i).source_file);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody>response) {
                        if (response.code() < 400) {
                            try {
                                travel.mapstyle = response.body().source().readByteArray();
                                travel.map_style_key = mapStyles.get(i).s_id;
                                update_map();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                            }
                        }

                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }

                });



            }
        });
        // Asks the server for map_style resources in the android group, sending the current user
        // token.
        HashMap<String, String> data = new HashMap<>();
        data.put("s_type", "map_style");
        data.put("s_group", "android");
        Call<JsonObject > get_map_style_list = MS_Server.ser.getResourcesList(MS_User.mstoken(),data);
        get_map_style_list.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // On success, the ms_content array becomes the new list. A failure or non-success
                // reply leaves the list as it was.
                if (Utils.success(response)) {
                    JsonObject result = response.body();
                    mapStyles = new Gson().fromJson( result.get("ms_content").getAsJsonArray(),
                            new TypeToken<List    < MS_MapStyles >>() {}.getType());
                    map_style_adapter.notifyDataSetChanged();



                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });


        final GridView  color_gridview = rootView.findViewById(R.id.styles_color_gridview);

        final BaseAdapter color_adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return colorlist.length;
            }

            @Override
            public Object getItem(int i) {
                return colorlist[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                View  item   =  view ;
                if (item == null) {
                    item = new View(MS_Travel_Style_Dialog.this.activity);
                    int s = Utils.dip2px(MS_Travel_Style_Dialog.this.activity,31);
                    item.setLayoutParams(new ViewGroup.LayoutParams(s,s));
                    item.setBackgroundResource(R.drawable.map_styles_grid_noter);
                }
                // mutate gives this cell its own drawable state, so tinting one swatch does not
                // recolour the shared background of the others.
                GradientDrawable myGrad = (GradientDrawable)  item.getBackground().mutate();
                myGrad.setColor(Color.parseColor("#" + Integer.toHexString(colorlist[i])));
                return item;
            }
        };
        color_gridview.setAdapter(color_adapter);
        // Stores the plain RGB value, which update_map formats as #rrggbb for the polyline.
        color_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                travel.color = colorlist[i];
                update_map();
            }
        });

        // The four buttons set widths of 0, 2, 4 and 6 dp, which update_map converts to pixels; 0
        // gives a zero-width line.
        rootView.findViewById(R.id.ms_travel_line_width_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.lineWidth =  0;
                update_map();
            }
        });
        rootView.findViewById(R.id.ms_travel_line_width_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.lineWidth =  2;
                update_map();
            }
        });
        rootView.findViewById(R.id.ms_travel_line_width_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.lineWidth =  4;
                update_map();
            }
        });
        rootView.findViewById(R.id.ms_travel_line_width_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.lineWidth =  6;
                update_map();
            }
        });




        // This key matches neither check in update_map, so it selects the default icon. The other
        // two buttons pick their own bitmaps.
        rootView.findViewById(R.id.yello_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.icon_key = "world_icons_Momebts";
                update_map();
            }
        });
        rootView.findViewById(R.id.red_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.icon_key = "world_icons_Momebts1";
                update_map();
            }
        });
        rootView.findViewById(R.id.blou_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travel.icon_key = "world_icons_Momebts2";
                update_map();
            }
        });

        rootView.findViewById(R.id.ms_travel_select_blog_dialog_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MS_Travel_Style_Dialog.this.dismiss();
            }
        });
        // inti_map must run before update_map, which does nothing while aMap is null. The first
        // update_map call draws the travel with its current settings.
        inti_map((RelativeLayout) rootView.findViewById(R.id.map_styles_view), savedInstanceState);
        update_map();




    }





}
