/*
 * Builds a travel post from a batch of photos and lets the user publish it or keep it as a draft.
 * The photos are sorted by time and split into blogs, each a group of nearby shots, which the
 * adapter lists. Single blogs are edited in another activity, which finds them by identifier in
 * the shared MS_Publish.params table. Results come back through onActivityResult, keyed by the
 * request codes below. Publishing compresses videos, then photos, then posts the travel; the draft
 * is saved to the local database either way.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_adapter.MS_Publish_Travel_Create_Adapter;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Photo_Selector_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Travel_Style_Dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Travel_Draft_Activity;
import cn.cyvinex.mappy.utils.BitmapUtil;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.JsonObject;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Publish_Travel_batch_Activity extends MS_BaseActivity
{
	/**
	 * Each constant is a distinct request code, so onActivityResult can tell which screen is
	 * returning.
	 */
	private static final int EDIT_BLOG_RESULT       = 0x6FC;
	private static final int CREATE_BLOG_RESULT     = 0x6FD;

	private static final int SELECT_TITLE_PAGE      = 0x6FE;
	private static final int CUT_UPDATE_TITLE_PAGE  = 0x6FF;

	private MS_TitleBar                         titleBar;


	private MS_Publish_Travel_Create_Adapter    blog_adapter;


	private AlertDialog                         alertDialog;
	private MS_Photo_Selector_Dialog            photo_select_dialog;

	private MS_Publish travel;

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		super.initData(savedInstanceState);

		// A travel_id extra of -1, or none at all, means there is no draft to load. A draft that
		// cannot be found also leaves travel null and takes the new-travel path.
		int get_id = getIntent().getIntExtra("travel_id", -1);
		if(get_id != -1)
		{
			travel = MS_Travel_Draft_Activity.get_travel_from_database(this, get_id);
		}

		if(travel == null)
		{
			// A new travel gets default style values and the cache path of its title page as
			// files[0]. The photo selector then opens so the blogs can be built.
			travel = new MS_Publish();
			travel.lineWidth = 6;
			travel.color     = Color.parseColor("#1ABC9C");
			travel.icon_key  = "world_icons_Momebts";
			travel.files.add(Utils.getDiskCacheDir(this) + "/titlepage-" + travel.identifier + ".jpg");
			select_photos();
		}

		// Loaded drafts are also re-sorted, so the list always starts in created_at order.
		stor_blogs();
	}

	@Override
	protected void initView(Bundle savedInstanceState)
	{
		setContentView(R.layout.ms_publish_travel_activity);

		// The title bar has to exist before prepare() runs below, because prepare() sets its
		// commit button.
		titleBar = new MS_TitleBar(this)
					.set_title_text("一键旅迹")
					.set_left_cancel_btn()
					.set_commit_text("发布")
					.set_commit_ntn_lisener(v -> commit_travel())
					.set_left_btn_lisener(v -> cancel());

		ListView    list = findViewById(R.id.ms_travel_item_list_view);
		blog_adapter = new MS_Publish_Travel_Create_Adapter(this, travel, lisener());
		list.setAdapter(blog_adapter);
		prepare();


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// The child activity edits the very MS_Publish object it finds in params under the
			// returned identifier.
			case EDIT_BLOG_RESULT:

				if (data != null)
				{
					String identifier = data.getStringExtra("identifier");
					if (identifier != null)
					{
						MS_Publish blog = MS_Publish.params.get(identifier);
						if (resultCode == RESULT_OK)
						{
							// Only a blog that already has a database row, meaning _id > 0, is
							// written back. Blogs of an unsaved travel are written later by
							// commit_travel.
							if (blog._id > 0)
								MS_Travel_Draft_Activity.update_blog(context, blog);

							stor_blogs();
							blog_adapter.notifyDataSetChanged();
						} else
						{
							// When the edit is not accepted, the params entry is put back into the
							// list slot whose identifier matches.
							for (int i = 0; i < travel.blogs.size(); i++)
							{
								if (travel.blogs.get(i).identifier.equals(identifier))
								{
									travel.blogs.set(i, blog);
									break;
								}
							}
						}

						// The params entry is removed on every path, so the table does not keep
						// blogs after their screen has closed.
						MS_Publish.params.remove(identifier);
					}
				}

				break;
			case CREATE_BLOG_RESULT:

				if (data != null)
				{
					String identifier = data.getStringExtra("identifier");
					if (identifier != null)
					{
						MS_Publish blog = MS_Publish.params.get(identifier);
						if (resultCode == RESULT_OK)
						{

							// The new blog goes into the database right away only if the travel
							// already has a draft row. Otherwise it is saved along with the travel
							// when commit_travel runs.
							if (travel._id > 0)
								MS_Travel_Draft_Activity.insert_blog_to_database(this, blog, travel._id);

							travel.blogs.add(blog);
							stor_blogs();
							blog_adapter.notifyDataSetChanged();
						}
						MS_Publish.params.remove(identifier);
					}
				}
				break;
			case SELECT_TITLE_PAGE:

				if (data != null)
				{
					// Crops to 351:158, about 2.22:1, matching an output height of 0.45 × screen
					// width. For example, 1080 px wide gives 486 px tall. The result is written to the
					// title page cache path, which becomes travel.files[0] once the crop succeeds.
					this.startActivityForResult(new Intent("com.android.camera.action.CROP")
							.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
							.setDataAndType(data.getData(), "image/*")
							.putExtra("crop", "true")
							.putExtra("scale", true)
							.putExtra("scaleUpIfNeeded", true)
							.putExtra("aspectX", 351)
							.putExtra("aspectY", 158)
							.putExtra("outputX", ScreenUtil.getScreenWidth(this))
							.putExtra("outputY", (int) ((double) ScreenUtil.getScreenWidth(this) * 0.45))
							.putExtra("return-data", false)
							.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + Utils.getDiskCacheDir(this) + "/titlepage-" + travel.identifier + ".jpg"))
							.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
							.putExtra("noFaceDetection", true), CUT_UPDATE_TITLE_PAGE);
				}

				break;
			// A crop cancelled by the user leaves travel.files as it was. The adapter is refreshed
			// in both cases.
			case CUT_UPDATE_TITLE_PAGE:
				if (resultCode == RESULT_OK)
				{
					travel.files.clear();
					travel.files.add(Utils.getDiskCacheDir(this) + "/titlepage-" + travel.identifier + ".jpg");
				}
				blog_adapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Gathers every media path across the blogs. A video blog adds only its first file, and an
	 * image blog adds all of its files. Videos are compressed first, then photos, and the travel
	 * is posted only after both have finished. The same lists are used afterwards to delete the
	 * files.
	 */
	private void compress_files()
	{
		final List<String> imgList = new ArrayList<>();
		final List<String> videoList = new ArrayList<>();

		for (MS_Publish blog : travel.blogs)
		{
			if (blog.file_type.equals("video"))
				videoList.add(((MS_PublishFile) blog.files.get(0)).datapath);

			if (blog.file_type.equals("image"))
			{
				for (MS_PublishFile file : (ArrayList<MS_PublishFile>) blog.files)
					imgList.add(file.datapath);
			}
		}

		BitmapUtil.compress_videos(videoList, new BitmapUtil.OnCompressFileListener()
		{
			@Override
			public void done()
			{
				BitmapUtil.compress_photos(context, imgList, new BitmapUtil.OnCompressFileListener()
				{
					@Override
					public void done()
					{

						MS_Server.ser.post_travel_batch(MS_User.mstoken(), travel.to_batch_travel_body()).enqueue(new Callback<JsonObject>()
						{
							@Override
							public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
							{
								if (Utils.success(response))
								{
									// After the server accepts the post, the local draft and the
									// listed media files are deleted. On a failure they are kept,
									// which matches the toast.
									MS_Travel_Draft_Activity.remove_travel(context, travel._id);

									for (String path : imgList)
										Utils.deleteFile(path);

									for (String path : videoList)
										Utils.deleteFile(path);

									Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
								} else
									Toast.makeText(context, "发布失败，已保存到草稿箱", Toast.LENGTH_LONG).show();
							}

							@Override
							public void onFailure(Call<JsonObject> call, Throwable t)
							{
								Toast.makeText(context, "发布失败，已保存到草稿箱", Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		});
	}

	private void commit_travel()
	{
		// The check stops a second dialog from opening while one is already showing.
		if(alertDialog == null || !alertDialog.isShowing())
		{
			alertDialog = new AlertDialog.Builder(context)
					.setTitle("发布旅迹")
					.setNegativeButton("取消", null)
					.setItems(new String[]{"     发布", "      保存到草稿箱"}, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// Item 0 publishes and item 1 saves a draft. Both write the travel
								// to the database, and publishing also starts compress_files
								// first, which runs in the background.
								case 1: case 0:

									if(which == 0)
										compress_files();

									boolean saved = true;

									// An _id of 0 means the travel has no row yet. The travel is
									// inserted first, then each blog under travel._id. The &=
									// makes saved false if any single insert fails.
									if (travel._id == 0)
									{
										saved = MS_Travel_Draft_Activity.insert_travel_to_database(context, travel) > 0;

										for (MS_Publish tmp : travel.blogs)
											saved &= MS_Travel_Draft_Activity.insert_blog_to_database(context, tmp, travel._id) > 0;
									} else
										saved = MS_Travel_Draft_Activity.update_travel(context, travel);

									if(which == 1)
										Toast.makeText(context, saved ?"保存成功" :"保存失败", Toast.LENGTH_LONG).show();
									break;
							}

							// The activity closes after either item. The negative button has no
							// listener and only closes the dialog.
							finish();
						}
					}).show();
		}
	}

	/**
	 * Asks for confirmation, then closes the activity without writing anything to the database.
	 */
	private void cancel()
	{
		new AlertDialog.Builder(this)
				.setTitle("已加载的数据不会被保存，继续退出？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton("取消", null).show();
	}

	/**
	 * Callbacks from the list adapter. Title and remark edits re-check the commit rules. Clicks on
	 * the title page, the style or the blogs open the pickers, dialogs or editor screens that feed
	 * onActivityResult.
	 */
	private MS_Publish_Travel_Create_Adapter.On_Travel_Create_Adapter_Lisener lisener()
	{
		return new MS_Publish_Travel_Create_Adapter.On_Travel_Create_Adapter_Lisener()
		{
			@Override public void title_changed() {prepare();}
			@Override public void remark_changed() {prepare();}

			@Override
			public void title_page_click()
			{
				// Picking an image is the first step. Its result arrives as SELECT_TITLE_PAGE,
				// which starts the crop, and the crop result arrives as CUT_UPDATE_TITLE_PAGE.
				startActivityForResult(new Intent("android.intent.action.PICK").setType("image/*"), SELECT_TITLE_PAGE);
			}

			@Override
			public void style_click()
			{
				// The style dialog works on travel directly, so the list only needs a refresh when
				// the dialog closes.
				MS_Travel_Style_Dialog dialog = new MS_Travel_Style_Dialog(MS_Publish_Travel_batch_Activity.this, travel, false);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog) {blog_adapter.notifyDataSetChanged();}
				});

				dialog.show();
			}

			@Override
			public void add_blogs_click()
			{
				// An empty blog is placed in params first, so the editor can look it up by
				// identifier. It joins travel.blogs only if the editor returns RESULT_OK.
				MS_Publish new_blog  = new MS_Publish();
				MS_Publish.params.put(new_blog.identifier, new_blog);

						startActivityForResult(
						new Intent(context, MS_Publish_Blog_InTravel_Activity.class)
								.putExtra("identifier", new_blog.identifier),
						CREATE_BLOG_RESULT);
			}

			@Override
			public void item_click(MS_Publish item)
			{
				MS_Publish blog = item;
				MS_Publish.params.put(blog.identifier, blog);

				startActivityForResult(
						new Intent(context, MS_Publish_Blog_InTravel_Activity.class)
								.putExtra("identifier", blog.identifier),
						EDIT_BLOG_RESULT);
			}

			@Override
			public void item_long_click(MS_Publish item)
			{
				final MS_Publish blog = item;
				new AlertDialog.Builder(context)
							.setTitle("删除")
							.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The blog leaves the list and its database row, then the
									// commit button is re-checked, since the list may now be
									// empty.
									travel.blogs.remove(blog);

									MS_Travel_Draft_Activity.remove_blogs(context, blog._id);

									blog_adapter.notifyDataSetChanged();
									prepare();
								}
							})
							.setNegativeButton("取消", null).show();
			}
		};
	}

	/**
	 * Does nothing while the selector is already showing. The dialog opens only after read-storage
	 * permission is granted. On commit, the selected photos replace travel.blogs completely.
	 */
	private void select_photos()
	{
		if(photo_select_dialog == null || !photo_select_dialog.isShowing())
		{
			photo_select_dialog = new MS_Photo_Selector_Dialog(this, null);

			photo_select_dialog.setOnSelectedPhotosLisener(new MS_Photo_Selector_Dialog.OnSelectedPhotosLisener()
			{
				@Override
				public void commit(ArrayList<MS_PublishFile> filesArrayList)
				{
					Collections.sort(filesArrayList, new Comparator<MS_PublishFile>()
					{
						@Override
						public int compare(MS_PublishFile o1, MS_PublishFile o2)
						{
							// Ascending by capture time. Equal times compare as 0.
							return o1.createtime > o2.createtime ?1 :(o1.createtime < o2.createtime ?-1 :0);
						}
					});

					MS_PublishFile compare_file = null;

					ArrayList<ArrayList<MS_PublishFile>> groups = new ArrayList<>();
					ArrayList<MS_PublishFile> group = new ArrayList<>();

					// Start a new blog when the next photo is more than 30 m away or the current one holds 9 photos
					for (MS_PublishFile file : filesArrayList)
					{
						if (compare_file == null)
							compare_file = file;

						// Distance is measured from the previous photo, not from the start of the
						// group. For example, ten photos each within 30 m of the one before give
						// one group of 9 and one of 1. A photo 50 m from the previous one starts a
						// new group. On the first pass compare_file is the photo itself, so the
						// distance is 0 and no empty group is added.
						if (AMapUtils.calculateLineDistance(new LatLng(compare_file.lat, compare_file.lon), new LatLng(file.lat, file.lon)) > 30
							|| group.size() == 9)
						{
							groups.add(group);
							group = new ArrayList<>();
						}

						group.add(file);
						compare_file = file;
					}

					// The last group is added even when empty. An empty selection gives one empty
					// group, and the size check below then leaves travel.blogs as it was.
					groups.add(group);

					if(group.size() > 0)
					{
						travel.blogs = new ArrayList<>();

						for(final ArrayList<MS_PublishFile> blog_files : groups)
						{
							final MS_Publish pub = new MS_Publish();

							// A blog takes its position and created_at from its earliest photo.
							pub.lon = blog_files.get(0).lon;
							pub.lat = blog_files.get(0).lat;

							// Reverse geocoding runs asynchronously for each blog. build and
							// address are filled only when a callback reports code 1000 with at
							// least one POI, so they may arrive after the list has drawn.
							GeocodeSearch newGeocode = new GeocodeSearch(context);
							newGeocode.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener()
							{
								@Override
								public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i)
								{
									if(i == 1000 && regeocodeResult != null)
									{
										RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();

										if(regeocodeAddress != null && regeocodeAddress.getPois() != null && regeocodeAddress.getPois().size() > 0)
										{
											PoiItem poi = regeocodeAddress.getPois().get(0);

											pub.build   = poi.getTitle();
											pub.address = poi.getSnippet();
										}
									}
								}

								@Override
								public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {}
							});
							// The query is centred on the blog's first photo and uses a radius of
							// 500 with AMap coordinates.
							newGeocode.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(pub.lat, pub.lon), 500, GeocodeSearch.AMAP));

							pub.created_at = new Date(blog_files.get(0).createtime);

							for(MS_PublishFile temp : blog_files)
								pub.files.add(temp);

							travel.blogs.add(pub);
						}
					}

					stor_blogs();

					// After a non-empty selection the title page becomes the earliest photo's path.
					if (filesArrayList.size() > 0)
					{
						travel.files.clear();
						travel.files.add(filesArrayList.get(0).datapath);
					}
					blog_adapter.notifyDataSetChanged();
				}
			});
			// If permission is denied, nothing is shown and the travel stays as it was.
			new RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>()
			{
				@Override
				public void accept(Boolean granted) throws Exception
				{
					if(granted == true)
						photo_select_dialog.show();
				}
			});
		}
	}

	private void stor_blogs()
	{
		// Orders blogs by created_at ascending, and every blog needs a non-null created_at. Ties
		// compare as 0.
		if(travel.blogs.size() > 1)
		{
			Collections.sort(travel.blogs, new Comparator<MS_Publish>()
			{
				@Override
				public int compare(MS_Publish o1, MS_Publish o2) {return o1.created_at.getTime() > o2.created_at.getTime() ?1 : (o1.created_at.getTime() < o2.created_at.getTime() ?-1 : 0);}
			});
		}
	}

	/**
	 * Publishing is enabled only when the travel has a non-empty title, at least one file and at
	 * least one blog. A missing title counts as empty.
	 */
	private void prepare()
	{
		boolean commitable = travel.title != null && travel.title.length() > 0;

		if (travel.files.size() == 0)
			commitable = false;

		if (travel.blogs.size() == 0)
			commitable = false;

		titleBar.set_commit_btn_enabled(commitable);
	}
}
