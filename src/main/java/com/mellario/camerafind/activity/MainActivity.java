/*
 * Drives a screen with two panels: a Wi-Fi probe that lists devices on the local network, and a
 * metal meter that turns magnetic-field readings into a percentage ring over a live camera
 * preview. A probe runs from the start button through initScan and startScan, which repeat the
 * network scan until the device count stops growing. getMobileName then looks up each hardware
 * address one request at a time, and the shared finish runnable shows the outcome. The isScan
 * flag, the macList/ipList pair and resultList are shared by the timer thread, network callbacks
 * and UI thread. The Wi-Fi receiver lives from onResume to onPause, while the sensor listener
 * follows the camera panel's visibility and onStart/onStop.
 */
package com.mellario.camerafind.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ring.CircleProgress;
import com.google.gson.Gson;
import com.lafonapps.common.interfaces.PermissonCheckResultListener;
import com.lafonapps.common.util.PermissionUtil;
import com.mellario.camerafind.R;
import com.mellario.camerafind.adapter.ResultAdapter;
import com.mellario.camerafind.bean.Result;
import com.mellario.camerafind.bean.ResultBean;
import com.mellario.camerafind.dialog.ResultDialog;
import com.mellario.camerafind.manager.WifiProbeManager;
import com.mellario.camerafind.util.Common;
import com.mellario.camerafind.util.NetworkUtil;
import com.mellario.camerafind.util.TDEvent;
import com.mellario.camerafind.util.ToolbarUtils;
import com.mellario.camerafind.view.CameraPreview;
import com.mellario.camerafind.view.MaxHeightRecyclerView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity itself is the magnetic-field listener, so it is the object registered with and
 * unregistered from the sensor manager.
 */
