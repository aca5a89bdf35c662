/*
 * Shows a centred pop-up form for the user's profile: photo, nickname, birth date, height, weight,
 * last period start, cycle length and period length. Tapping a field opens its own editor pop-up,
 * created once and reused, which hands its result back through call() tagged with an Editor value.
 * Closing the window first checks every field and uploads them through UserInfoHelper. The result
 * is posted to MyHandler, which on success saves the values into the UserInfo singleton and the
 * default SharedPreferences, closes the window and passes the photo to MainActivity.
 */
package cn.com.brinetec.basictemperature.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.activity.MainActivity;
import cn.com.brinetec.basictemperature.model.UserInfo;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.network.UserInfoHelper;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.Base64Util;
import cn.com.brinetec.basictemperature.util.CallBack;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * call() comes from CallBack, and the upper-case KEY_ names used in saveUserInfo are picked up
 * unqualified from the implemented Constants and BBTKeys interfaces.
 */
public class UserInfoPopWindow extends BasePopWindowMiddle implements CallBack,Constants,BBTKeys {
	/**
	 * Cast to Activity to inflate views and start the image picker, and to MainActivity after a
	 * successful upload, so the window must be created with a MainActivity.
	 */
	private Context mContext;
	private TextView periodStart;
	private TextView periodLength;
	private EditText nickName;
	private CircleImageView photo;

	/**
	 * The photo shown and uploaded; it is loaded from the saved file in the constructor or
	 * replaced through setPhoto, and stays null if neither happens.
	 */
	private Bitmap mBitmap;
	private TextView menstrualLength;

    private EditPeriodLengthPopWindow editPeriodLengthPopWindow;
	private EditDatePopWindow editDatePopWindow;
	private EditMenstrualLengthPopWindow editMenstrualLengthPopWindow;
	private Button birth;
	private Button height;
	private Button weight;
	private EditBirthPopWindow editBirthPopWindow;
	private EditHeightPopWindow editHeightPopWindow;
	private EditWeightPopWindow editWeightPopWindow;
	private ProgressDialog mProgressDialog;

	/**
	 * Passed to startActivityForResult, so the host Activity's onActivityResult sees this code
	 * when the picked image comes back.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE=0x1111;//选择图片
	public static final int REQUEST_CODE_CHANGE_IMAGE=0x1112;//更改图片

    /**
     * A no-argument Handler binds to the looper of the thread that builds the window, so the
     * upload results are handled on that thread.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the window only weakly, so a message still queued after the window is gone does not
     * keep it in memory.
     */
    private static class MyHandler extends Handler{
        private WeakReference<UserInfoPopWindow> windowWeakReference;

