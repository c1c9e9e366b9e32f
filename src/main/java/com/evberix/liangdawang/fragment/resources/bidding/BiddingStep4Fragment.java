/*
 * Drives the last step of a bidding form. It shows the values bzj1 to bzj3 from the host
 * activity's shared saveDto, lets the user switch samples on and fill two dates and a place
 * through input screens, and uploads picked images. Every handler casts getActivity() to
 * ResourcesBiddingIndexActivity and reads or writes its saveDto, so the host must be that
 * activity. Results from the input screens and the Matisse picker arrive in onActivityResult,
 * which fills the sample rows or uploads the images and adds the returned URLs to the grid
 * adapter. Save and publish both check canSubmit, copy the form into saveDto through prepareData
 * and post it to the same endpoint, differing only in isSubmit and their messages.
 */
package com.evberix.liangdawang.fragment.resources.bidding;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.common.DateInputActivity;
import com.evberix.liangdawang.activity.common.TextInputActivity;
import com.evberix.liangdawang.activity.resources.ResourcesSuccessSaveActivity;
import com.evberix.liangdawang.activity.resources.bidding.ResourcesBiddingIndexActivity;
import com.evberix.liangdawang.adapter.resources.PicsAdapter;
import com.evberix.liangdawang.consts.Consts;
import com.evberix.liangdawang.dto.resources.PicDto;
import com.evberix.liangdawang.dto.resources.bidding.BiddingSaveDto;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.util.HttpUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_bidding_step4)
public class BiddingStep4Fragment extends BaseFragment {


    @ViewInject(R.id.gridview)
    GridView gridview;
    /**
     * Request code for the Matisse picker, checked in onActivityResult; it must differ from 412,
     * 413 and 414, the codes used for the input screens.
     */
    private static final int REQUEST_CODE_CHOOSE = 444;
    /**
     * Uris from the latest successful pick; null before any pick.
     */
    List<Uri> mSelected;

    @ViewInject(R.id.bzj1_value)
    TextView bzj1Value;
    @ViewInject(R.id.bzj2_value)
    TextView bzj2Value;
    @ViewInject(R.id.bzj3_value)
    TextView bzj3Value;

    @ViewInject(R.id.switch_btn)
    ImageView switchBtn;
    @ViewInject(R.id.line2)
    LinearLayout ll2;
    @ViewInject(R.id.line3)
    LinearLayout ll3;
    @ViewInject(R.id.line4)
    LinearLayout ll4;
    @ViewInject(R.id.line2_rl_selected)
    RelativeLayout line2RlSelected;
    @ViewInject(R.id.line2_rl_unselect)
    RelativeLayout line2RlUnselect;
    @ViewInject(R.id.line2_value_selected)
    TextView line2ValueSelected;
    @ViewInject(R.id.line3_rl_selected)
    RelativeLayout line3RlSelected;
    @ViewInject(R.id.line3_rl_unselect)
    RelativeLayout line3RlUnselect;
    @ViewInject(R.id.line3_value_selected)
    TextView line3ValueSelected;
    @ViewInject(R.id.line4_rl_selected)
    RelativeLayout line4RlSelected;
    @ViewInject(R.id.line4_rl_unselect)
    RelativeLayout line4RlUnselect;
    @ViewInject(R.id.line4_value_selected)
    TextView line4ValueSelected;

    /**
     * Grid adapter whose list holds uploaded images followed by the add-button item; prepareData
     * reads the image paths from this list.
     */
    PicsAdapter pa;

