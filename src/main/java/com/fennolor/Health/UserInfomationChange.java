/*
 * Lets the logged-in user edit a profile: nickname, email, height, weight, allergy note, sex,
 * birthday and a head picture. The fields are filled from MainActivity.userInfo, checked when each
 * loses focus, and checked again as a whole on confirm. The picture comes from the gallery or the
 * camera, passes through a square crop, and is held in memory until saving. On confirm, a worker
 * thread sends a copy of the user through UserLogin.modifyOrdinaryInfo. The Handler then hides
 * progress and, on success, replaces the global user and writes it to the local database.
 */
package com.fennolor.Health;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.database.SQLManager;
import com.fennolor.tools.ImageHelper;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

public class UserInfomationChange extends BaseActivity {
    private EditText editName, editEmail, editHeight, editWeight, editAllergy;
    private TextView tvAllergyCnt, tvBrithday;
    private ImageView imgUserHead;
    private Button btCancel, btConfirm;
    private RadioButton rbM, rbW;
    /**
     * Follows the checked radio button through mCompoundListener and turns into "M" or "F" in
     * changeUserInfo. It starts as true, so a user with no stored sex is saved as "M" unless the
     * other button is picked.
     */
    private boolean sexIsMan = true;
    private Animation shake;
    private ProgressDialog progress;
    private SQLManager sqlManager;