        public MyHandler(UserInfoPopWindow userInfoPopWindow) {
            windowWeakReference = new WeakReference<UserInfoPopWindow>(userInfoPopWindow);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserInfoPopWindow userInfoPopWindow = windowWeakReference.get();
            switch (msg.what) {
                // Success order: hide the progress dialog, copy the form into UserInfo and
                // preferences, really close the window, then let MainActivity refresh with the
                // current bitmap.
                case UPLOAD_USER_INFO_SUCCESS:
                    if(userInfoPopWindow.mProgressDialog!=null&&userInfoPopWindow.mProgressDialog.isShowing())
                        userInfoPopWindow.mProgressDialog.dismiss();

                    userInfoPopWindow.saveUserInfo();
                    userInfoPopWindow.myDismiss();
                    MainActivity activity = (MainActivity) userInfoPopWindow.mContext;
                    activity.updateUserInfo(userInfoPopWindow.mBitmap);
                    break;
                case UPLOAD_USER_INFO_FAIL:
                    if(userInfoPopWindow.mProgressDialog!=null&&userInfoPopWindow.mProgressDialog.isShowing())
                        userInfoPopWindow.mProgressDialog.dismiss();
                    // msg.obj is the boxed msgId from onFailure, used here as a string resource
                    // id; the window stays open so the user can retry.
                    Toast.makeText(userInfoPopWindow.mContext,(int)msg.obj,Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
    private static final int UPLOAD_USER_INFO_SUCCESS = 0x1002;
    private static final int UPLOAD_USER_INFO_FAIL = 0x1003;

	/**
	 * Tags which editor pop-up answered, so call() knows which label to update.
	 */
	public enum Editor{
		HEIGHT,WEIGHT,DATE,BIRTH,PERIOD_LENGTH,MENSTRUAL_LENGTH;
	}

	public UserInfoPopWindow(Context context) {
		super(context);
		mContext = context;

		// A non-empty photo file in app storage takes priority; otherwise the bundled placeholder
		// image is shown.
		File file=new File(mContext.getFilesDir()+"/image/photo.png");

		if(file.exists()&&file.length()>0) {
			mBitmap= BitmapFactory.decodeFile(file.getAbsolutePath());

			// photo is assigned only in initPopWindow, so that method must already have run during
			// super(context) for this line to work.
			photo.setImageBitmap(mBitmap);
        }
		else
			photo.setImageResource(R.mipmap.test_photo);
	}

	@Override
	protected View initPopWindow() {
		// The click listeners below read mContext only when a field is tapped, and by then the
		// constructor has set it.
		View popWindow = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.popwindow_userinfo, null);
		periodStart = popWindow.findViewById(R.id.period_start);
		periodLength = popWindow.findViewById(R.id.period_length);
		nickName = popWindow.findViewById(R.id.name);
        photo = popWindow.findViewById(R.id.user_photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImageFromAlbum();
            }
        });

		periodLength.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each editor is built on the first tap only, so its starting selection is set
				// once; later taps reopen the same editor with whatever it last held.
				if(editPeriodLengthPopWindow==null){
                    editPeriodLengthPopWindow=new EditPeriodLengthPopWindow(mContext);
					editPeriodLengthPopWindow.setCallBack(UserInfoPopWindow.this);
					// The cycle-length editor starts from the stored UserInfo value, while the
					// other pickers start from the label text, which may carry a unit suffix such
					// as "cm" or "天".
					editPeriodLengthPopWindow.setSelected(String.valueOf(UserInfo.getInstance().getPeriodLength()));
				}
				// The isShown guard stops a second tap from showing the same editor twice.
				if(!editPeriodLengthPopWindow.isShown())
				editPeriodLengthPopWindow.show();
			}
		});
		menstrualLength = popWindow.findViewById(R.id.menstrual_length);
		menstrualLength.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editMenstrualLengthPopWindow==null){
					editMenstrualLengthPopWindow=new EditMenstrualLengthPopWindow(mContext);
					editMenstrualLengthPopWindow.setCallBack(UserInfoPopWindow.this);
					editMenstrualLengthPopWindow.setSelected(menstrualLength.getText().toString());
				}
				if(!editMenstrualLengthPopWindow.isShown())
				editMenstrualLengthPopWindow.show();
			}
		});
		periodStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editDatePopWindow==null){
					editDatePopWindow=new EditDatePopWindow(mContext);
					editDatePopWindow.setCallBack(UserInfoPopWindow.this);
					String date;
					// An empty or default last-period date falls back to today in yyyy.MM.dd form,
					// so the date picker always gets three dot-separated parts: year, month and
					// day.
					if(!UserInfo.getInstance().getLastMenstrualDate().equals("")&&
							!UserInfo.getInstance().getLastMenstrualDate().equals(UserInfo.DEFAULT_LAST_MENS_DATE))
						date = UserInfo.getInstance().getLastMenstrualDate();
					else
						date=new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Calendar.getInstance().getTime());
					editDatePopWindow.setSelected(date.split("\\."));
				}
				if(!editDatePopWindow.isShown())
				editDatePopWindow.show();
			}
		});

		// setCompoundDrawables draws nothing unless bounds are set, which is why these drawables
		// come from helpers that set them.
		periodStart.setCompoundDrawables(getLeftDrawable(R.drawable.user_info_period_start),null,null,null);
		periodLength.setCompoundDrawables(getLeftDrawable(R.drawable.user_info_circle_length),null,null,null);
		menstrualLength.setCompoundDrawables(getLeftDrawable(R.drawable.user_info_period_length),null,null,null);

		birth = popWindow.findViewById(R.id.birth);
		birth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editBirthPopWindow==null){
					editBirthPopWindow=new EditBirthPopWindow(mContext);
					editBirthPopWindow.setCallBack(UserInfoPopWindow.this);
					String date;
					if(!UserInfo.getInstance().getBirth().equals("")&&
							!UserInfo.getInstance().getBirth().equals(UserInfo.DEFAULT_BIRTH))
						date = UserInfo.getInstance().getBirth();
					else
						date=new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(Calendar.getInstance().getTime());
					editBirthPopWindow.setSelected(date.split("\\."));
				}
				if(!editBirthPopWindow.isShown())
				editBirthPopWindow.show();
			}
		});
		height = popWindow.findViewById(R.id.height);
		height.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editHeightPopWindow==null){
					editHeightPopWindow=new EditHeightPopWindow(mContext);
					editHeightPopWindow.setCallBack(UserInfoPopWindow.this);
					editHeightPopWindow.setSelected(height.getText().toString());
				}
				if(!editHeightPopWindow.isShown())
				editHeightPopWindow.show();
			}
		});
		weight = popWindow.findViewById(R.id.weight);
		weight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editWeightPopWindow==null){
					editWeightPopWindow=new EditWeightPopWindow(mContext);
					editWeightPopWindow.setCallBack(UserInfoPopWindow.this);
					editWeightPopWindow.setSelected(weight.getText().toString());
				}
				if(!editWeightPopWindow.isShown())
				editWeightPopWindow.show();
			}
		});
		birth.setCompoundDrawables(null, getTopDrawable(R.drawable.user_info_birth), null, null);
		height.setCompoundDrawables(null, getTopDrawable(R.drawable.uesr_info_height), null, null);
		weight.setCompoundDrawables(null, getTopDrawable(R.drawable.user_info_weight), null, null);

		// Zero and default values count as unset and leave the label empty, which makes dismiss
		// refuse to upload until the user picks a value. Height is shown as a truncated int, so
		// 170.6 appears as "170cm", while weight keeps its decimals, for example "55.5kg".
		if(UserInfo.getInstance().getHeight()!=0.0f)
		height.setText(String.valueOf((int)UserInfo.getInstance().getHeight())+"cm");
		if(UserInfo.getInstance().getWeight()!=0.0f)
		weight.setText(String.valueOf(UserInfo.getInstance().getWeight())+"kg");
		if(!UserInfo.getInstance().getBirth().equals("")&&
				!UserInfo.getInstance().getBirth().equals(UserInfo.DEFAULT_BIRTH))
		birth.setText(UserInfo.getInstance().getBirth());
		if(!UserInfo.getInstance().getLastMenstrualDate().equals("")&&
				!UserInfo.getInstance().getLastMenstrualDate().equals(UserInfo.DEFAULT_LAST_MENS_DATE))
		periodStart.setText(UserInfo.getInstance().getLastMenstrualDate());
		if(!UserInfo.getInstance().getNickName().equals("")&&
				!UserInfo.getInstance().getNickName().equals(UserInfo.DEFAULT_NAME))
		nickName.setText(UserInfo.getInstance().getNickName());
		if(UserInfo.getInstance().getMenstrualLength()!=0)
			menstrualLength.setText(String.valueOf(UserInfo.getInstance().getMenstrualLength())+"天");
		if(UserInfo.getInstance().getPeriodLength()!=0)
			periodLength.setText(String.valueOf(UserInfo.getInstance().getPeriodLength())+"天");
		return popWindow;
	}

	/**
	 * The bounds make a 17 dp square, so every left icon has the same size whatever the size of
	 * the resource.
	 */
	private Drawable getLeftDrawable(int resource) {
		Drawable dateDrawable=getContext().getResources().getDrawable(resource);
		dateDrawable.setBounds(0, 0, CommonUtil.dip2px(getContext(), 17), CommonUtil.dip2px(getContext(), 17));
		return dateDrawable;
	}

	/**
	 * All seven labels must be non-empty before an upload starts; the photo is optional. If any
	 * label is empty, only a toast is shown and the window stays open.
	 */
	@Override
	public void dismiss() {
        // This override does not close the window. It only checks the fields and starts the
        // upload, and the window closes through myDismiss once the upload succeeds.
        if(!nickName.getText().toString().equals("")&&
				!periodStart.getText().toString().equals("")&&
				!periodLength.getText().toString().equals("")&&
				!menstrualLength.getText().toString().equals("")&&
				!birth.getText().toString().equals("")&&
				!height.getText().toString().equals("")&&
				!weight.getText().toString().equals("")){
			// The dialog is reused across tries and made non-cancelable, so the form cannot be
			// changed while a request is in flight; only MyHandler hides it.
			if(mProgressDialog==null)
				mProgressDialog=new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getResources().getString(R.string.update_user_info));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// 上传信息到服务器
			String photoData="";
			// With no bitmap, photoData stays empty, so the "photo" key is left out of params and
			// an empty string is passed as the separate photo argument.
			if(mBitmap!=null)
				photoData= Base64Util.base64Encode(mBitmap);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("nickName",nickName.getText().toString());
            // Dates are kept as dot-separated text in the labels but sent with dashes;
            // "2000.01.02" becomes "2000-01-02".
            String birthString = birth.getText().toString().replace(".", "-");
			params.put("birth",birthString);
			// Units are stripped before parsing, so height must be a whole number once "cm" is
			// removed, or parseInt throws here before any request is sent.
			params.put("weight",Float.parseFloat(weight.getText().toString().replace("kg","")));
			params.put("height",Integer.parseInt(height.getText().toString().replace("cm","")));
			if(photoData!=null&&photoData.length()>0)
				params.put("photo",photoData);
            String lastDate = periodStart.getText().toString().replace(".", "-");
            params.put("lastDate",lastDate);
			// The period length is sent as a string, while the cycle length on the next line is
			// parsed to an int.
			params.put("duration",menstrualLength.getText().toString().replace("天",""));
			params.put("period", Integer.parseInt(periodLength.getText().toString().replace("天", "")));
            // Both callbacks only post messages, so all UI work for the result happens in
            // MyHandler and not in whatever thread UserInfoHelper calls back on.
            UserInfoHelper.doUploadUserInfo(new SuccessFailureHandler() {
                @Override
                public void onSuccess(int msgId) {
                    Message msg = Message.obtain(mHandler, UPLOAD_USER_INFO_SUCCESS);
                    msg.sendToTarget();
                }

                @Override
                public void onFailure(int msgId) {
                    Message msg = Message.obtain(mHandler, UPLOAD_USER_INFO_FAIL,msgId);
                    msg.sendToTarget();
                }
            }, photoData, params);
		}else {
			Toast.makeText(mContext,R.string.please_input_all_msg,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This is the only path that really closes the window, because the public dismiss override
	 * never calls super.
	 */
	private void myDismiss() {
		super.dismiss();
	}

	/**
	 * Parses the labels again from their text, so it relies on the same formats that dismiss
	 * already checked. Dates are stored with dots here, not the dashes used for upload.
	 */
	public void saveUserInfo(){
        UserInfo.getInstance().setNickName(nickName.getText().toString());
        UserInfo.getInstance().setLastMenstrualDate(periodStart.getText().toString());
        UserInfo.getInstance().setPeriodLength(Integer.parseInt(periodLength.getText().toString().replace("天", "")));
        UserInfo.getInstance().setMenstrualLength(Integer.parseInt(menstrualLength.getText().toString().replace("天", "")));

		UserInfo.getInstance().setBirth(birth.getText().toString());
		UserInfo.getInstance().setHeight(Float.parseFloat(height.getText().toString().replace("cm","")));
		UserInfo.getInstance().setWeight(Float.parseFloat(weight.getText().toString().replace("kg","")));
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(KEY_MENSTRUAL_PERIOD, UserInfo.getInstance().getMenstrualLength());
		// The phases are derived from the two lengths. With a 28-day cycle and a 5-day period, the
		// ovulation phase is 28 - 9 - 5 = 14, capped to 10, and the short safe phase is 28 - 9 -
		// 10 - 5 = 4. A 22-day cycle gives 8 and then 0, because the short phase is clamped at
		// zero.
		editor.putInt(KEY_LONG_SAFE_PERIOD, 9);
		int ovulatePeriod = UserInfo.getInstance().getPeriodLength() - 9 - UserInfo.getInstance().getMenstrualLength();
		ovulatePeriod =  ovulatePeriod > 10 ? 10 : ovulatePeriod;
		editor.putInt(KEY_OVULATE_PERIOD, ovulatePeriod);
		int shortSafePeriod= UserInfo.getInstance().getPeriodLength() - 9-ovulatePeriod - UserInfo.getInstance().getMenstrualLength();
		shortSafePeriod = shortSafePeriod < 0 ? 0 : shortSafePeriod;
		editor.putInt(KEY_SHORT_SAFE_PERIOD, shortSafePeriod);

		editor.putString(KEY_USER_NAME,UserInfo.getInstance().getNickName());
        editor.putString(KEY_USER_BIRTH,UserInfo.getInstance().getBirth());
		editor.putFloat(KEY_USER_WEIGHT,UserInfo.getInstance().getWeight());
		editor.putFloat(KEY_USER_HEIGHT,UserInfo.getInstance().getHeight());

        editor.putString(KEY_PERIOD_LAST_DATE,UserInfo.getInstance().getLastMenstrualDate());
		editor.putInt(KEY_MENSTRUAL_LENGTH, UserInfo.getInstance().getMenstrualLength());
		editor.putInt(KEY_PERIOD_LENGTH, UserInfo.getInstance().getPeriodLength());

        // commit writes to storage before returning, so saveDayInPeriod is handed preferences that
        // already hold the new values.
        editor.commit();
        CommonUtil.saveDayInPeriod(sharedPreferences);
	}

	/**
	 * The bounds make a 25 dp square placed 7 dp down from the top, which moves each top icon
	 * lower than its default position.
	 */
	private Drawable getTopDrawable(int resource) {
		Drawable birthDrawable=getContext().getResources().getDrawable(resource);
		birthDrawable.setBounds(0, CommonUtil.dip2px(getContext(), 7), CommonUtil.dip2px(getContext(), 25), CommonUtil.dip2px(getContext(), 32));
		return birthDrawable;
	}

    /**
     * This replaces the bitmap that the next upload encodes and that MainActivity receives on
     * success; nothing here writes it to the photo file.
     */
    public void setPhoto(Bitmap bitmap) {
        mBitmap=bitmap;
        photo.setImageBitmap(mBitmap);
    }

    /**
     * The picked image goes to the host Activity's onActivityResult, not to this window, so the
     * image only appears here if that code calls setPhoto.
     */
    private void getImageFromAlbum(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        ((Activity)mContext).startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * The base window uses this fixed width value when it lays out the pop-up.
     */
    @Override
    public int getPopWindowWidth() {
        return 240;
    }

    @Override
	public int getBackgroundColor() {
		return getContext().getResources().getColor(R.color.transparent_but_gray);
	}

	@Override
	public int getWindowAnimations() {
		return android.R.style.Animation_Dialog;
	}

	/**
	 * Each answer is set on its label as is. dismiss and saveUserInfo parse these texts later, so
	 * length answers must be whole numbers with an optional "天" suffix, and dates must use dots.
	 */
	@Override
	public void call(String answer, Editor from) {
		switch (from) {
			case DATE:
                periodStart.setText(answer);
				break;
			case WEIGHT:
				weight.setText(answer);
				break;
			case HEIGHT:
				height.setText(answer);
				break;
			case BIRTH:
				birth.setText(answer);
				break;
            case PERIOD_LENGTH:
                periodLength.setText(answer);
                break;
			case MENSTRUAL_LENGTH:
				menstrualLength.setText(answer);
				break;
			default:
				break;
		}
	}

}