    @ViewInject(R.id.nextbtnarea)
    LinearLayout nextbtnarea;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pa = new PicsAdapter(getActivity());
        pa.setPpif(new PicsAdapter.PickPhotoInterface() {
            @Override
            public void pick() {
                // Starting the picker from the fragment routes its result to this fragment's
                // onActivityResult; each pick allows up to nine images.
                Matisse.from(BiddingStep4Fragment.this)
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(9)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Matisse_Dracula)
                        .imageEngine(new GlideEngine())
                        .forResult(REQUEST_CODE_CHOOSE);
            }
        });
        // The grid starts with one add-button entry and no images. Uploaded images are later
        // inserted at index 0, so this entry stays last.
        List<PicDto> list = new ArrayList<>();
        PicDto pd = new PicDto();
        pd.setType(Consts.LIST_ITEM_PIC_TYPE_ADD_BTN);
        list.add(pd);
        pa.addAll(list);
        gridview.setAdapter(pa);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes the bzj values from the shared saveDto when visibility changes; unlike
        // onHiddenChanged, it does not update the button alpha.
        ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
        bzj1Value.setText(activity.saveDto.bzj1);
        bzj2Value.setText(activity.saveDto.bzj2);
        bzj3Value.setText(activity.saveDto.bzj3);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
        bzj1Value.setText(activity.saveDto.bzj1);
        bzj2Value.setText(activity.saveDto.bzj2);
        bzj3Value.setText(activity.saveDto.bzj3);

        // The alpha is visual only: savebtnAction and publishbtnAction call canSubmit again and do
        // nothing when it is false.
        if (canSubmit()) {
            nextbtnarea.setAlpha(1.0f);
        } else {
            nextbtnarea.setAlpha(0.12f);
        }
    }

    /**
     * Whether samples are offered. It starts off, so canSubmit is true and the sample rows are not
     * required until the switch is turned on.
     */
    boolean switchOnOff = false;

    @Event(R.id.switch_btn)
    private void switchBtnAction(View view) {
        // Turning the switch off hides the three rows but keeps their chosen values, which
        // prepareData still copies into saveDto alongside sampleSupport "0".
        switchOnOff = !switchOnOff;
        if (switchOnOff) {//如果提供样品
            switchBtn.setImageResource(R.mipmap.icon_slider_on);
            ll2.setVisibility(View.VISIBLE);
            ll3.setVisibility(View.VISIBLE);
            ll4.setVisibility(View.VISIBLE);
        } else {
            switchBtn.setImageResource(R.mipmap.icon_slider_off);
            ll2.setVisibility(View.GONE);
            ll3.setVisibility(View.GONE);
            ll4.setVisibility(View.GONE);
        }

        if (canSubmit()) {
            nextbtnarea.setAlpha(1.0f);
        } else {
            nextbtnarea.setAlpha(0.12f);
        }
    }

    /**
     * Asks the host activity to show tab 2, without saving anything from this step.
     */
    @Event(R.id.back_btn)
    private void backAction(View view) {
        ((ResourcesBiddingIndexActivity) getActivity()).switchTab(2);
    }

    @Event(R.id.line2)
    private void line2Click(View view) {
        // The same code is sent as the id extra and used as the request code; onActivityResult
        // matches 412 to the start-date row.
        Bundle bundle = new Bundle();
        bundle.putInt("id", 412);
        gotoActivityForResult(DateInputActivity.class, 412, bundle);
    }

    @Event(R.id.line3)
    private void line3Click(View view) {
        // Code 413 is matched in onActivityResult to the end-date row.
        Bundle bundle = new Bundle();
        bundle.putInt("id", 413);
        gotoActivityForResult(DateInputActivity.class, 413, bundle);
    }

    @Event(R.id.line4)
    private void line4Click(View view) {
        // Code 414 opens a text input rather than a date input and is matched to the place row.
        Bundle bundle = new Bundle();
        bundle.putInt("id", 414);
        gotoActivityForResult(TextInputActivity.class, 414, bundle);
    }

    /**
     * Returns true when samples are off; otherwise all three selected values must be non-empty.
     * For example, with the switch on and only the two dates set, the empty place makes it false.
     */
    private boolean canSubmit() {
        if (!switchOnOff) {
            return true;
        }
        return !"".equals(line2ValueSelected.getText().toString())
                && !"".equals(line3ValueSelected.getText().toString())
                && !"".equals(line4ValueSelected.getText().toString());
    }

    /* 将选项放入saveDto */
    private void prepareData(BiddingSaveDto dto) {
        // Stored as a string: "1" when the switch is on, "0" otherwise.
        dto.sampleSupport = switchOnOff ? "1" : "0"; // 是否提供样品
        dto.sampleStartTime = line2ValueSelected.getText().toString();  // 领取时间起始
        dto.sampleEndTime = line3ValueSelected.getText().toString();  // 领样时间终止
        dto.samplePlace = line4ValueSelected.getText().toString();  // 领取地点
        // 保存附加图地址
        StringBuffer sb = new StringBuffer();
        // Paths are joined with commas. For example, "a" and "b" become "a,b", which encodes to
        // "YSxi".
        for (PicDto pd : pa.getList()) {
            // Entries with a null or empty path are skipped. This drops the add-button item, which
            // is given no path in this class, and it also keeps empty entries out of the comma
            // list.
            if (pd.getPath() != null && !"".equals(pd.getPath())) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(pd.getPath());
            }
        }
        try {
            // The comma list is UTF-8 encoded, then Base64 encoded without line breaks, so an
            // empty list gives an empty attrUrl.
            dto.attrUrl = new String(Base64.encode(sb.toString().getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset every Java platform must support, so this fallback is not
            // expected to run.
            dto.attrUrl = "";
        }

    }

    @Event(R.id.savebtn)
    private void savebtnAction(View view) {
        // When the form is incomplete, nothing happens and no message is shown.
        if (canSubmit()) {
            ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
            // Marks the record as not submitted. prepareData runs after this, so both changes end
            // up in the same saveDto that toString() serializes below.
            activity.saveDto.isSubmit = "false";  // 是否提交
            prepareData(activity.saveDto);
            Log.d("==--==--==-=-", "savebtnAction: " + activity.saveDto.toString());
            Log.d("==--==--==-=-", "savebtnAction: " + activity.saveDto.toString());
            Log.d("==--==--==-=-", "savebtnAction: " + activity.saveDto.toString());
            Log.d("==--==--==-=-", "savebtnAction: " + activity.saveDto.toString());
            Log.d("==--==--==-=-", "savebtnAction: " + activity.saveDto.toString());

            // The whole saveDto is sent as its toString() text. The reply must be JSON whose
            // result is "success"; a missing key or a non-JSON reply throws JSONException and
            // shows the failure toast.
            HttpUtils.sepCRequest("ebp_bidTargetCreate", activity.saveDto.toString(), new HttpUtils.SepCallback() {
                @Override
                public void callback(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if ("success".equals(jo.getString("result"))) {
                            // On success the success screen replaces the current activity, and
                            // then the toast is shown.
                            replaceActivity(ResourcesSuccessSaveActivity.class);
                            Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Event(R.id.publishbtn)
    private void publishbtnAction(View view) {
        if (canSubmit()) {
            ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
            // Same flow as savebtnAction, except that the record is marked for submission and the
            // toasts report publishing.
            activity.saveDto.isSubmit = "true";
            prepareData(activity.saveDto);

            HttpUtils.sepCRequest("ebp_bidTargetCreate", activity.saveDto.toString(), new HttpUtils.SepCallback() {
                @Override
                public void callback(String response) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if ("success".equals(jo.getString("result"))) {
                            replaceActivity(ResourcesSuccessSaveActivity.class);
                            Toast.makeText(getActivity(), "发布成功", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "发布失败", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes fill the sample rows. Activity.RESULT_OK is -1 and
        // RESULT_CANCELED is 0, so neither enters this branch, and an input screen's reply must
        // use a positive code.
        if (resultCode > 0) {
            Log.d("==-=-=-=-=-=", "onActivityResult: " + data);
            if (requestCode == 412) {
                line2RlSelected.setVisibility(View.VISIBLE);
                line2RlUnselect.setVisibility(View.GONE);
                // The value is read from the inputvalue extra. Showing the selected layout and
                // hiding the unselected one displays it, and the non-empty text now counts in
                // canSubmit.
                line2ValueSelected.setText(data.getStringExtra("inputvalue"));
            } else if (requestCode == 413) {
                line3RlSelected.setVisibility(View.VISIBLE);
                line3RlUnselect.setVisibility(View.GONE);
                line3ValueSelected.setText(data.getStringExtra("inputvalue"));
            } else if (requestCode == 414) {
                line4RlSelected.setVisibility(View.VISIBLE);
                line4RlUnselect.setVisibility(View.GONE);
                line4ValueSelected.setText(data.getStringExtra("inputvalue"));
            }
        }

        Log.d("Matisse", requestCode + "mSelected: " + mSelected);
        Log.d("Matisse", resultCode + "mSelected: " + mSelected);
        Log.d("Matisse", "mSelected: " + mSelected);
        Log.d("Matisse", "mSelected: " + mSelected);
        // Each successful pick replaces mSelected. The upload callback pairs the URLs with the
        // uris whose files that upload sent, so a later pick does not change them.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            mSelected = Matisse.obtainResult(data);
            Log.d("Matisse", "mSelected: " + mSelected);
            // An empty pick skips the upload. Otherwise the files are sent along with the custNo
            // from the shared saveDto.
            if (mSelected.size() > 0) {
                ResourcesBiddingIndexActivity activity = (ResourcesBiddingIndexActivity) getActivity();
                Map<String, String> prams = new HashMap<>();
                prams.put("custNo", activity.saveDto.custNo);

                List<File> files = new ArrayList<>();
                final List<Uri> uploaded = new ArrayList<>();
                for (Uri uri : mSelected) {
                    // A uri that cannot be resolved to a file is left out of both lists, so files
                    // and uploaded keep the same length and order.
                    File src = getFileByUri(uri);
                    if (src == null) {
                        Log.d("upload file", "file null -*************");
                    } else {
                        files.add(src);
                        uploaded.add(uri);
                        Log.d("upload file", "file -*************" + src.toString());
                    }
                }
                // If no uri resolves, the upload is still called, with an empty file list.
                HttpUtils.upload("uploadGoodsVoucher", files, prams, new HttpUtils.SepCallback() {
                    @Override
                    public void callback(String response) {
                        Log.d("upload file", response);
                        try {
                            JSONObject jo = new JSONObject(response);
                            if ("success".equals(jo.getString("result"))) {
                                // Upload URLs are paired with the uploaded uris by position, so
                                // responseInfos must follow the order of the files sent. Inserting
                                // each at index 0 reverses the order: picking A then B gives B, A,
                                // then the type-2 entry.
                                int i = 0;
                                for (Uri uri : uploaded) {
                                    PicDto pd = new PicDto();
                                    pd.setType(Consts.LIST_ITEM_PIC_TYPE_IMAGE);
                                    // A missing responseInfos array, or fewer entries than
                                    // uploaded files, throws JSONException, which ends in the
                                    // upload-failure toast.
                                    pd.setPath(jo.getJSONArray("responseInfos").getString(i));
                                    pd.setUri(uri);
                                    pa.getList().add(0, pd);
                                    i++;
                                }
                                // Nothing here limits the total, so each pick adds up to nine more
                                // images to the grid.
                                pa.notifyDataSetChanged();
                            } else {
                                // When the result is not "success", the server's message field is
                                // shown as it is.
                                Toast.makeText(getActivity(), jo.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "文件上传失败", Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }

        // Recomputed after every result, including cancelled picks, so the button area reflects
        // the rows just filled.
        if (canSubmit()) {
            nextbtnarea.setAlpha(1.0f);
        } else {
            nextbtnarea.setAlpha(0.12f);
        }
    }

    // Resolves a file: or content: uri to a local file path via the media store
    private File getFileByUri(Uri uri) {
        String path = null;
        // For file uris, the decoded path is looked up in the external images table by its DATA
        // column. When rows match, path takes the DATA of the last row; when none match, the
        // decoded path is kept.
        if ("file".equals(uri.getScheme())) {
            path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = getContext().getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA).append("=")
                        .append("?")
                        .append(")");
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA},
                        buff.toString(), new String[]{path}, null);
                int index = 0;
                int dataIdx = 0;
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cur.getString(dataIdx);
                }
                cur.close();
                // The media id is used only to build a content uri that is printed; it does not
                // change the returned file.
                if (index != 0) {
                    Uri u = Uri.parse("content://media/external/images/media/" + index);
                    System.out.println("temp uri is :" + u);
                }
            }
            if (path != null) {
                return new File(path);
            }
        } else if ("content".equals(uri.getScheme())) {
            // For content uris, the path is the DATA column of the first row the query returns.
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContext().getContentResolver().query(uri, proj, null, null, null);
            // path stays null when the query returns no rows, and then no file is returned.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
            if (path != null) {
                return new File(path);
            }
        }
        // Any other scheme, or a path that is still null, gives null, and the upload loop skips
        // that uri.
        return null;
    }
}