public class MainActivity extends AppCompatActivity implements SensorEventListener {
    private TextView sensorText, XText, YText, ZText, explanSensorText, totalText;
    private FrameLayout cameraLayout;
    private CircleProgress circleProgress;
    private WifiManager wifiManager;
    private WifiProbeManager mProbe;
    /**
     * macList and ipList are filled from the same scan callback and read by the same index, so
     * entry i of each describes one device; both are always replaced together.
     */
    private List<String> macList = new ArrayList<>();
    private List<String> ipList = new ArrayList<>();
    /**
     * The same list object is passed to the adapter in initView, so adding here and then calling
     * notifyDataSetChanged is how rows appear; it is cleared at each probe start.
     */
    private List<Result> resultList = new ArrayList<>();
    private TextView explanText;
    private Timer mTimer;
    private ProgressBar progressBar;
    private TextView openWifiText, startProbeText;
    private ImageView rotateImage, spotImage, startProbeImage;
    private Animation rotateAnim;
    private AnimationSet scaleAnim;
    private RelativeLayout nomerLayout, haveResultLayout, noResultLayout;
    private LinearLayout wifiInfoLayout, haveResultScaleLayout, noResultScaleLayout, haveResultAlpheLayout, noResultAlpheLayout;
    private AnimatorSet alpheAnim, transationAnim, transationAnim_no;
    /**
     * Created on the main thread, so posting the finish runnable from the timer or network threads
     * runs it on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Ends a probe by stopping the spinner and pulse, then showing the results panel with the
     * device count or the empty panel. Both fade layouts are set back to alpha 0 so the fade
     * started after scaleAnim ends begins from invisible every time.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            //探测完成
            rotateImage.clearAnimation();
            alpheAnim.cancel();
            rotateImage.setVisibility(View.GONE);
            spotImage.setVisibility(View.GONE);
            startProbeText.setText("开始探测");
            noResultAlpheLayout.setAlpha(0f);
            haveResultAlpheLayout.setAlpha(0f);
            if (resultList.size() > 0) {
                explanText.setText("当前网络中探测出 " + resultList.size() + " 个可疑设备");
                resultAdapter.notifyDataSetChanged();
                nomerLayout.setVisibility(View.GONE);
                haveResultLayout.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
                haveResultScaleLayout.startAnimation(scaleAnim);
            } else {
                nomerLayout.setVisibility(View.GONE);
                haveResultLayout.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
                noResultScaleLayout.startAnimation(scaleAnim);
            }
        }
    };
    /**
     * Set once the rounded field reaches 300 so the delayed sensorRunnable is posted only once per
     * strong reading; cleared when the field drops below 100 or is not a number.
     */
    private boolean isSensor = false;
    private SensorManager sensorManager;
    private Handler sensorHandler = new Handler();
    /**
     * Posted 5 seconds after a strong reading and removed again when the field falls; its body
     * does nothing.
     */
    private Runnable sensorRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    private ResultDialog resultDialog;
    private RelativeLayout wifiFindLayout, cameraFindLayout;
    private TextView showWifiText, showCameraText, wifiName;
    private CameraPreview mPreview;
    private MaxHeightRecyclerView recyclerView;
    private ResultAdapter resultAdapter;
    /**
     * True from the start click until the lookups end or Wi-Fi drops; it blocks a second probe and
     * the settings screen, and lets onFailure ignore a call cancelled after the scan was stopped.
     */
    private boolean isScan = false;
    /**
     * Set in onDestroy so a failure callback arriving afterwards does not chain another request.
     */
    private boolean exit = false;
    /**
     * Only the latest lookup request is kept, which is enough because requests run one after
     * another; onDestroy and the disconnect branch cancel it.
     */
    private Call call = null;
    private WifiInfo wifiInfo;
    private IntentFilter filter;
    private WifiReceiver wifiReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        /**
         * WIFI相关类
         */
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // Read once here; onCreate uses it only for the SSID shown when the activity opens on
        // Wi-Fi.
        wifiInfo = wifiManager.getConnectionInfo();
        mProbe = new WifiProbeManager();
        exit = false;
        initView();
        initClick();
        //加载动画
        rotateAnim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.home_rotate_image);
        rotateAnim.setDuration(2000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(spotImage, "alpha", 1f, 0.1f);
        alphaAnima.setDuration(1000);
        ObjectAnimator alphaAnima1 = ObjectAnimator.ofFloat(spotImage, "alpha", 0.1f, 1f);
        alphaAnima1.setDuration(1000);
        alpheAnim = new AnimatorSet();
        alpheAnim.playSequentially(alphaAnima, alphaAnima1);
        // Restarting from onAnimationEnd turns the two one-second steps (alpha 1 to 0.1, then back
        // to 1) into a repeating pulse on spotImage.
        alpheAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                alpheAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Both scale steps pivot on the view's centre (0.5 of its own width and height); the set's
        // end listener hands off to the fade-in of whichever result panel is showing.
        Animation scaleAnim1 = new ScaleAnimation(0.6f, 1.1f, 0.6f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim1.setDuration(400);
        Animation scaleAnim2 = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim2.setDuration(200);
        scaleAnim = new AnimationSet(true);
        scaleAnim.setFillEnabled(true);
        scaleAnim.addAnimation(scaleAnim1);
        scaleAnim.addAnimation(scaleAnim2);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility of the empty panel picks its fade set; otherwise the results panel is
                // assumed, matching the two branches of the finish runnable.
                if (noResultLayout.getVisibility() == View.VISIBLE) {
                    transationAnim_no.start();
                } else {
                    transationAnim.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Alpha starts at 0 so the layout stays hidden until transationAnim fades it in while
        // sliding it 10 pixels down over 400 ms.
        haveResultAlpheLayout.setAlpha(0f);
        ObjectAnimator haveResultAlphaAnim = ObjectAnimator.ofFloat(haveResultAlpheLayout, "alpha", 0f, 1f);
        haveResultAlphaAnim.setDuration(400);
        ObjectAnimator haveResultTransAnim = ObjectAnimator.ofFloat(haveResultAlpheLayout, "translationY", 0, 10f);
        haveResultTransAnim.setDuration(400);
        transationAnim = new AnimatorSet();
        transationAnim.playTogether(haveResultAlphaAnim, haveResultTransAnim);

        noResultAlpheLayout.setAlpha(0f);
        ObjectAnimator noResultAlphaAnim = ObjectAnimator.ofFloat(noResultAlpheLayout, "alpha", 0f, 1f);
        noResultAlphaAnim.setDuration(400);
        ObjectAnimator noResultTransAnim = ObjectAnimator.ofFloat(noResultAlpheLayout, "translationY", 0, 10f);
        noResultTransAnim.setDuration(400);
        transationAnim_no = new AnimatorSet();
        transationAnim_no.playTogether(noResultAlphaAnim, noResultTransAnim);

        // Probing is enabled only on a Wi-Fi connection; otherwise the start image is disabled and
        // tinted half-transparent black, which WifiReceiver reverses on connect.
        if (NetworkUtil.getAPNType(this) == NetworkUtil.NetType.WIFI) {
            wifiInfoLayout.setVisibility(View.VISIBLE);
            openWifiText.setVisibility(View.GONE);
            // getSSID wraps the name in double quotes, so a network called Home arrives as "Home"
            // and is shown as Home.
            String name = wifiInfo.getSSID().replace("\"","");
            wifiName.setText(name);
        } else {
            wifiInfoLayout.setVisibility(View.GONE);
            openWifiText.setVisibility(View.VISIBLE);
            startProbeImage.setEnabled(false);
            startProbeImage.getDrawable().setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);
        }

    }


    /**
     * 开始扫描局域网详情
     */
    private void initScan() {
        // A new Timer is made for each scan pass and its task fires after 1 ms, so startScan runs
        // off the UI thread; mTimer keeps only the latest one for cancelling.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startScan();
            }
        }, 1);
    }

    private void startScan() {
        // Each pass is compared with the stored one, and lookups start only when a pass finds no
        // more devices than the last. Example: after a start click, passes finding 3, 5, then 5
        // devices rescan twice and look up the 5 from the final pass.
        mProbe.startScan(new WifiProbeManager.MacListListener() {
            @Override
            public void macList(final List<String> macs, final List<String> ips) {
                // With no IP addresses there is nothing to look up, so the probe ends at once and
                // the empty panel is shown.
                if (ips.size() == 0) {
                    //局域网中无设备
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    isScan = false;
                    handler.post(runnable);
                    return;
                }
                // First pass after a start click (macList was cleared there): store it and scan
                // again to have something to compare with.
                if (MainActivity.this.macList.size() == 0) {
                    ipList.addAll(ips);
                    MainActivity.this.macList.addAll(macs);
                    initScan();
                    return;
                }

                // The count grew, so devices may still be appearing; keep the larger set and scan
                // again.
                if (MainActivity.this.macList.size() < macs.size()) {
                    ipList.clear();
                    MainActivity.this.macList.clear();
                    ipList.addAll(ips);
                    MainActivity.this.macList.addAll(macs);
                    initScan();
                    return;
                }
                // No growth: the latest pass replaces the stored one even when it found fewer
                // devices.
                ipList.clear();
                MainActivity.this.macList.clear();
                ipList.addAll(ips);
                MainActivity.this.macList.addAll(macs);

                for (String mac : macs) {
                    Log.v("====mac===", mac);
                }
                for (String ip : ips) {
                    Log.v("====ip===", ip);
                }

                // The bar runs from 0 to the device count and advances one step per finished
                // lookup.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setMax(macList.size());
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                // Lookups begin at index 0 with the first service; getMobileName walks the rest of
                // the list itself.
                if (MainActivity.this.macList.size() > 0) {
                    getMobileName(0, MainActivity.this.macList.get(0), false);
                } else {
                    //局域网中无设备
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    isScan = false;
                    handler.post(runnable);
                }
            }
        });
    }

    /**
     * Pushes the toolbar down by the status bar height so it sits below a status bar drawn over
     * the layout, then colours that bar.
     */
    private void initView() {
        /*状态栏位置和背景的设置*/
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.toolbarLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        int statusBarHeight = ToolbarUtils.getStatusBarHeight(this);
        layoutParams.setMargins(0, statusBarHeight, 0, 0);
        layout.setLayoutParams(layoutParams);
        ToolbarUtils.setStatusBar(this, Color.parseColor("#131A33"));

        cameraLayout = (FrameLayout) findViewById(R.id.camera_preview);
        sensorText = (TextView) findViewById(R.id.sensorText);
        totalText = (TextView) findViewById(R.id.totalText);
        XText = (TextView) findViewById(R.id.XText);
        YText = (TextView) findViewById(R.id.YText);
        ZText = (TextView) findViewById(R.id.ZText);
        explanSensorText = (TextView) findViewById(R.id.explanSensorText);
        circleProgress = (CircleProgress) findViewById(R.id.circleProgress);
        wifiInfoLayout = (LinearLayout) findViewById(R.id.wifiInfoLayout);
        wifiName = (TextView) findViewById(R.id.wifiName);
        explanText = (TextView) findViewById(R.id.explanText);
        openWifiText = (TextView) findViewById(R.id.openWifiText);
        startProbeText = (TextView) findViewById(R.id.startProbeText);
        startProbeImage = (ImageView) findViewById(R.id.startProbeImage);
        rotateImage = (ImageView) findViewById(R.id.rotateImage);
        spotImage = (ImageView) findViewById(R.id.spotImage);
        haveResultScaleLayout = (LinearLayout) findViewById(R.id.haveResultScaleLayout);
        haveResultAlpheLayout = (LinearLayout) findViewById(R.id.haveResultAlpheLayout);
        wifiFindLayout = (RelativeLayout) findViewById(R.id.wifiFindLayout);
        cameraFindLayout = (RelativeLayout) findViewById(R.id.cameraFindLayout);
        showWifiText = (TextView) findViewById(R.id.showWifiText);
        showCameraText = (TextView) findViewById(R.id.showCameraText);
        recyclerView = (MaxHeightRecyclerView) findViewById(R.id.recyclerView);
        resultDialog = new ResultDialog(this, R.style.dialog);
        // A row click reads resultList by position and shows that device's name, IP and MAC in the
        // shared dialog.
        resultAdapter = new ResultAdapter(this, resultList, new ResultAdapter.ResultAdapterListener() {
            @Override
            public void itemClick(int position) {
                Result result = resultList.get(position);
                resultDialog.setData(result.getName(),result.getIP(),result.getMac());
                resultDialog.show();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(resultAdapter);
        nomerLayout = (RelativeLayout) findViewById(R.id.normalLayout);
        haveResultLayout = (RelativeLayout) findViewById(R.id.haveResultLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noResultLayout = (RelativeLayout) findViewById(R.id.noResultLayout);
        noResultScaleLayout = (LinearLayout) findViewById(R.id.noResultScaleLayout);
        noResultAlpheLayout = (LinearLayout) findViewById(R.id.noResultAlpheLayout);
    }

    /**
     * Reports only whether a default magnetic-field sensor exists; no listener is registered here.
     */
    private boolean isSupportMagneticSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(SENSOR_SERVICE);
        // 检测是否有磁场传感器
        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticSensor != null) {
            return true;
        }
        return false;
    }

    private void initClick() {
        // Clearing macList here is what sends the first scan callback into the store-and-rescan
        // branch of startScan.
        startProbeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isScan) {
                    Toast.makeText(MainActivity.this, "当前正在探测", Toast.LENGTH_LONG).show();
                    return;
                }
                rotateImage.setVisibility(View.VISIBLE);
                spotImage.setVisibility(View.VISIBLE);
                startProbeText.setText("探测中···");
                rotateImage.startAnimation(rotateAnim);
                alpheAnim.start();
                macList.clear();
                ipList.clear();
                resultList.clear();
                isScan = true;
                initScan();
            }
        });
        // The settings screen cannot be opened while a probe is running.
        findViewById(R.id.settingLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isScan) {
                    Toast.makeText(MainActivity.this, "当前正在探测", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        // Both done buttons return to the start layout, hiding whichever result panel was shown.
        findViewById(R.id.completeText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nomerLayout.setVisibility(View.VISIBLE);
                haveResultLayout.setVisibility(View.INVISIBLE);
                noResultLayout.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.completeText_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nomerLayout.setVisibility(View.VISIBLE);
                haveResultLayout.setVisibility(View.INVISIBLE);
                noResultLayout.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.lookWayText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MoreMethodActivity.class));
            }
        });
        findViewById(R.id.lookWayText_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, MoreMethodActivity.class));
            }
        });
        // Tries to switch Wi-Fi on, then opens the system Wi-Fi settings so a network can be
        // chosen.
        openWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWifi();
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
        // Switching back to the Wi-Fi tab unregisters the listener and nulls sensorManager, which
        // the camera tab and onStop treat as the not-registered marker.
        showWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraLayout.getVisibility() == View.VISIBLE) {
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(MainActivity.this);
                        sensorManager = null;
                    }
                    ToolbarUtils.setStatusBar(MainActivity.this, Color.parseColor("#131A33"));
                    showWifiText.setBackgroundResource(R.drawable.tab_left_background);
                    showCameraText.setBackgroundColor(Color.TRANSPARENT);
                    showCameraText.setTextColor(Color.parseColor("#ffffff"));
                    wifiFindLayout.setVisibility(View.VISIBLE);
                    cameraFindLayout.setVisibility(View.INVISIBLE);
                    cameraLayout.setVisibility(View.GONE);
                }
            }
        });
        // Acts only when the camera panel is hidden, so repeated taps do nothing; the
        // missing-sensor toast does not stop the rest of the switch.
        showCameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraLayout.getVisibility() == View.GONE) {
                    ToolbarUtils.setStatusBar(MainActivity.this, Color.TRANSPARENT);
                    if (!isSupportMagneticSensor(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "设备不支持传感器", Toast.LENGTH_LONG).show();
                    }
                    // Registering only when sensorManager is null keeps one listener at a time.
                    if (sensorManager == null) {
                        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                        sensorManager.registerListener(MainActivity.this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                                SensorManager.SENSOR_DELAY_NORMAL);
                    }

                    // The preview is built only once the CAMERA permission is granted for request
                    // code 1001, and only if no preview exists yet.
                    PermissionUtil.checkAndRequestPermissions(MainActivity.this, Manifest.permission.CAMERA, 1001, new PermissonCheckResultListener() {
                        @Override
                        public void checkResult(boolean ispermission, int requestCode) {
                            if (ispermission && requestCode == 1001) {
                                if (mPreview == null) {
                                    initCamera();
                                }
                            }
                        }
                    }, false);


                    showWifiText.setBackgroundColor(Color.TRANSPARENT);
                    showWifiText.setTextColor(Color.parseColor("#ffffff"));
                    showCameraText.setBackgroundResource(R.drawable.tab_right_background);
                    wifiFindLayout.setVisibility(View.INVISIBLE);
                    cameraFindLayout.setVisibility(View.VISIBLE);
                    cameraLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Switching Wi-Fi on here only starts it; the receiver updates the screen when the connection
     * actually changes.
     */
    private void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            wifiName.setText("连接Wi-Fi");
        } else {
            wifiManager.getWifiState();
        }
    }

    /**
     * Looks up the vendor of the device at index, then calls itself for index + 1 from inside the
     * callback, so requests run strictly one at a time and the chain ends by posting the finish
     * runnable after the last index. isRetry false uses the first lookup service and a regex;
     * isRetry true uses the registry query parsed as JSON into ResultBean.
     */
    private void getMobileName(final int index, final String mac, final boolean isRetry) {
        String url = "https://www.atoolbox.net/api/GetMacManufacturer.php?mac=" + mac;
        if (isRetry) {
            url = "https://services13.ieee.org/RST/standards-ra-web/rest/assignments/?registry=MA-L&text=" + mac;
        }
        // A new client is built for every request in the chain.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.v("=====结果===", "Failure");
                // A cancelled call also arrives here as a failure; returning when isScan is false
                // or the activity is exiting stops the chain after a disconnect or onDestroy.
                if (!isScan) {
                    return;
                }
                if (exit) {
                    return;
                }
                // A failure is retried once with the registry query; a second failure logs
                // "获取失败" for that device and moves on.
                if (!isRetry || index < macList.size() - 1) {
                    // Reached on a retry failure before the last index: the device counts as done,
                    // so progress advances past it before moving on.
                    if (isRetry) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    progressBar.setProgress(index + 1, true);
                                } else {
                                    progressBar.setProgress(index + 1);
                                }
                            }
                        });

                        TDEvent.deiveInfo(MainActivity.this, "获取失败", ipList.get(index), macList.get(index));
                        getMobileName(index + 1, macList.get(index + 1), false);
                    } else {
                        // First failure for this index: the same address is tried again with the
                        // registry query.
                        getMobileName(index, macList.get(index), true);
                    }
                } else {
                    // A second failure on the last index ends the scan.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    isScan = false;
                    handler.post(runnable);
                }

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as text once and used both for the word checks and for
                // parsing.
                String str = response.body().string();
                Log.v("=====结果====", str);
                // Marks this device as done whatever the response says.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            progressBar.setProgress(index + 1, true);
                        } else {
                            progressBar.setProgress(index + 1);
                        }
                    }
                });
                // Retry responses come from the registry query, so they are parsed as JSON;
                // otherwise the quoted-string regex below is used.
                if (isRetry) {
                    ResultBean bean = new Gson().fromJson(str, ResultBean.class);
                    // A response naming any of a fixed set of phone makers is treated as an
                    // ordinary device and only logged through TDEvent, never added to resultList;
                    // the checks ignore case except the LG one, which is case-sensitive.
                    if (str.toLowerCase().contains("huawei") || str.toLowerCase().contains("vivo") || str.toLowerCase().contains("oppo") ||
                            str.toLowerCase().contains("xiaomi") || str.toLowerCase().contains("apple") || str.toLowerCase().contains("samsung")
                            || str.contains("LG")) {
                        // The first hit's organization name is used only when every level of the
                        // bean is non-null and the hit list is non-empty.
                        if (bean != null && bean.getData() != null && bean.getData().getHits() != null && bean.getData().getHits().size() > 0 && bean.getData().getHits().get(0) != null) {
                            TDEvent.deiveInfo(MainActivity.this, bean.getData().getHits().get(0).getOrganizationName(), ipList.get(index), macList.get(index));
                        } else if (macList.get(index).substring(0, 8).contains("08:10:79")) {
                            TDEvent.deiveInfo(MainActivity.this, "NETCORE NR256", ipList.get(index), macList.get(index));
                        } else {
                            TDEvent.deiveInfo(MainActivity.this, "无厂商信息", ipList.get(index), macList.get(index));
                        }

                    } else {
                        // A response containing antscam is listed as a camera regardless of
                        // anything else in it.
                        if (str.toLowerCase().contains("antscam")) {
                            Result result = new Result("摄像头", ipList.get(index), macList.get(index));
                            TDEvent.deiveInfo(MainActivity.this, "摄像头", ipList.get(index), macList.get(index));
                            resultList.add(result);
                        } else {
                            // Any other vendor name found is added to resultList as a suspicious
                            // device.
                            if (bean != null && bean.getData() != null && bean.getData().getHits() != null && bean.getData().getHits().size() > 0 && bean.getData().getHits().get(0) != null) {
                                TDEvent.deiveInfo(MainActivity.this, bean.getData().getHits().get(0).getOrganizationName(), ipList.get(index), macList.get(index));
                                Result result = new Result(bean.getData().getHits().get(0).getOrganizationName(), ipList.get(index), macList.get(index));
                                resultList.add(result);
                            } else {
                                // The one fixed prefix is logged under its fixed label but not
                                // listed; every other address without vendor data is listed as
                                // having no vendor information.
                                if (macList.get(index).substring(0, 8).contains("08:10:79")) {
                                    TDEvent.deiveInfo(MainActivity.this, "NETCORE NR256", ipList.get(index), macList.get(index));
                                } else {
                                    Result result = new Result("无厂商信息", ipList.get(index), macList.get(index));
                                    resultList.add(result);
                                    TDEvent.deiveInfo(MainActivity.this, "无厂商信息", ipList.get(index), macList.get(index));
                                }
                            }
                        }
                    }
                } else {
                    // Each double-quoted run becomes an entry with its quotes removed and a space
                    // appended; the non-greedy pattern pairs quotes in order, so {"a":"b","c":"d"}
                    // gives a, b, c, d.
                    List<String> list = new ArrayList<>();
                    Pattern p = Pattern.compile("\"(.*?)\"");
                    Matcher m = p.matcher(str);
                    while (m.find()) {
                        String temp = m.group().trim().replace("\"", "");
                        list.add(temp + " ");
                    }
                    if (str.toLowerCase().contains("huawei") || str.toLowerCase().contains("vivo") || str.toLowerCase().contains("oppo") ||
                            str.toLowerCase().contains("xiaomi") || str.toLowerCase().contains("apple") || str.toLowerCase().contains("samsung")
                            || str.contains("LG")) {
                        if (list.size() > 0) {
                            // With more than two quoted strings the third is taken as the vendor
                            // name, otherwise the first.
                            if (list.size() > 2) {
                                TDEvent.deiveInfo(MainActivity.this, list.get(2), ipList.get(index), macList.get(index));
                            } else {
                                TDEvent.deiveInfo(MainActivity.this, list.get(0), ipList.get(index), macList.get(index));
                            }
                        } else {
                            if (macList.get(index).substring(0, 8).contains("08:10:79")) {
                                TDEvent.deiveInfo(MainActivity.this, "NETCORE NR256", ipList.get(index), macList.get(index));
                            } else {
                                TDEvent.deiveInfo(MainActivity.this, "无厂商信息", ipList.get(index), macList.get(index));
                            }
                        }
                    } else {
                        if (str.toLowerCase().contains("antscam")) {
                            Result result = new Result("摄像头", ipList.get(index), macList.get(index));
                            TDEvent.deiveInfo(MainActivity.this, "摄像头", ipList.get(index), macList.get(index));
                            resultList.add(result);
                        } else {
                            if (list.size() > 0) {
                                if (list.size() > 2) {
                                    Result result = new Result(list.get(2), ipList.get(index), macList.get(index));
                                    TDEvent.deiveInfo(MainActivity.this, list.get(2), ipList.get(index), macList.get(index));
                                    resultList.add(result);
                                } else {
                                    Result result = new Result(list.get(0), ipList.get(index), macList.get(index));
                                    TDEvent.deiveInfo(MainActivity.this, list.get(0), ipList.get(index), macList.get(index));
                                    resultList.add(result);
                                }
                            } else {
                                if (macList.get(index).substring(0, 8).contains("08:10:79")) {
                                    TDEvent.deiveInfo(MainActivity.this, "NETCORE NR256", ipList.get(index), macList.get(index));
                                } else {
                                    TDEvent.deiveInfo(MainActivity.this, "无厂商信息", ipList.get(index), macList.get(index));
                                    Result result = new Result("无厂商信息", ipList.get(index), macList.get(index));
                                    resultList.add(result);
                                }
                            }
                        }
                    }

                }

                // Either continue with the next address using the first service, or after the last
                // one hide the bar, clear isScan and post the finish runnable.
                if (index < macList.size() - 1) {
                    getMobileName(index + 1, macList.get(index + 1), false);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    isScan = false;
                    handler.post(runnable);
                }
            }
        });
    }


    /**
     * exit and the removed callbacks keep a late finish or chained request from touching the
     * views; cancelling call makes OkHttp report a failure, which the exit check then drops.
     */
    @Override
    protected void onDestroy() {
        exit = true;
        isSensor = false;
        handler.removeCallbacks(runnable);
        sensorHandler.removeCallbacks(sensorRunnable);
        if (call != null) {
            call.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only magnetic-field events are handled, matching the only sensor this activity registers
        // for.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            //磁场感应器类型
            boolean isScreenOn = new Common().readSharedPreferencesByBool("keep_wake");
            if (isScreenOn) {
                //Keep the screen on
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // clear the flag
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // x,y,z分别存储坐标轴x,y,z上的磁场强度
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // 磁场总强度
            Double total = Math.sqrt(x * x + y * y + z * z);
            // new BigDecimal throws on NaN or infinity, so that case is handled first and shown as
            // the calm green state with a full ring.
            if (Double.isInfinite(total) || Double.isNaN(total)) {
                circleProgress.setProgress(100f);
                XText.setText(x + " μT");
                YText.setText(y + " μT");
                ZText.setText(z + " μT");
                totalText.setText("NaN μT");
                isSensor = false;
                sensorHandler.removeCallbacks(sensorRunnable);
                explanSensorText.setText("未探测到金属");
                explanSensorText.setTextColor(Color.parseColor("#00AF44"));
                sensorText.setTextColor(Color.parseColor("#00AF44"));
                circleProgress.setRingProgressColor(Color.parseColor("#00AF44"));
            } else {
                // The magnitude is rounded half-up to 2 decimals for display, then to a whole
                // number i. Example: 153.456 gives d 153.46 and i 153, shown as 76% (integer
                // halving) and in red because d is at least 100.
                BigDecimal bigDecimal = new BigDecimal(total);
                float d = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
                int i = Math.round(d);
                // Reaching 300 starts the 5-second delayed runnable once; isSensor stays set until
                // the field drops below 100.
                if (i >= 300 && !isSensor) {
                    isSensor = true;
                    sensorHandler.postDelayed(sensorRunnable, 5 * 1000);
                }

                // The percentage is half of i, and the text is capped at 100% from i 201 upward;
                // the ring itself receives i / 2 without a cap.
                if (i <= 200) {
                    sensorText.setText(i / 2 + "%");
                } else {
                    sensorText.setText("100%");
                }

                circleProgress.setProgress(i / 2);

                XText.setText(x + " μT");
                YText.setText(y + " μT");
                ZText.setText(z + " μT");
                totalText.setText(d + " μT");

                // Below 100 μT counts as no metal and also clears the strong-reading state; 100
                // and above turns the text and ring red.
                if (d < 100) {
                    isSensor = false;
                    sensorHandler.removeCallbacks(sensorRunnable);
                    explanSensorText.setText("未探测到金属");
                    explanSensorText.setTextColor(Color.parseColor("#00AF44"));
                    sensorText.setTextColor(Color.parseColor("#00AF44"));
                    circleProgress.setRingProgressColor(Color.parseColor("#00AF44"));
                } else {
                    explanSensorText.setText("探测到可疑金属!");
                    explanSensorText.setTextColor(Color.parseColor("#FF4949"));
                    sensorText.setTextColor(Color.parseColor("#FF4949"));
                    circleProgress.setRingProgressColor(Color.parseColor("#FF4949"));
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Adds a new CameraPreview to cameraLayout; without a camera a toast reports failure,
     * otherwise the current parameters are written back unchanged and the preview is started.
     */
    private void initCamera() {
        mPreview = new CameraPreview(this);
        cameraLayout.addView(mPreview);
        if (mPreview.getCameraInstance() == null) {
            Toast.makeText(this, "摄像头初始化失败", Toast.LENGTH_LONG).show();
        } else {
            Camera.Parameters parameters = mPreview.getCameraInstance().getParameters();

            mPreview.getCameraInstance().setParameters(parameters);
            mPreview.getCameraInstance().startPreview();
        }
    }

    /**
     * Dropping mPreview makes onResume build a new preview when the camera panel is visible; the
     * receiver registered in onResume is removed here so the two calls stay paired.
     */
    @Override
    public void onPause() {
        mPreview = null;
        unregisterReceiver(wifiReceiver);
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new filter and receiver are made on each resume to match the unregister in onPause.
        filter = new IntentFilter();//创建IntentFilter对象
        //注册Intent附加值(监听系统状态的Intent类型，fllter可以注册多个)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);//wifi连接上与断开连接
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//wifi开启与关闭
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态变化
        //注册BroadcastReceiver
        wifiReceiver = new WifiReceiver();
        registerReceiver(wifiReceiver, filter);
        if (mPreview == null && cameraLayout.getVisibility() == View.VISIBLE) {
            initCamera();
        }

    }

    /**
     * Unregistering here and nulling sensorManager lets onStart register again cleanly when the
     * activity returns.
     */
    @Override
    protected void onStop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        super.onStop();
    }

    /**
     * Registers again only when the camera panel is showing, restoring what onStop removed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (cameraLayout.getVisibility() == View.VISIBLE) {
            //传感器相关
            //1.获取传感器管理者（系统服务）
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            //2.通过管理者获取磁场传感器
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            //3.注册磁场的监听
            sensorManager.registerListener(MainActivity.this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Runs on the main thread and reacts to Wi-Fi connect/disconnect and on/off broadcasts by
     * enabling or disabling probing; CONNECTIVITY_ACTION is registered too but matches none of the
     * branches.
     */
    public class WifiReceiver extends BroadcastReceiver {
        private static final String TAG = "wifiReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // RSSI_CHANGED_ACTION is not among the actions added in onResume.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                Log.i(TAG, "wifi信号强度变化");
            }

            //这个监听wifi的连接状态即是否连上了一个有效无线路由
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // On disconnect mid-probe, isScan is cleared before cancelling so the cancelled
                // call's onFailure returns early, and the finish runnable is removed so no result
                // panel appears; the views go back to the idle state.
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    wifiInfoLayout.setVisibility(View.GONE);
                    openWifiText.setVisibility(View.VISIBLE);
                    openWifiText.setText("连接Wi-Fi");
                    startProbeImage.setEnabled(false);
                    startProbeImage.getDrawable().setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);
                    if (isScan) {
                        isScan = false;
                        handler.removeCallbacks(runnable);
                        progressBar.setVisibility(View.INVISIBLE);
                        if (call != null) {
                            call.cancel();
                        }
                        if (mTimer != null) {
                            mTimer.cancel();
                        }
                        rotateImage.clearAnimation();
                        alpheAnim.cancel();
                        rotateImage.setVisibility(View.GONE);
                        spotImage.setVisibility(View.GONE);
                        startProbeText.setText("开始探测");
                        noResultAlpheLayout.setAlpha(0f);
                        haveResultAlpheLayout.setAlpha(0f);
                    }
                    Log.i(TAG, "wifi断开");
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {

                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    wifiInfoLayout.setVisibility(View.VISIBLE);
                    openWifiText.setVisibility(View.GONE);
                    // Without fine-location permission the system may report the SSID as unknown,
                    // so the permission is requested with code 1000 and the name filled in once it
                    // is granted.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        String wifiSSID = NetworkUtil.getWIFISSID(MainActivity.this);
                        if (wifiSSID.contains("unknown")) {
                            PermissionUtil.checkAndRequestPermissions(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, 1000, new PermissonCheckResultListener() {
                                @Override
                                public void checkResult(boolean ispermission, int requestCode) {
                                    if (ispermission && requestCode == 1000) {
                                        wifiName.setText(NetworkUtil.getWIFISSID(MainActivity.this));
                                    }
                                }
                            }, false);
                        }else{
                            wifiName.setText(wifiSSID);
                        }

                    } else {
                        wifiName.setText(NetworkUtil.getWIFISSID(MainActivity.this));
                    }

                    startProbeImage.setEnabled(true);
                    startProbeImage.getDrawable().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
                    Log.i(TAG, "连接到网络 " + wifiInfo.getSSID());
                }

            }

            //这个监听wifi的打开与关闭，与wifi的连接无关
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // The extra defaults to disabled when missing; only the disabled state changes the
                // screen, and re-enabling is left to the connect branch above.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.i(TAG, "系统关闭wifi");
                        wifiInfoLayout.setVisibility(View.GONE);
                        openWifiText.setVisibility(View.VISIBLE);
                        openWifiText.setText("打开Wi-Fi");
                        startProbeImage.setEnabled(false);
                        startProbeImage.getDrawable().setColorFilter(Color.parseColor("#80000000"), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.i(TAG, "系统开启wifi");
                        break;
                }
            }
        }
    }

}
