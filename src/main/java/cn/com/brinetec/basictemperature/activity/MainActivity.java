/*
 * Drives the main screen of a basal thermometer app: it shows the user's profile, a slide-in
 * profile panel, a graph area and the live reading from a Bluetooth LE thermometer. onCreate wires
 * views, animations, the Bluetooth adapter with its broadcast receiver and the reference pager,
 * then either shows cached profile data from SharedPreferences (loadUserInfo) or downloads it
 * (getUserInfo). The download callback stores the profile in preferences and the UserInfo
 * singleton, then posts a message to MyHandler, which updates the views. For Bluetooth, onResume
 * asks to enable the adapter or starts a scan, and the scan callback binds BluetoothLeService once
 * a device with the thermometer name appears. The service connection starts the connect, and the
 * service's broadcasts drive mBluetoothState, which updateUI renders.
 */
package cn.com.brinetec.basictemperature.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.bluetooth.BluetoothLeService;
import cn.com.brinetec.basictemperature.model.UserInfo;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandlerReturnMap;
import cn.com.brinetec.basictemperature.network.UserInfoHelper;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.Base64Util;
import cn.com.brinetec.basictemperature.util.CommonUtil;
import cn.com.brinetec.basictemperature.view.CircleImageView;
import cn.com.brinetec.basictemperature.view.GraphView;
import cn.com.brinetec.basictemperature.view.TurntableView;
import cn.com.brinetec.basictemperature.view.UserInfoPopWindow;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements
        BBTKeys, Constants{

    // Message vars use for status change of bluetooth
    private static final int BLUETOOTH_OFF = 100;
    /**
     * These values are only compared with each other and with mBluetoothState; updateUI maps each
     * one to a status text.
     */
    private static final int BLUETOOTH_ON = 101;
    private static final int BLUETOOTH_SCANNING = 102;
    private static final int BLUETOOTH_CONNECTING = 103;
    private static final int BLUETOOTH_CONNECTED = 104;
    private static final int BLUETOOTH_DISCONNECTED = 105;
    private static final int BLUETOOTH_HISTORY = 106;

    // Messages
    private static final int DOWNLOAD_USER_INFO_SUCCESS = 0x1000;
    /**
     * Message codes handled by MyHandler; the failure message also carries the download's msgId as
     * its obj, which the handler does not read.
     */
    private static final int DOWNLOAD_USER_INFO_FAIL = 0x1001;

    // Request <Code>
    private static final int REQUEST_ENABLE_BT = 10;


    // the photo name and directory name.
    public static final String PHOTO_PATH = "/image/";
    /**
     * The photo lives at getFilesDir() + PHOTO_PATH + PHOTO_NAME. PHOTO_PATH starts with a slash
     * because the string form of a File has no trailing separator.
     */
    public static final String PHOTO_NAME = "photo.png";

    // CircleImageView on top
    private CircleImageView titlePhoto;

    // CircleImageView on main page
    private CircleImageView userPhoto;
    private TextView bluetoothStateText;
    private TextView userName;
    private TextView userAge;

    // The days of period
    private TextView periodLength;

    /**
     * Pager adapter over the six reference GraphViews built in initReferenceViews.
     */
    private GraphViewAdapter mGraphViewAdapter;
    private TextView titleText;
    private ProgressDialog mProgressDialog;

    // Context menu of edit user information
    private ImageView editUserInfo;

    // LinearLayout for translate animation
    private LinearLayout mainLinearLayout;
    private LinearLayout userInfoLayout;
    private ImageView batteryIcon;

    // Navigation bar's switch button, indicate which view will shows
    // in the graph area, represent 温度曲线图 by <code>switchLeft</code>
    // and represent 品质参考图 by <code>switchRight</code>, the layout of reference
    // view will inflated manually
    private TextView switchLeft;
    private TextView switchRight;
    private View switchButton;
    /**
     * Inflated once in initReferenceViews and reused: every click on switchRight re-adds this same
     * view to the graph area.
     */
    private View mReferenceView;

    // Internal flags, not global
    private int mBluetoothState = 0;
    /**
     * True while the slide-in profile panel is shown; only showUserInfo and hideUserInfo change
     * it, which keeps it in step with the animations.
     */
    private boolean isUserInfoShow = false;
    /**
     * Cleared when the user cancels the enable-Bluetooth request, so onResume and the STATE_OFF
     * branch stop asking again; set back to true when the adapter reports STATE_ON.
     */
    private boolean doUserOpenBt = true;
    // Whether the Bluetooth receiver is registered and the service bound, for onDestroy.
    private boolean isReceiverRegistered = false;
    private boolean isServiceBound = false;

    // Graphics and Animations implement
    private AnimatorSet showUserAnim;
    private AnimatorSet hideUserAnim;
    private UserInfoPopWindow mUserInfoPopWindow;
    private TurntableView mTurnTable;

    //!Handler to deal with messages
    private MyHandler mHandler;

    /**
     * X position of the last ACTION_DOWN on the main layout while the panel is open, used to
     * detect a left swipe.
     */
    private int downX = 0;
    /**
     * Read from the launching intent; true means cached profile data is shown first and the
     * download runs in the background.
     */
    private boolean sameAccount = false;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Device matched by the scan callback; onServiceConnected reads its address to start the
     * connection.
     */
    private BluetoothDevice mDevice;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because BluetoothLeService hands out a LocalBinder, so the activity
            // gets the service object itself.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If initialize fails, only a toast is shown and no connect is attempted, so the state
            // stays at SCANNING.
            if (!mBluetoothLeService.initialize()) {
                makeText(R.string.bluetooth_initialize_fail);
            } else if (mDevice != null) {
                // automatically connect to the device upon successful start-up initialization.
                mBluetoothLeService.connect(mDevice.getAddress());
                // Marks the connect as in progress; the service's ACTION_GATT_CONNECTED or
                // ACTION_TEMPERATURE_NOTIFY broadcast later moves the state to CONNECTED.
                mBluetoothState = BLUETOOTH_CONNECTING;
                updateUI();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called by the system when the service's process goes away; the activity forwards a
            // disconnect to the service.
            mBluetoothLeService.disconnect();
        }
    };

    /**
     * Download user information from the server.
     *
     * @param background whether run in background of system or not
     * */
    private void getUserInfo(boolean background) {
        // Get user information at background will not show a progress dialog
        if (!background) {
            // The dialog cannot be dismissed by the user. MyHandler dismisses it on both the
            // success and the failure message, so each foreground call ends with one of them.
            mProgressDialog.setMessage(this.getString(R.string.getting_user_info));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        // Invoke this method to get user information from server
        UserInfoHelper.doDownloadUserInfo(
                new SuccessFailureHandlerReturnMap() {

                    @Override
                    public void onSuccess(int msgId) {
                        // do nothing
                    }

                    @Override
                    public void onReturnMap(Map<String, Object> map) {
                        // The map is saved before the message is sent, so the handler reads the
                        // UserInfo singleton and headBitmap after they have been filled.
                        saveUserInfo(map);

                        // Get message
                        Message msg = Message.obtain(mHandler, DOWNLOAD_USER_INFO_SUCCESS);
                        // mHandler must already exist here; onCreate builds it before it calls
                        // loadUserInfo or getUserInfo.
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFailure(int msgId) {
                        // Get message
                        Message msg = Message.obtain(mHandler, DOWNLOAD_USER_INFO_FAIL, msgId);
                        // A failure only leads to the dialog being dismissed; cached values
                        // already on screen stay unchanged.
                        msg.sendToTarget();
                    }
                }
        );
    }

    /**
     * Save user information to local preference file and set the corresponding
     * fields in instance of <code>UserInfo</code>.
     *
     * @param userInfoMap the hash map of user information
     * */
    private void saveUserInfo(Map<String, Object> userInfoMap) {
        // All seven fields must be present; if one is missing nothing is stored. The success
        // message is still posted, and if the singleton still holds the default name and birth,
        // MyHandler then opens the profile editor.
        if (userInfoMap.get("nickName") == null || userInfoMap.get("birth") == null ||
                userInfoMap.get("weight") == null || userInfoMap.get("height") == null ||
                userInfoMap.get("lastDate") == null ||
                userInfoMap.get("duration") == null ||
                userInfoMap.get("period") == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Save user information to persistent local storage
        editor.putString(KEY_USER_NAME, userInfoMap.get("nickName").toString());
        // Each value is written both to the preference editor for later launches and to the
        // UserInfo singleton for the running app.
        UserInfo.getInstance().setNickName(userInfoMap.get("nickName").toString());

        // A birth date such as "1990-05-12" becomes "1990.05.12", the dotted form that the age
        // calculations split on.
        String birthString = userInfoMap.get("birth").toString().replace("-", ".");
        editor.putString(KEY_USER_BIRTH, birthString);
        UserInfo.getInstance().setBirth(birthString);

        // Float.valueOf throws NumberFormatException for non-numeric text; the editor is then
        // never committed, so the preferences keep their old values.
        editor.putFloat(KEY_USER_WEIGHT, Float.valueOf(userInfoMap.get("weight").toString()));
        UserInfo.getInstance().setWeight(Float.valueOf(userInfoMap.get("weight").toString()));

        editor.putFloat(KEY_USER_HEIGHT, Float.valueOf(userInfoMap.get("height").toString()));
        UserInfo.getInstance().setHeight(Float.valueOf(userInfoMap.get("height").toString()));

        // Separate the date parts with dots instead of dashes
        String lastDate = userInfoMap.get("lastDate").toString();
        lastDate = lastDate.replace("-", ".");
        editor.putString(KEY_PERIOD_LAST_DATE, lastDate);
        UserInfo.getInstance().
                setLastMenstrualDate(lastDate);

        // "duration" feeds the menstrual length and "period" the cycle length; Integer.parseInt
        // throws in the same way for non-numeric text.
        editor.putInt(KEY_MENSTRUAL_LENGTH, Integer.parseInt(userInfoMap.get
                ("duration").toString()));
        UserInfo.getInstance().setMenstrualLength(
                Integer.parseInt(userInfoMap.get("duration").toString()));

        editor.putInt(KEY_PERIOD_LENGTH, Integer.parseInt(userInfoMap.get("period").
                toString()));
        UserInfo.getInstance().setPeriodLength(Integer.parseInt(userInfoMap.get("period").
                toString()));

        // Save info of menstrual period
        editor.putInt(KEY_MENSTRUAL_PERIOD, UserInfo.getInstance().getMenstrualLength());

        // Save info of long safe period
        editor.putInt(KEY_LONG_SAFE_PERIOD, 9);
        // Ovulation days are the cycle length minus the fixed 9 long-safe days and the menstrual
        // days, capped at 10. Example: cycle 28, menstrual 5 gives 28 - 9 - 5 = 14, capped to 10;
        // only values above 10 are changed.
        int ovulatePeriod = UserInfo.getInstance().getPeriodLength() - 9 - UserInfo.
                getInstance().getMenstrualLength();
        if (ovulatePeriod > 10) {
            ovulatePeriod = 10;
        }
        editor.putInt(KEY_OVULATE_PERIOD, ovulatePeriod);

        int shortSafePeriod = UserInfo.getInstance().getPeriodLength() - 9 - ovulatePeriod -
                UserInfo.getInstance().getMenstrualLength();
        // Continuing the example, short safe days are 28 - 9 - 10 - 5 = 4. With cycle 21 and
        // menstrual 7, ovulation is 5 and short safe is 21 - 9 - 5 - 7 = 0; a negative result is
        // raised to 0.
        if (shortSafePeriod < 0) {
            shortSafePeriod = 0;
        }
        editor.putInt(KEY_SHORT_SAFE_PERIOD, shortSafePeriod);

        // commit writes synchronously, so the new values are stored before the same preferences
        // are handed to CommonUtil.saveDayInPeriod.
        editor.commit();
        CommonUtil.saveDayInPeriod(sharedPreferences);

        // Base64 to image and save to local storage
        // Avoid download photo every time
        if (userInfoMap.get("photo") != null) {
            // The directory has to exist before base64Decode writes the decoded photo file into
            // it.
            File file = new File(getFilesDir() + PHOTO_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            Base64Util.base64Decode(userInfoMap.get("photo").toString(),
                    getFilesDir() + PHOTO_PATH + PHOTO_NAME);
            // The file is read back into headBitmap, which MyHandler puts on both photo views
            // after a successful download.
            headBitmap = BitmapFactory.decodeFile(getFilesDir() + PHOTO_PATH + PHOTO_NAME);
        }
    }

    // User's head photo
    private Bitmap headBitmap;

    /**
     * Load user information from local storage, then refresh it from the server
     * */
    private void loadUserInfo() {
        // Fills the singleton from the preferences, falling back to UserInfo defaults or zero for
        // missing keys, shows the values, and then starts a refresh from the server.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        UserInfo userInfo = UserInfo.getInstance();

        userInfo.setNickName(sharedPreferences.getString(KEY_USER_NAME, UserInfo.DEFAULT_NAME));
        userInfo.setBirth(sharedPreferences.getString(KEY_USER_BIRTH, UserInfo.DEFAULT_BIRTH));
        userInfo.setWeight(sharedPreferences.getFloat(KEY_USER_WEIGHT, 0.0f));
        userInfo.setHeight(sharedPreferences.getFloat(KEY_USER_HEIGHT, 0.0f));
        userInfo.setLastMenstrualDate(sharedPreferences.getString(KEY_PERIOD_LAST_DATE, UserInfo.DEFAULT_LAST_MENS_DATE));
        userInfo.setMenstrualLength(sharedPreferences.getInt(KEY_MENSTRUAL_LENGTH, 0));
        userInfo.setPeriodLength(sharedPreferences.getInt(KEY_PERIOD_LENGTH, 0));

        userName.setText(userInfo.getNickName());
        // Age uses only the year and month of the "yyyy.MM.dd" form. Example: a birth year 20
        // years back with birth month 8 and current month 5 gives 5 - 8 < 0, so the age is 19. A
        // non-numeric part makes parseInt throw; anything other than three parts leaves the age
        // text unchanged.
        String[] birth = userInfo.getBirth().split("\\.");
        if  (birth.length == 3) {
            int age = 0;
            Calendar calendar = Calendar.getInstance();
            age = calendar.get(Calendar.YEAR) - Integer.parseInt(birth[0]);
            // Calendar.MONTH is zero-based, the stored month is one-based
            if (calendar.get(Calendar.MONTH) + 1 - Integer.parseInt(birth[1]) < 0) {
                --age;
                if (age < 0) {
                    age = 0;
                }
            }
            userAge.setText(String.valueOf(age) + getResources().getString(R.string.years_old));
        }
        periodLength.setText(String.valueOf(userInfo.getPeriodLength()) + getResources().getString(R.string.day_period));


        File file = new File(getFilesDir() + PHOTO_PATH + PHOTO_NAME);
        // The length check skips an empty file, so the placeholder images set in init stay.
        if (file.exists() && file.length() > 0) {
            // decode file to bitmap
            headBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            userPhoto.setImageBitmap(headBitmap);
            titlePhoto.setImageBitmap(headBitmap);
        }

        // Still holding both defaults means no profile was ever saved, so the download runs in the
        // foreground with the progress dialog; otherwise it refreshes quietly in the background.
        if (userInfo.getNickName().equals(UserInfo.DEFAULT_NAME) && userInfo.getBirth().equals(UserInfo.DEFAULT_BIRTH)) {
            getUserInfo(false);
        } else {
            getUserInfo(true);
        }

    }

    /**
     * when activity first created, init call
     * */
    private void init() {
        // Each tab click swaps the button background and text colours and replaces the contents of
        // the graph area.
        switchLeft = findViewById(R.id.switch_left);
        switchRight = findViewById(R.id.switch_right);
        switchButton = findViewById(R.id.switch_button);
        switchLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The temperature tab builds a new GraphView on every click instead of reusing
                // one.
                switchButton.setBackgroundResource(R.mipmap.selected_left);
                switchLeft.setTextColor(getResources().getColor(R.color.ugly_orange));
                switchRight.setTextColor(getResources().getColor(R.color.white));
                RelativeLayout relativeLayout = findViewById(R.id.graph_area);
                relativeLayout.removeAllViews();
                GraphView graphView = new GraphView(MainActivity.this);
                graphView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                relativeLayout.addView(graphView);
            }
        });
        switchRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchButton.setBackgroundResource(R.mipmap.selected_right);
                switchRight.setTextColor(getResources().getColor(R.color.ugly_orange));
                switchLeft.setTextColor(getResources().getColor(R.color.white));
                RelativeLayout relativeLayout = findViewById(R.id.graph_area);
                relativeLayout.removeAllViews();
                // removeAllViews first detaches mReferenceView if it is already there; adding a
                // view that still has a parent would throw IllegalStateException.
                relativeLayout.addView(mReferenceView);
            }
        });

        titleText = findViewById(R.id.title_text);
        titleText.setText(R.string.temperature_measure);
        ImageView threePoint = findViewById(R.id.three_point);
        threePoint.setImageResource(R.mipmap.three_point);

        // Head photo, in order to modify user information, this photo should hold OnClickListener
        titlePhoto = findViewById(R.id.title_circle_image);
        userPhoto = findViewById(R.id.user_photo);
        // initial image
        titlePhoto.setImageResource(R.mipmap.test_photo);
        userPhoto.setImageResource(R.mipmap.test_photo);

        // slide in the user information panel
        titlePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserInfo();
            }
        });

        // show user information window, in order to modify user
        // information if needed
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pop window is created lazily and shared with the edit button and with
                // onActivityResult, which passes it the cropped photo.
                if (mUserInfoPopWindow == null) {
                    mUserInfoPopWindow = new UserInfoPopWindow(MainActivity.this);
                }
                // The slide-in panel is closed before the window opens, so the two are not shown
                // at once.
                if (isUserInfoShow) {
                    hideUserInfo();
                }
                mUserInfoPopWindow.show();
            }
        });

        // Set title_right text
        TextView titleRightText = findViewById(R.id.title_right_text);
        titleRightText.setText(R.string.record);

        userName = findViewById(R.id.user_name);
        userAge = findViewById(R.id.user_age);
        periodLength = findViewById(R.id.menstrual_length);

        // Edit button also opens the user information window
        editUserInfo = findViewById(R.id.edit_user_info_button);
        editUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUserInfoPopWindow == null) {
                    mUserInfoPopWindow = new UserInfoPopWindow(MainActivity.this);
                }
                if (isUserInfoShow) {
                    hideUserInfo();
                }
                mUserInfoPopWindow.show();
            }
        });

        // add listener on <code>record</code> to see all historic records
        titleRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, RecordActivity.class);
                startActivity(intent);
            }
        });

        mainLinearLayout = findViewById(R.id.main_linear_layout);
        userInfoLayout = findViewById(R.id.user_info_layout);
        bluetoothStateText = findViewById(R.id.bluetooth_state_text);
        batteryIcon = findViewById(R.id.battery);

        // Initial ProgressDialog
        mProgressDialog = new ProgressDialog(this);
    }

    /**
     * initial animation for user information show and hide
     * */
    private void initAnim() {
        // Showing moves the main layout 250dp to the right while the panel moves from -250dp to 0;
        // the hide set below plays the exact reverse. Both last 200 ms.
        Animator animTransX = ObjectAnimator.ofFloat(mainLinearLayout, "translationX", 0, CommonUtil.dip2px(this, 250));
        Animator animTransXForUserInfo = ObjectAnimator.ofFloat(userInfoLayout, "translationX", -CommonUtil.dip2px(this, 250), 0);
        showUserAnim = new AnimatorSet();
        showUserAnim.playTogether(animTransX, animTransXForUserInfo);
        showUserAnim.setDuration(200);

        animTransX = ObjectAnimator.ofFloat(mainLinearLayout, "translationX", CommonUtil.dip2px(this, 250), 0);
        animTransXForUserInfo = ObjectAnimator.ofFloat(userInfoLayout, "translationX", 0, -CommonUtil.dip2px(this, 250));
        hideUserAnim = new AnimatorSet();
        hideUserAnim.playTogether(animTransX, animTransXForUserInfo);
        hideUserAnim.setDuration(200);
    }

    /**
     * initial bluetooth adapter
     * */
    private void initBluetooth() {
        // A device without LE only gets a toast; setup carries on and relies on the null adapter
        // check below.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter the receiver is not registered and mBluetoothState stays at 0, and
        // onResume skips all Bluetooth work.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_not_support, Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothState = BLUETOOTH_OFF;
            } else {
                mBluetoothState = BLUETOOTH_ON;
            }
            // The flag tells onDestroy whether there is a receiver to unregister.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            isReceiverRegistered = true;
        }
    }

    /**
     * Initial reference view
     * */
    private void initReferenceViews() {
        List<GraphView> graphViewList = new ArrayList<GraphView>();
        // Builds six pages, passing 1 to 6 as the second constructor argument.
        for (int i = 1; i < 7; ++i) {
            GraphView graphView = new GraphView(this, i);
            graphViewList.add(graphView);
        }
        mGraphViewAdapter = new GraphViewAdapter(graphViewList);

        // Using set adapter to viewPager
        // Using LayoutInflater to manually load layout single.
        mReferenceView = getLayoutInflater().inflate(R.layout.layout_reference_graph, null);
        ViewPager viewPager = mReferenceView.findViewById(R.id.graph_view_pager);
        viewPager.setAdapter(mGraphViewAdapter);
        viewPager.setCurrentItem(0);
        mReferenceView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

    }

    /**
     * the method when activity created
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, as Android requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The wheel reads today's day of the cycle when it is inflated.
        CommonUtil.saveDayInPeriod(PreferenceManager.getDefaultSharedPreferences(this));
        // The layout is inflated after the day of the cycle has been saved, which the turntable
        // reads when it is inflated.
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        sameAccount = intent.getBooleanExtra(LoginActivity.KEY_SAME_ACCOUNT, false);

        // init must run first because the Bluetooth, animation and profile code all use the views
        // it looks up.
        init();
        initAnim();
        initBluetooth();
        initReferenceViews();

        // initial handler
        mHandler = new MyHandler(this);

        // updateUI dereferences mTurnTable, so it must not be called before this line; none of the
        // init methods above call it.
        mTurnTable = findViewById(R.id.turn_table);

        if (sameAccount) {
            loadUserInfo();
        } else {
            getUserInfo(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Three cases: the adapter is off and the user has not declined, so enabling is requested;
        // it is on, so a scan starts unless already connected or scanning; or there is no adapter,
        // so nothing happens.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && doUserOpenBt) {
            Intent enableBtIntent =  new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        } else if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (mBluetoothState != BLUETOOTH_CONNECTED && mBluetoothState != BLUETOOTH_SCANNING) {
                scanBleDevice(true);
            }
        }
        // SCANNING and CONNECTING were rendered by the code that set them, so only the other
        // states are redrawn here.
        if (mBluetoothState != BLUETOOTH_SCANNING && mBluetoothState != BLUETOOTH_CONNECTING) {
            updateUI();
        }

        if (mBluetoothState == BLUETOOTH_CONNECTED) {
            // Asks the connected service for the battery level; the icon changes in the receiver's
            // ACTION_BATTERY_LEVEL branch.
            mBluetoothLeService.readBatteryLevel();
        }
    }

    /**
     * The state is set to SCANNING whenever enable is true, but the scan itself starts only if no
     * service has been bound yet or the service reports no connection.
     */
    private void scanBleDevice(boolean enable) {
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_init_failed, Toast.LENGTH_SHORT).show();
        }
        else if (enable) {
            mBluetoothState = BLUETOOTH_SCANNING;
            // enable
            if (mBluetoothLeService == null) {
                updateUI();
                mBluetoothAdapter.startLeScan(mLeScanCallBack);
            } else if(!mBluetoothLeService.isConnected()) {
                updateUI();
                mBluetoothAdapter.startLeScan(mLeScanCallBack);
            }
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        }
    }

    /**
     * The callback when a BLE device is found during scanning.
     * */
    private BluetoothAdapter.LeScanCallback mLeScanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            // A device is matched only by its advertised name equalling the thermometer string
            // resource; nameless devices are ignored.
            if (bluetoothDevice.getName() != null &&
                    bluetoothDevice.getName().equals(getString(R.string.thermometer))) {
                mDevice = bluetoothDevice;

                // Automatically connects to the device upon successful start-up initialization.
                Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
                // Binding with BIND_AUTO_CREATE starts the service; the connect happens later in
                // onServiceConnected, using mDevice set just above.
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                isServiceBound = true;

                // Scanning stops after the first match so the same device is not bound again.
                mBluetoothAdapter.stopLeScan(mLeScanCallBack);
            // scanning stops once the device is connected
            } else if (mBluetoothState == BLUETOOTH_CONNECTED) {
                scanBleDevice(false);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding or unregistering something that was never bound or registered throws
        // IllegalArgumentException, which is why both steps check their flags.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallBack);
        }
        if (isServiceBound) {
            unbindService(mServiceConnection);
        }
        if (isReceiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode ,resultCode ,intent);
        Uri uri;
        Intent intentCrop;
        Bitmap bitmap;
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // A cancel clears doUserOpenBt so onResume does not prompt again; any other result
                // marks Bluetooth as on.
                if (resultCode == RESULT_CANCELED) {
                    doUserOpenBt = false;
                } else {
                    mBluetoothState = BLUETOOTH_ON;
                    updateUI();
                }
                break;
            // picture picked, crop it
            case UserInfoPopWindow.REQUEST_CODE_PICK_IMAGE:
                if (intent == null) {
                    Toast.makeText(getApplicationContext(), R.string.not_choose_picture,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // Requests a square crop of the picked image at 150 by 150 pixels, returned as a
                // bitmap in the "data" extra of the next result.
                uri = intent.getData();
                intentCrop = new Intent();
                intentCrop.setAction("com.android.camera.action.CROP");
                intentCrop.setDataAndType(uri, "image/*");
                intentCrop.putExtra("crop", "true");
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("outputX", 150);
                intentCrop.putExtra("outputY", 150);
                intentCrop.putExtra("return-data", true);
                startActivityForResult(intentCrop, UserInfoPopWindow.REQUEST_CODE_CHANGE_IMAGE);
                break;
            // cropped picture returned
            case UserInfoPopWindow.REQUEST_CODE_CHANGE_IMAGE:
                if (intent == null) {
                    Toast.makeText(getApplicationContext(), R.string.not_choose_picture,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The cropped bitmap goes to the pop window, which was created before the image
                // pick was started.
                bitmap = intent.getParcelableExtra("data");
                mUserInfoPopWindow.setPhoto(bitmap);
                break;
        }
    }

    public void startAlertActivity(View view) {
        this.startActivity(AlertActivity.class);
    }

    /**
     * Returns true if a service with the given class name is among the first 10 running services
     * the system reports.
     */
    private boolean isWorked(String className) {
        ActivityManager myManager = (ActivityManager) this.getApplicationContext().getSystemService
                (Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList) myManager
                .getRunningServices(10);
        boolean workingFlag = false;
        for (int i = 0; i < runningService.size(); ++i) {
            if(runningService.get(i).service.getClassName().equals(className)) {
                workingFlag = true;
                break;
            }
        }
        return workingFlag;
    }

    public void startSettingActivity(View view) {
        this.startActivity(SettingActivity.class);
    }

    /**
     * Refreshes the profile views from the singleton after an edit. A non-null bitmap is shown and
     * written to the photo file, so loadUserInfo finds it on the next launch.
     */
    public void updateUserInfo(Bitmap bitmap) {
        headBitmap = bitmap;
        if (headBitmap != null) {
            userPhoto.setImageBitmap(headBitmap);
            titlePhoto.setImageBitmap(headBitmap);
            File file = new File(this.getFilesDir() + PHOTO_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The bitmap is encoded to Base64 and then decoded straight into the photo file, the
            // same path saveUserInfo uses for downloaded photos.
            Base64Util.base64Decode(Base64Util.base64Encode(headBitmap),
                    getFilesDir() + PHOTO_PATH + PHOTO_NAME);
        }
        userName.setText(UserInfo.getInstance().getNickName());
        String[] birth = UserInfo.getInstance().getBirth().split("\\.");
        if (birth.length == 3) {
            int age = 0;
            Calendar calendar = Calendar.getInstance();
            age = calendar.get(Calendar.YEAR) - Integer.parseInt(birth[0]);
            // Calendar.MONTH is zero-based, the stored month is one-based
            if (calendar.get(Calendar.MONTH) + 1 - Integer.parseInt(birth[1]) < 0) {
                --age;
                if (age < 0) {
                    age = 0;
                }
            }
            userAge.setText(String.valueOf(age) + getResources().getString(R.string.years_old));
        }
        periodLength.setText(String.valueOf(UserInfo.getInstance().getPeriodLength()) + getResources().getString(R.string.day_period));

        if (mTurnTable != null) {
            // The wheel is reset so it picks up a changed cycle.
            mTurnTable.resetPeriod();
        }
    }

    /**
     * Reference View Adapter
     * */
    class GraphViewAdapter extends PagerAdapter {
        /**
         * Pages are built in advance and kept in this list; the pager only attaches and detaches
         * them.
         */
        private List<GraphView> mList;

        public GraphViewAdapter(List<GraphView> list) {
            mList = list;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself is returned as the key, which is what isViewFromObject compares
            // by identity.
            container.addView(mList.get(position));
            return mList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mList.get(position));

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Lists every broadcast mGattUpdateReceiver handles: the service's GATT, temperature, battery
     * and history actions, plus the system's adapter state changes.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_TEMPERATURE_NOTIFY);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_BATTERY_LEVEL);
        intentFilter.addAction(BluetoothLeService.ACTION_TEMPERATURE_HISTORY);
        return intentFilter;
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
    //                        or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each branch sets mBluetoothState before calling updateUI, because updateUI renders
            // only that field.
            if (action.equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                mBluetoothState = BLUETOOTH_CONNECTED;
                updateUI();
            } else if(action.equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)){
                mBluetoothState = BLUETOOTH_DISCONNECTED;
                updateUI();

                // After a disconnect the service is unbound and a new scan starts, so the next
                // match binds it again.
                unbindService(mServiceConnection);
                isServiceBound = false;
                scanBleDevice(true);
            } else if (action.equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                mBluetoothState = BLUETOOTH_CONNECTED;
                updateUI();
            } else if (action.equals(BluetoothLeService.ACTION_DATA_AVAILABLE)) {
                // nothing to do
            } else if (action.equals(BluetoothLeService.ACTION_TEMPERATURE_NOTIFY)) {
                // A reading also proves the link is up, so a missed connected broadcast is made up
                // for here.
                if (mBluetoothState != BLUETOOTH_CONNECTED) {
                    mBluetoothState = BLUETOOTH_CONNECTED;
                    updateUI();
                }
                float temperature = intent.getFloatExtra(BluetoothLeService.EXTRA_TEMPERATURE, 0.0f);
                // Shown with two decimals, for example 36.5 becomes "36.50".
                mTurnTable.setCurrentTemperature(String.format("%.2f", temperature));
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                BluetoothManager bluetoothManager =
                        (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // The adapter is fetched again on every state change, because the STATE_OFF branch
                // sets the field to null.
                mBluetoothAdapter = bluetoothManager.getAdapter();
                if (mBluetoothAdapter != null) {
                    int state = mBluetoothAdapter.getState();
                    if (state == BluetoothAdapter.STATE_ON) {
                        mBluetoothState = BLUETOOTH_ON;
                        doUserOpenBt = true;
                        updateUI();

                        if (mBluetoothState != BLUETOOTH_SCANNING) {
                            scanBleDevice(true);
                        }
                    } else if (state == BluetoothAdapter.STATE_OFF) {
                        mBluetoothState = BLUETOOTH_OFF;
                        updateUI();
                        if (mBluetoothLeService != null) {
                            mBluetoothLeService.disconnect();
                        }
                        // Asks the user to switch Bluetooth back on unless they declined before;
                        // the adapter field is then cleared, so onResume skips Bluetooth until
                        // STATE_ON fetches it again.
                        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && doUserOpenBt) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        }
                        mBluetoothAdapter = null;
                    }
                }
            } else if (action.equals(BluetoothLeService.ACTION_BATTERY_LEVEL)) {
                int batteryLevel = intent.getIntExtra(BluetoothLeService.BATTERY_LEVEL, 0);
                // Integer division maps the level to a step: 0-19 gives 0, 20-39 gives 1, 40-59
                // gives 2, 60-79 gives 3, 80-99 gives 4, and 100 or more falls to the default.
                // Steps 2 and 3 use the same icon; for example 65 gives 3 and battery_2.
                int level = batteryLevel / 20;
                if (batteryIcon != null) {
                    switch (level) {
                        case 0:
                            batteryIcon.setImageResource(R.mipmap.battery_0);
                            break;
                        case 1:
                            batteryIcon.setImageResource(R.mipmap.battery_1);
                            break;
                        case 2:
                            batteryIcon.setImageResource(R.mipmap.battery_2);
                            break;
                        case 3:
                            batteryIcon.setImageResource(R.mipmap.battery_2);
                            break;
                        case 4:
                            batteryIcon.setImageResource(R.mipmap.battery_3);
                            break;
                        default:
                            batteryIcon.setImageResource(R.mipmap.battery_4);
                            break;
                    }
                }
            } else if (action.equals(BluetoothLeService.ACTION_TEMPERATURE_HISTORY)) {
                // A history broadcast only redraws the status for the current state.
                updateUI();
            }
        }
    };

    /**
     * The flag guard stops a second start while the panel is already shown, which keeps
     * isUserInfoShow in step with the animation that ran last.
     */
    private void showUserInfo() {
        if (!isUserInfoShow) {
            showUserAnim.start();
            isUserInfoShow = true;
        }
    }

    private void hideUserInfo() {
        if (isUserInfoShow) {
            hideUserAnim.start();
            isUserInfoShow = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the panel is open and no animation runs, every touch on the main layout is
        // consumed, so its own widgets get no events. A release hides the panel, so any tap closes
        // it.
        if (!hideUserAnim.isRunning() && !showUserAnim.isRunning() && isUserInfoShow && CommonUtil.isEventOnView(mainLinearLayout, ev)) {
            // consume touches on the main layout: a tap or a left swipe hides the user information
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = (int) ev.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    hideUserInfo();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move more than 50 pixels to the left of the down point hides the panel;
                    // later events pass through because the hide animation is then running.
                    if (ev.getX() - downX < -50) {
                        hideUserInfo();
                    }
                    break;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Every state except CONNECTED resets the wheel to its default temperature, so a reading only
     * stays on screen while connected.
     */
    private void updateUI() {
        switch (mBluetoothState) {
            case BLUETOOTH_OFF:
                bluetoothStateText.setText(R.string.bluetooth_off);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
            case BLUETOOTH_ON:
                bluetoothStateText.setText(R.string.bluetooth_on);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
            case BLUETOOTH_SCANNING:
                bluetoothStateText.setText(R.string.bluetooth_scanning);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
            case BLUETOOTH_CONNECTING:
                bluetoothStateText.setText(R.string.bluetooth_connecting);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
            case BLUETOOTH_CONNECTED:
                bluetoothStateText.setText(R.string.bluetooth_connected);
                break;
            case BLUETOOTH_DISCONNECTED:
                bluetoothStateText.setText(R.string.bluetooth_disconnected);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
            default:
                bluetoothStateText.setText(R.string.bluetooth_disconnected);
                mTurnTable.setCurrentTemperature(TurntableView.DEFAULT_TEMPERATURE);
                break;
        }
    }

    /**
     * Handler to deal with messages
     * */
    static class MyHandler extends Handler {
        // Using WeakReference to prevent object referenced which can cause
        // memory leak
        WeakReference<MainActivity> weakReference;

        /**
         * The weak reference lets the activity be garbage collected even while messages for it are
         * still queued.
         */
        public MyHandler(MainActivity activity) {
            weakReference = new WeakReference<MainActivity>(activity) ;
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be gone when a late download result arrives; the message is
            // then dropped.
            MainActivity theActivity = weakReference.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                // 用户信息获取成功
                case DOWNLOAD_USER_INFO_SUCCESS:
                    // Only a foreground call showed the dialog, so it is checked before it is
                    // dismissed.
                    if (theActivity.mProgressDialog.isShowing()) {
                        theActivity.mProgressDialog.dismiss();
                    }

                    // 如果表示用户是否设置信息昵称和生日都是空的，那么肯定是
                    // 第一次或者修改信息失败，此时弹出用户信息编辑对话框
                    if (UserInfo.getInstance().getNickName().equals(UserInfo.DEFAULT_NAME) &&
                            UserInfo.
                                    getInstance().getBirth().equals(UserInfo.DEFAULT_BIRTH)) {
                        // Default name and birth mean either a first use or a download with
                        // missing fields, so the editor opens; a new window replaces any one
                        // created earlier.
                        theActivity.mUserInfoPopWindow = new UserInfoPopWindow
                                (theActivity);
                        theActivity.mUserInfoPopWindow.show();
                    } else {
                        // headBitmap stays null when no photo has been saved or downloaded yet;
                        // the default images stay then.
                        if (theActivity.headBitmap != null) {
                            theActivity.titlePhoto.setImageBitmap(theActivity.headBitmap);
                            theActivity.userPhoto.setImageBitmap(theActivity.headBitmap);
                        }
                        theActivity.userName.setText(UserInfo.getInstance().getNickName());
                        String[] birth = UserInfo.getInstance().getBirth().split("\\.");
                        if (birth.length == 3) {
                            int age = 0;
                            Calendar calendar = Calendar.getInstance();
                            age = calendar.get(Calendar.YEAR) - Integer.parseInt(birth[0]);
                            // Calendar.MONTH is zero-based, the stored month is one-based
                            if (calendar.get(Calendar.MONTH) + 1 - Integer.parseInt(birth[1]) < 0) {
                                --age;
                                if (age < 0) {
                                    age = 0;
                                }
                            }
                            // Uses the same year and month rule as loadUserInfo, but with
                            // hard-coded suffix text.
                            theActivity.userAge.setText(String.valueOf(age) + "岁");
                        }
                        theActivity.periodLength.setText(String.valueOf(UserInfo.
                                getInstance().getPeriodLength()) +
                                "天周期");

                        // The wheel is reset so it reflects the downloaded cycle values.
                        theActivity.mTurnTable.resetPeriod();
                    }
                    break;

                // 用户信息获取失败
                case DOWNLOAD_USER_INFO_FAIL:
                    // Failure only closes the dialog; the cached values on screen stay.
                    if (theActivity.mProgressDialog.isShowing()) {
                        theActivity.mProgressDialog.dismiss();
                    }
                    break;
            }
        }
    }
}
