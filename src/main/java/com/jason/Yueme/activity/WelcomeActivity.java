/*
 * Runs a splash screen that ends by opening SnoppaActivity with the array of permissions that
 * PermissionsManager reports as not yet granted. During startup two tasks run side by side. On the
 * first run a GLSurfaceView renderer reports a texture size, and from it a pixel format is saved
 * in preferences. At the same time a HEAD request asks the promo server whether its page should
 * show, and if so the page loads into a hidden WebView. The callbacks coordinate through the
 * shared flags initCamera, loadError, loadFinish and hasOpenExplorer, and through mHandler
 * messages that each end in startMain.
 */
package com.jason.Yueme.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jason.Yueme.R;
import com.jason.Yueme.utils.GLRenderer;
import com.jason.common.control.PermissionsManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeActivity extends Activity {
  private static final String TAG = "WelcomeActivitydebug";
  private static final int MSG_START_MAIN = 0X1;

  private GLSurfaceView glSurfaceView;
  private GLRenderer glRenderer;
  private int surfaceWidth = 0;
  private int surfaceHeight = 0;
  /**
   * Set once the page has opened an external URL through open(), so that onResume moves on when
   * the user comes back.
   */
  private boolean hasOpenExplorer;
  private String[] permissions;
  private WebView webview;
  /**
   * loadError is set when there is no network, the probe fails, the header says not to show, or
   * the WebView reports an error. loadFinish is set when there is no network or the page finishes;
   * open() needs loadFinish and no loadError.
   */
  private boolean loadError;
  private boolean loadFinish;
  /**
   * Becomes true once a pixel format is saved or was already stored; until then error paths do not
   * schedule MSG_START_MAIN.
   */
  private boolean initCamera ;
  private SharedPreferences sharedPreferences;

  /**
   * A system property can replace the base URL; the locale language is appended to it, e.g. "en"
   * gives "...language=en".
   */
  private String myurl = System.getProperty("welcome.promo_url", "https://service.vendor.example/app/static/promo.html?language=");
  private String language = "zh";
  private String dataString = "-1";
  /**
   * Tracks the last requested state so setWebViewVisible only animates on a real change.
   */
  private boolean webViewVisible = true;
  /**
   * Guards startMain so that only its first call launches the next screen.
   */
  private boolean isEnterDevice;
  private final int MSG_START_WEBVIEW_TIMEOUT = 0x2;
  /**
   * Built without a Looper, so it uses the thread that creates the activity. Each message cancels
   * the other before startMain runs.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Log.d(TAG, "handleMessagess: msg.what =" + msg.what);
      switch (msg.what) {
        case MSG_START_MAIN:
          mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
          startMain(permissions);
          break;
        case MSG_START_WEBVIEW_TIMEOUT:
          mHandler.removeMessages(MSG_START_MAIN);
          startMain(permissions);
          break;
      }

    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      closeAndroidPDialog();
    }

    initView();

    // Assigned after initView, which may already queue MSG_START_MAIN; that message is handled on
    // this thread only after onCreate returns, so startMain sees this array.
    permissions = PermissionsManager.haveNoPermissions(this);
    //隐藏虚拟按键
    autoHideVirtualButtons();
    Log.e(TAG, "onCreate: getAllPermission" );
  }

  /**
   * Hides the navigation bar once, then reapplies immersive sticky fullscreen flags whenever the
   * system bars reappear.
   */
  private void autoHideVirtualButtons() {
    View decorView = getWindow().getDecorView();
    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
    decorView.setSystemUiVisibility(uiOptions);

    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (glSurfaceView != null && glSurfaceView.getVisibility() == View.VISIBLE) {
      glSurfaceView.onResume();
    }

    // Coming back from the browser opened by open() moves straight on to the main screen.
    if (hasOpenExplorer) {
      mHandler.sendEmptyMessage(MSG_START_MAIN);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (glSurfaceView != null && glSurfaceView.getVisibility() == View.VISIBLE) {
      glSurfaceView.onPause();
    }
    Log.e(TAG, "onPause: adfadfad" );

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(glRenderer != null ){
      glRenderer.close();
    }
    if(webview != null){
      webview.clearHistory();
      webview.clearCache(true);
      ((ViewGroup) webview.getParent()).removeView(webview);
      webview.destroy();
      webview = null;
    }
    // Pending messages are dropped so startMain cannot run after the activity is gone.
    mHandler.removeMessages(MSG_START_MAIN);
    mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
  }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels any scheduled MSG_START_MAIN; the super call has already finished this activity.
        msgControl(false);
    }

    private void closeAndroidPDialog(){
    try {
      Class aClass = Class.forName("android.content.pm.PackageParser$Package");
      Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
      declaredConstructor.setAccessible(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Sets ActivityThread's mHiddenApiWarningShown flag by reflection so the platform treats its
      // hidden API warning as already shown. Any exception is swallowed, so startup goes on either
      // way.
      Class cls = Class.forName("android.app.ActivityThread");
      Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
      declaredMethod.setAccessible(true);
      Object activityThread = declaredMethod.invoke(null);
      Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
      mHiddenApiWarningShown.setAccessible(true);
      mHiddenApiWarningShown.setBoolean(activityThread, true);
    } catch (Exception e) {
    }
  }

  /**
   * 跳转到首页
   *
   * @param permissions 跨activitys 传递权限到首页.
   */
  private void startMain(String[] permissions) {
    // Both messages are cleared first because onResume, EnterDevice, msgControl and the 8 second
    // timeout can each lead here.
    mHandler.removeMessages(MSG_START_MAIN);
    mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);

    if (isEnterDevice) {
      return;
    }

    isEnterDevice = true;

    Intent intent = new Intent(this, SnoppaActivity.class);
    Bundle bundle = new Bundle();
    bundle.putStringArray("permissions", permissions);
    intent.putExtras(bundle);
    startActivity(intent);
    finish();
  }

  /**
   * 初始化当前ui.
   */
  private void initView() {

    glSurfaceView = findViewById(R.id.surface_view);
    webview = findViewById(R.id.webview);
    Log.d(TAG, "localeLanguage==" + Locale.getDefault().getLanguage());
    initCamera = false;
    // With no connection both flags start true, so open() is refused and later paths treat the
    // promo as failed.
    if(isNetworkConnected(this)){
      loadError = false;
      loadFinish = false;
    }else{
      loadError = true;
      loadFinish = true;
    }
    WebSettings webSettings = webview.getSettings();
    //支持javascript
    webSettings.setJavaScriptEnabled(true);
    // 设置可以访问文件
    webSettings.setAllowContentAccess(true);
    webSettings.setAllowFileAccess(true);
    // 自动加载图片
    webSettings.setLoadsImagesAutomatically(true);

    //允许JS自动打开窗口
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setDomStorageEnabled(true);
    ///将数据保存在本地的数据库
    webSettings.setDatabaseEnabled(true);
    //支持多窗户
    webSettings.setSupportMultipleWindows(true);
    //允许https页面加载http的图片等被动内容，不加载http脚本
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Forcing the tracked state to true makes the following call see a change and fade the WebView
    // to alpha 0 until a page finishes.
    webViewVisible = true;
    setWebViewVisible(false);
    webview.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.e(TAG, "adfadf onPageStarted: " );
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A finished load cancels the 8 second timeout. onPageFinished can also follow
        // onReceivedError, hence the loadError check before showing.
        mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
        loadFinish = true;
        if(!loadError){
          setWebViewVisible(true);
        }
        Log.d(TAG, "adfadf onPageFinished:  ");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // If the pixel probe is already done, this schedules the move 1 second later; otherwise
        // onSave sees loadError and schedules it.
        super.onReceivedError(view, request, error);
        setWebViewVisible(false);
        loadError = true;
        if(initCamera){
          msgControl(true);
        }
        Log.d(TAG, "adfadf onReceivedError: ");
      }
    });
        //设置webview 的JS接口
    webview.addJavascriptInterface(new WebAppInterface(this), "atom");

    //初始化相机参数信息
    initCameraParameter();
    // 检查是否需要显示嵌入的h5推广界面
    checkShowPromote();
  }

  /**
   * 判断系统是否连网
   */
  private boolean isNetSystemUsable(Context context) {
        // Counts the network as usable only when the active network has the VALIDATED capability;
        // any exception leaves the result false.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetUsable = false;
    try{
        Network network = connManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
        isNetUsable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }catch(Exception e){

    }
        return isNetUsable;
  }

  /**
   * 检测是否需要显示推广内容界面（局部刷新h5页面）
   */
  private void checkShowPromote() {
        // 没有可用网络就直接显示设备控制界面
    if (!isNetSystemUsable(this)) {
      setWebViewVisible(false);
      loadError = true;
      // Without initCamera nothing is scheduled here; onSave later sees loadError and moves on.
      if(initCamera){
        msgControl(true);
      }
      return;
    }

    //创建OkHttpClient对象，设置超时时间
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(1000, TimeUnit.MILLISECONDS)
            .readTimeout(1000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build();
    // The client above caps connect and read at one second each with no retry, so a slow server
    // quickly ends in onFailure.
    try {
      Configuration config = getResources().getConfiguration();
      language = config.locale.getLanguage();
      Log.e(TAG, "checkShowPromote: language =" + language );
      //创建请求
      Request request = new Request.Builder()
              .head()
              .url(myurl + language)
              .build();
      // OkHttp calls back on a background thread, so every UI and flag change below is posted with
      // runOnUiThread.
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          Log.e(TAG, "onFailure: IOException =" + e );
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              setWebViewVisible(false);
              loadError = true;
              if(initCamera){
                msgControl(true);
              }
            }
          });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // A missing "show" header counts as "0". Any other value after trimming, such as "1",
          // loads the page.
          dataString = response.header("show","0");
          Log.e(TAG, "onResponse: dataString =" + dataString );
          if (dataString != null && !dataString.trim().equals("0")){
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // webview is null after onDestroy, so a late response then does nothing.
                if(webview != null){
                  webview.loadUrl(myurl + language);
                  // If the page never calls EnterDevice, this timeout still leads to startMain
                  // after 8 seconds.
                  mHandler.sendEmptyMessageDelayed(MSG_START_WEBVIEW_TIMEOUT , 8000);
                }
              }
            });
          } else {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                setWebViewVisible(false);
                loadError = true;
                if(initCamera){
                  // When the server says not to show, the move is scheduled directly 200 ms later
                  // instead of through msgControl's 1 second delay.
                  mHandler.sendEmptyMessageDelayed(MSG_START_MAIN , 200);
                }
              }
            });
          }
        }
      });
    } catch (Exception e) {
      // Synchronous failures, such as Request.Builder rejecting a malformed URL, get the same
      // handling as onFailure.
      e.printStackTrace();
      Log.e(TAG, "checkShowPromote: onResponse Exception =" + e );
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setWebViewVisible(false);
          loadError = true;
          if(initCamera){
            msgControl(true);
          }
        }
      });
    }
  }

  /**
   * Uses the older NetworkInfo API. A missing manager or no active network gives false.
   */
  private boolean isNetworkConnected(Context context) {
      ConnectivityManager cm =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if(cm==null)
      {
        return false;
      }
      NetworkInfo networkinfo = cm.getActiveNetworkInfo();
      if (networkinfo != null) {
        return networkinfo.isAvailable();
      }
    return false;
  }

  /**
   * 初始化相机参数
   */
  private void initCameraParameter(){
    // A stored "pixels" value of -1 (absent) means the GL probe has not yet run on this device.
    sharedPreferences = getSharedPreferences("welcome",MODE_PRIVATE);
    int pixels = sharedPreferences.getInt("pixels",-1);
    Log.d(TAG, "initView: " + pixels);
    if (pixels == -1) {
      // 首次运行，通过GLSurfaceView检测并保存像素格式
      msgControl(false);
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      // Returning here leaves initCamera false, so only the WebView timeout or EnterDevice's hide
      // path remain.
      if (wm == null || wm.getDefaultDisplay() == null) {
        Log.e(TAG,"wm.getDefaultDisplay() == null");
        return;
      }
      wm.getDefaultDisplay().getRealMetrics(metrics);
      surfaceWidth = metrics.widthPixels;
      surfaceHeight = metrics.heightPixels;
      Log.d(TAG, "play: " + surfaceWidth + " , " + surfaceHeight);
        glSurfaceView.setVisibility(View.VISIBLE);
      // The GLES 2 context version must be set before setRenderer.
      glSurfaceView.setEGLContextClientVersion(2);
      glRenderer = new GLRenderer(this);
      glRenderer.setOnSurfaceChangeListener(new GLRenderer.OnSurfaceChangeListener() {
        @Override
        public void onSave(long maxTextureSize) {
          if(sharedPreferences == null){
            return;
          }
          // For example, a reported value of 268435456 stores GL_RGB, while 16777216 stores
          // GL_RGBA.
          if (maxTextureSize > 100000000) {
            sharedPreferences.edit().putInt("pixels", GLES20.GL_RGB).apply();
          } else {
            sharedPreferences.edit().putInt("pixels",  GLES20.GL_RGBA).apply();
          }
          // 保存完成，释放渲染所用资源
          glRenderer.close();
          // If the promo has already failed, the move is scheduled 1 second later; otherwise
          // pending starts are cleared and the page, EnterDevice or the timeout decides.
          initCamera = true;
          if(loadError){
            msgControl(true);
          }else{
            msgControl(false);
          }
        }
      });
      glSurfaceView.setRenderer(glRenderer);
      glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
      resetSurface();
    }else{
      // A stored format skips the GL probe entirely.
      initCamera = true;
      if(loadError){
        msgControl( true);
      }else{
        msgControl(false);
      }
    }
  }

  /**
   * 处理页面跳转逻辑
   */
  private void msgControl(boolean webViewTimeout){
    // true reschedules MSG_START_MAIN one second from now, replacing any earlier one so repeated
    // calls do not stack; false only cancels it. The timeout message is never touched here.
    Log.d(TAG, "msgControl: send =" + webViewTimeout + ",loadError =" + loadError
            + ",loadFinish =" + loadFinish + ",initCamera ="+ initCamera);
    if(webViewTimeout){
      mHandler.removeMessages(MSG_START_MAIN);
      mHandler.sendEmptyMessageDelayed(MSG_START_MAIN,1000);
    }else{
      mHandler.removeMessages(MSG_START_MAIN);
    }
  }

  /**
   *  设置webView是否可见
   */
  private void setWebViewVisible(boolean visible){
    Log.e(TAG, "setWebViewVisible: visible =" + visible + ",webViewVisible =" + webViewVisible );
    // A 10 ms alpha fade that starts only when the requested state differs from webViewVisible.
    AnimatorSet animatorSet = new AnimatorSet();
    if(visible){
      animatorSet.playTogether(ObjectAnimator.ofFloat(webview, "Alpha", 0.0f, 1.0f));
    }else {
      animatorSet.playTogether(ObjectAnimator.ofFloat(webview, "Alpha", 1.0f, 0.0f));
    }
    if(visible != webViewVisible){
      animatorSet.setDuration(10).start();
    }
    webViewVisible = visible;
  }

  /**
   * 按1080*1920的比例缩小显示大小，但不能变形
   * <ol>
   * <li>假如设备大于1080*1920.</li>
   * <li>如果设备大于1080&& <  1920</li>
   * <li>如果设备 < 1080&&>1920</li>
   * <li>如果设备 < 1080&& <  1920,比较是否超过1920</li>
   * </ol>
   */
  private void resetSurface() {
    // Fits a 1080:1920 box with integer division. For 720x1600 the first branch gives 720x1280.
    // For 1440x1080 the second gives 607x1080. For 720x1200 the third computes a height of 1280,
    // which is at least 1200, so it becomes 675x1200. For 1440x2560 the last branch gives
    // 1080x1920.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) glSurfaceView.getLayoutParams();
    int width;
    int height;
    if (surfaceWidth <= 1080 && surfaceHeight >= 1920) {
      width = surfaceWidth;
      height = surfaceWidth * 1920 / 1080;
    } else if (surfaceHeight <= 1920 && surfaceWidth >= 1080) {
      width = surfaceHeight * 1080 / 1920;
      height = surfaceHeight;
    } else if (surfaceWidth < 1080 && surfaceHeight < 1920) {
      width = surfaceWidth;
      height = surfaceWidth * 1920 / 1080;
      if (height >= surfaceHeight) {
        width = surfaceHeight * 1080 / 1920;
        height = surfaceHeight;
      }
    } else {
      width = 1080;
      height = 1920;
    }
    layoutParams.width = width;
    layoutParams.height = height;
    // The size and centering rule are written into the existing params object in place.
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
  }

  /** 供网页调用的接口 (js 调用 Java)*/
  private class WebAppInterface {
    Context mContext;

    WebAppInterface(Context c) {
      mContext = c;
    }

    /**
     * When the probe is done, both messages are cleared and the move is sent at once, unless a
     * browser was opened, in which case onResume handles it. Before the probe is done the page is
     * only hidden.
     */
    @JavascriptInterface
    public void EnterDevice(){
      if(initCamera){
        mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
        mHandler.removeMessages(MSG_START_MAIN);
        if(!hasOpenExplorer){
          mHandler.sendEmptyMessage(MSG_START_MAIN);
        }
      }else{
        setWebViewVisible(false);
      }
    }

    @JavascriptInterface
    public void open(String url) {
      Log.d(TAG, "openurl: url =" +  url);
      if(loadFinish && !loadError){
        try{
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        hasOpenExplorer = true;
        mHandler.removeMessages(MSG_START_MAIN);
        mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
        }catch(Exception e){
          Log.e(TAG, "open: Exception e =" + e );
        }
      }
    }
  }
}