    /**
     * Keeps the two sex buttons exclusive by hand. Only the button that becomes checked acts.
     * Unchecking the other button calls back with isChecked false, which is ignored, so the
     * callbacks do not loop.
     */
    private OnCheckedChangeListener mCompoundListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                if (rbM == buttonView) {
                    rbM.setChecked(true);
                    rbW.setChecked(false);
                    sexIsMan = true;
                } else {
                    rbM.setChecked(false);
                    rbW.setChecked(true);
                    sexIsMan = false;
                }
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Shows how many of the 400 allowed characters remain. If a paste makes the text 410 long,
        // the counter shows -10 at first. The text is then cut to its first 400 characters and the
        // cursor moves to the end. That setText runs this method again, and the counter settles at
        // 0.
        @Override
        public void afterTextChanged(Editable s) {
            tvAllergyCnt.setText(getResources().getString(R.string.user_change_allergycnt)
                    + " "
                    + (400 - s.length()));
            if (s.length() > 400) {
                String sStr = s.toString().substring(0, 400);
                editAllergy.setText(sStr);
                editAllergy.setSelection(sStr.length());
            }
        }
    };

    /**
     * One listener serves both buttons, the birthday text and the head image. Each branch is
     * chosen by the view id.
     */
    private OnClickListener MyOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.user_reg_bt_cancel:
                    UserInfomationChange.this.finish();
                    break;
                case R.id.user_info_brithday:
                    showDatePicker();
                    break;
                case R.id.user_info_head:
                    showDialog();
                    break;
                case R.id.user_reg_bt_confirm:
                    changeUserInfo();
                    break;
                default:
                    break;
            }
        }
    };

    DatePicker datePicker;

    /**
     * Opens a date dialog that starts at the stored birthday, or at today if there is none. The
     * stored value must start with year-month-day, before any space. For "1990-05-17 08:00:00"
     * this gives year 1990, month 4 and day 17, because DatePicker months start at zero. The
     * chosen date is written only to tvBrithday, and changeUserInfo reads it back from there.
     */
    private void showDatePicker() {
        int year = 0;
        int mounth = 0;
        int day = 0;
        if (MainActivity.userInfo.birthday != null && MainActivity.userInfo.birthday.length() > 0) {
            year = Integer.valueOf(MainActivity.userInfo.birthday.split(" ")[0].split("-")[0]);
            mounth = Integer.valueOf(MainActivity.userInfo.birthday.split(" ")[0].split("-")[1]) - 1;
            day = Integer.valueOf(MainActivity.userInfo.birthday.split(" ")[0].split("-")[2]);
        } else {
            Calendar c = Calendar.getInstance();

            year = c.get(Calendar.YEAR);

            mounth = c.get(Calendar.MONTH);

            day = c.get(Calendar.DAY_OF_MONTH);
        }
        datePicker = new DatePicker(this);
        datePicker.init(year, mounth, day, new OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year, int mounthOfYear, int dayOfMonth) {
                // Re-initialises the picker at the date just picked and keeps this same listener
                // attached.
                view.init(year, mounthOfYear, dayOfMonth, this);
            }
        });

        new AlertDialog.Builder(UserInfomationChange.this).setTitle(R.string.data_selectdate).setView(datePicker)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setNeutralButton(R.string.const_submit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds one back to the zero-based month and pads month and day to two
                        // digits. Year 1990, month index 4 and day 7 become "1990-05-07".
                        String mon = (datePicker.getMonth() + 1 < 10) ? "0" + (datePicker.getMonth() + 1)
                                : "" + (datePicker.getMonth() + 1);
                        String day = (datePicker.getDayOfMonth() < 10) ? "0" + (datePicker.getDayOfMonth()) : ""
                                + (datePicker.getDayOfMonth());
                        String strDate = datePicker.getYear() + "-" + mon + "-" + day;
                        tvBrithday.setText(strDate);

                    }
                }).setNegativeButton(R.string.const_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /* 请求识别码 */
    private static final int IMAGE_REQUEST_CODE = 0; // 图库
    private static final int CAMERA_REQUEST_CODE = 1; // 摄像机
    private static final int RESULT_REQUEST_CODE = 2; // 剪切
    private static final String TAG = "frf";
    /**
     * The two labels of the picture dialog, loaded in init. Index 0 opens the gallery and index 1
     * opens the camera.
     */
    private String[] items = null; // 用于AlertDialog的两个选择
    /**
     * A content URI for <otherPath>/<userID>.png. The camera writes to it, and the crop then reads
     * the full photo from it.
     */
    private Uri imgURI;
    /**
     * The latest cropped picture at full square size, kept apart from the round copy on screen. It
     * is saved only when the server reports success.
     */
    private Bitmap bitmapUserHead = null;

    /**
     * Built when the activity is created, so its messages run on the UI thread and may touch
     * views. what 1 shows the progress dialog. what 0 ends the request, with arg1 as the result
     * code and obj as the edited copy.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:// finish
                    progress.dismiss();
                    // 1 means success. 0 means no network. Any other code shows the generic change
                    // error.
                    if (msg.arg1 == 1) {
                        UserInfo tempUserInfo = (UserInfo) msg.obj;
                        tempUserInfo.saveUserHead(bitmapUserHead);

                        // Carries the password over to the new object. The worker thread has
                        // already put the pre-request password back on the old one.
                        String pwd = MainActivity.userInfo.password;

                        MainActivity.userInfo = null;
                        MainActivity.userInfo = tempUserInfo;
                        MainActivity.userInfo.password = pwd;

                        // Writes the new user to the local database, so the change also lasts
                        // outside memory.
                        sqlManager.updateUser(MainActivity.userInfo);
                        Toast.makeText(UserInfomationChange.this, R.string.user_reg_change_s, Toast.LENGTH_SHORT)
                                .show();
                    } else if (msg.arg1 == 0) {
                        Toast.makeText(UserInfomationChange.this, R.string.network_network_off, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(UserInfomationChange.this, R.string.user_reg_change_e, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case 1:
                    progress.show();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Activity创建入口
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything in init reads MainActivity.userInfo, so without a logged-in user the screen
        // only shows a toast and closes.
        if (MainActivity.userInfo == null) {
            Toast.makeText(this, R.string.user_login_othermode, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            init();
        }

    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.maintoolbar);
    }

    @Override
    protected int getLayoutView() {
        return R.layout.userinfomation;
    }

    private void init() {
        // FileProvider.getUriForFile throws IllegalArgumentException unless the authority and the
        // user's directory match a provider set up for this app.
        imgURI = FileProvider.getUriForFile(this, "com.fennolor.sz.Health.fileprovider", new File(MainActivity.userInfo.otherPath, MainActivity.getUserID() + ".png"));
        mToolbar.setTitle(R.string.usercentre_oper_change);
        sqlManager = SQLManager.getSQLManger(this);
        progress = new ProgressDialog(UserInfomationChange.this);
        progress.setCanceledOnTouchOutside(false);
        progress.setMessage(getResources().getString(R.string.updata_opering));
        items = new String[]{getResources().getString(R.string.user_reg_head_1),
                getResources().getString(R.string.user_reg_head_2)};
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        btCancel = (Button) findViewById(R.id.user_reg_bt_cancel);
        btConfirm = (Button) findViewById(R.id.user_reg_bt_confirm);
        btCancel.setOnClickListener(MyOnClickListener);
        btConfirm.setOnClickListener(MyOnClickListener);

        editName = (EditText) findViewById(R.id.user_info_nickname);
        editEmail = (EditText) findViewById(R.id.user_info_email);
        editHeight = (EditText) findViewById(R.id.user_info_height);
        editWeight = (EditText) findViewById(R.id.user_info_weight);
        editAllergy = (EditText) findViewById(R.id.user_info_allergy);
        imgUserHead = (ImageView) findViewById(R.id.user_info_head);

        // Marks the name as wrong when it loses focus and is not 4 to 20 characters long.
        // checkInfo applies the same range.
        editName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String str = editName.getText().toString();
                    if (str != null && !str.isEmpty() && str.length() <= 20 && str.length() >= 4) {
                        editName.setError(null);
                    } else {
                        editName.setError(getResources().getString(R.string.user_reg_err_nameerr));
                    }
                }
            }
        });

        editEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!UserInfo.checkEmail(editEmail.getText().toString())) {
                        editEmail.setError(getResources().getString(R.string.user_change_err_email));
                    } else {
                        editEmail.setError(null);
                    }
                }
            }
        });

        // An empty height clears the error. Otherwise the text is parsed as a whole number, and
        // anything outside 20 to 300 is marked.
        editHeight.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String str = editHeight.getText().toString();
                    if ("".equals(str) || str == null || str.length() <= 0) {
                        editHeight.setError(null);
                    } else {
                        int values = Integer.valueOf(str);
                        if (values > 300 || values < 20) {
                            editHeight.setError(getResources().getString(R.string.user_change_err_height));
                        }
                    }
                }
            }
        });

        // An empty weight or the text "null" counts as no weight. Otherwise a decimal outside 10
        // to 500 is marked.
        editWeight.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String str = editWeight.getText().toString();
                    if ("".equals(str) || str == null || "null".equalsIgnoreCase(str)) {
                        editWeight.setError(null);
                    } else {
                        float values = Float.valueOf(str);
                        if (values > 500 || values < 10) {
                            editWeight.setError(getResources().getString(R.string.user_change_err_weight));
                        }
                    }
                }
            }
        });

        tvAllergyCnt = (TextView) findViewById(R.id.user_info_allergy_cnt);
        tvBrithday = (TextView) findViewById(R.id.user_info_brithday);
        tvBrithday.setOnClickListener(MyOnClickListener);
        imgUserHead.setOnClickListener(MyOnClickListener);
        rbM = (RadioButton) findViewById(R.id.user_info_sex_m);
        rbW = (RadioButton) findViewById(R.id.user_info_sex_f);
        rbM.setOnCheckedChangeListener(mCompoundListener);
        rbW.setOnCheckedChangeListener(mCompoundListener);
        editAllergy.addTextChangedListener(watcher);

        // Runs after every listener is attached. This way, loading the allergy text updates the
        // counter, and checking a sex button sets sexIsMan.
        setUserInfo();
    }

    private void setUserInfo() {
        editName.setText(MainActivity.userInfo.name);
        editEmail.setText(MainActivity.userInfo.email);
        editHeight.setText(MainActivity.userInfo.height);
        editWeight.setText(MainActivity.userInfo.weight);
        editAllergy.setText(MainActivity.userInfo.allergy);
        // "M" checks the male button, and any other non-null value checks the female one. A null
        // sex leaves the buttons as the layout has them.
        if (MainActivity.userInfo.sex != null) {
            if (MainActivity.userInfo.sex.equals("M")) {
                rbM.setChecked(true);
            } else {
                rbW.setChecked(true);
            }
        }
        tvBrithday.setText(MainActivity.userInfo.birthday);
        Bitmap userHead = MainActivity.userInfo.getUserHead();
        // With no stored picture, the image keeps its layout default.
        if (userHead != null) {
            imgUserHead.setImageBitmap(userHead);
        }
    }


    /**
     * 显示选择对话框
     */
    private void showDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.user_reg_head_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent1 = new Intent(Intent.ACTION_PICK, null);
                                intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent1, IMAGE_REQUEST_CODE);
                                break;
                            case 1:
                                Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // 判断存储卡是否可以用，可用进行存储
                                if (hasSdcard()) {
                                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, imgURI);
                                    // The grant flags let the camera app write through the
                                    // FileProvider URI.
                                    intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                startActivityForResult(intent2, CAMERA_REQUEST_CODE);
                                break;
                        }
                    }
                }).setNegativeButton(R.string.const_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) { // 响应每个Activity的请求码
            case IMAGE_REQUEST_CODE:
                // A pick returns the chosen image's URI in data. If data is null, as after a back
                // press, nothing happens.
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
                break;
            case CAMERA_REQUEST_CODE:
                // A cancelled camera wrote no picture, and nothing happens then.
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Storage is checked again here, because the full photo is read from imgURI and
                // not from the result intent.
                if (hasSdcard()) {
                    startPhotoZoom(imgURI);
                } else {
                    Toast.makeText(this, R.string.user_reg_err_img_nosdcard, Toast.LENGTH_LONG).show();
                }
                break;

            case RESULT_REQUEST_CODE:
                if (data != null) {
                    // The crop was asked for return-data, so the cropped bitmap comes back in the
                    // "data" extra.
                    Bitmap bitmap = data.getParcelableExtra("data");
                    if (bitmap != null) {
                        getImageToView(bitmap);
                    }
                }
                break;
        }
    }

    /**
     * Asks a crop activity for a 1:1 region scaled to 350 by 350. With return-data set, the bitmap
     * comes back in the result intent and no file is written. A null URI starts nothing.
     */
    public void startPhotoZoom(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Lets the crop app read a FileProvider URI such as imgURI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 350);
        intent.putExtra("outputY", 350);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }

    private void getImageToView(Bitmap bitmap) {
        if (bitmap != null) {
            // The square bitmap is what gets saved, while the screen shows a round copy made by
            // ImageHelper.
            bitmapUserHead = bitmap;
            imgUserHead.setImageBitmap(ImageHelper.toRoundBitmap(bitmap));
        }
    }

    /**
     * 将Uri指向的图片解码为Bitmap
     */
    public Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * 检查设备是否存在SDCard的工具方法
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    private void changeUserInfo() {
        // Edits go into a copy, so the global user is replaced only after the handler sees
        // success. Fields with no editor here keep the values of the current user.
        final UserInfo info = new UserInfo(MainActivity.userInfo);
        info.name = editName.getText().toString().trim();
        info.email = editEmail.getText().toString().trim();
        info.birthday = tvBrithday.getText().toString().trim();
        info.allergy = editAllergy.getText().toString().trim();
        info.height = editHeight.getText().toString().trim();
        info.weight = editWeight.getText().toString().trim();
        // These three fields have no editor on this screen and are copied from the current user by
        // hand.
        info.registerTime = MainActivity.userInfo.registerTime;
        info.isLastLogin = MainActivity.userInfo.isLastLogin;
        info.isLogined = MainActivity.userInfo.isLogined;
        // sexIsMan is set by the radio listener. It stays true if neither button was ever checked.
        info.sex = sexIsMan ? "M" : "F";

        // Read on the UI thread before the request, so the worker can put this password back on
        // the global user afterward.
        final String oldPwd = MainActivity.userInfo.password;

        // A failed check has already shown a toast and shaken the field, so nothing is sent.
        if (checkInfo(info)) {
            new Thread() {
                public void run() {
                    super.run();
                    // The progress dialog is shown through the Handler, because this runs off the
                    // UI thread.
                    mHandler.sendEmptyMessage(1);
                    int values = UserLogin.modifyOrdinaryInfo(UserInfomationChange.this, info);
                    MainActivity.userInfo.password = oldPwd;
                    // arg1 carries the code from modifyOrdinaryInfo, and obj carries the edited
                    // copy that the Handler installs on success.
                    mHandler.obtainMessage(0, values, 0, info).sendToTarget();
                }
            }.start();
        }
    }

    /**
     * The order of checks is name, email, height, weight, allergy, and the first field that fails
     * shakes its editor and shows a toast. An empty email, height or weight is accepted, and so is
     * the weight text "null", which the weight field's focus check also takes as no weight. A
     * weight ending in "." is rejected before it is parsed.
     */
    private boolean checkInfo(UserInfo info) {
        if (info != null) {
            String str = info.name;
            if (str == null || str.isEmpty() || str.length() > 20 || str.length() < 4) {
                Toast.makeText(this, R.string.user_reg_err_nameerr, Toast.LENGTH_SHORT).show();
                editName.startAnimation(shake);

            } else {
                // The email is saved with the profile, so it must be one UserCenter can show.
                if (info.email.length() > 0 && !UserInfo.checkEmail(info.email)) {
                    Toast.makeText(this, R.string.user_change_err_email, Toast.LENGTH_SHORT).show();
                    editEmail.startAnimation(shake);
                    return false;
                }
                if (info.height != null && info.height.length() > 0) {
                    // Height must be a whole number from 20 to 300, so "175" passes and "15"
                    // fails.
                    int values = Integer.valueOf(info.height);
                    if (values > 300 || values < 20) {
                        Toast.makeText(this, R.string.user_change_err_height, Toast.LENGTH_SHORT).show();
                        editHeight.startAnimation(shake);
                        return false;
                    }
                }
                if (info.weight != null && info.weight.length() > 0 && !"null".equalsIgnoreCase(info.weight)) {
                    // Weight is a decimal from 10 to 500, so "70.5" passes and both "9.9" and
                    // "70." fail.
                    if (!info.weight.endsWith(".")) {
                        float values = Float.valueOf(info.weight);
                        if (values <= 500 && values >= 10) {
                            return true;
                        }
                    }
                    Toast.makeText(this, R.string.user_change_err_weight, Toast.LENGTH_SHORT).show();
                    editWeight.startAnimation(shake);
                    return false;
                }
                if (info.allergy != null && info.allergy.length() > 400) {
                    Toast.makeText(this, R.string.user_change_err_allergy, Toast.LENGTH_SHORT).show();
                    editAllergy.startAnimation(shake);
                    return false;
                }

                return true;
            }
        }
        return false;
    }
}
