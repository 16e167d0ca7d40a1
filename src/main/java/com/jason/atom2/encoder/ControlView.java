/*
 * A transparent overlay View drawn over the camera preview that paints face boxes, an
 * object-tracking box with bracket corners and a close icon, grid lines, and an animated
 * tap-to-focus marker with an exposure-compensation slider. Touches go through onTouchEvent: in
 * object mode a drag grows objectCurrentRectF, and on release it either becomes objectRectF and
 * starts tracking through OnObjectTrackListener, or the release is handled as a tap on the close
 * icon, a face, or a focus point through ControlViewInterfaceLisener. Detectors push data in
 * through setface, drawObjectRect and drawObjectDetectRect; each stores state and calls
 * postInvalidate. SurfaceHandler drives the focus animation, with MSG_POSTINVALIDATE reposting
 * itself through onFrameAvailable and MSG_CLEAR_FOCUS_ROUND resetting the focus fields. Surface
 * size and exposure range come from the Atom2Account singleton's camera parameters.
 */
package com.jason.atom2.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jason.atom2.R;
import com.jason.atom2.camera2.M2Camera2;
import com.jason.atom2.encoder.preview_thread.PreviewThread;
import com.jason.atom2.helper.GesturesInfo;
import com.jason.atom2.myinterface.OnGLSurfaceViewListener;
import com.jason.atom2.utils.CameraFace;
import com.jason.atom2.utils.CameraUtils;
import com.jason.common.model.atom2.Atom2Account;
import com.jason.common.model.common.CameraSize;
import com.jason.common.utils.FaceLandMarkResult;
import com.jason.common.utils.SimplePoseResult;
import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;

public class ControlView extends View{



    /**
     * With maxFace at 0, init builds an empty faceList, so face boxes appear only after setface
     * hands in an array.
     */
    private int maxFace=0;//最大可识别人脸数
    private boolean isShowFaceRect = false; //是否展示人脸识别的框
    private boolean isShowObjectRect = false;
    /**
     * Copied from isShowObjectRect on ACTION_DOWN, so whether a drag draws a tracking box stays
     * fixed for the whole gesture even if object mode is toggled partway through it.
     */
    private boolean isDownObject = false;

    private boolean isDrawObjectInFaveMode = false;//是否 在人脸识别模式下绘制物体识别信息
    /**
     * Focus-marker start time in System.currentTimeMillis units. onDraw draws the marker only
     * while this is non-zero, and MSG_CLEAR_FOCUS_ROUND sets it back to 0.
     */
    private long start_focus_time = 0;
    /**
     * Centre of the focus marker. setStart_focus_time sets it from downX/downY.
     */
    private Point start_focus_point = new Point();

    /**
     * One paint shared by every section of onDraw. Each section sets its own stroke width and
     * colour before drawing, so a new section must do the same.
     */
    private Paint mPaint = new Paint();

    private boolean clearDrawLines;//是否隐藏辅助线
    /**
     * Each Rect holds a line segment, with (left, top) as the start and (right, bottom) as the
     * end, not a box. Slots left at all zeros draw as zero-length lines.
     */
    private Rect[] lines;//辅助线

    private boolean locked;
    /**
     * downX and downY hold the touch-down point truncated to whole pixels. A downX of -1 makes the
     * move branch skip swipe tracking and lets the up branch reach the lock step.
     */
    private float downX ;
    private float downY ;
    /**
     * Positive when the finger has moved left or up from the down point.
     */
    private float moveX ;
    private float moveY ;
    private float currentX ;

    /**
     * Absolute horizontal distance of the latest move from downX; derection carries the sign.
     */
    private int offset; //位移量
    private int derection; //移动方向 1 右侧， -1 左侧

    /**
     * The committed tracking box in view coordinates. drawObjectRect and ACTION_UP make
     * preObjectRect point at this same instance, so an in-place edit of one changes the other.
     */
    private RectF objectRectF = new RectF(0,0,0,0);//物体识别框
    /**
     * Rubber-band box drawn while dragging, without the close icon. Each release replaces it with
     * a fresh empty RectF.
     */
    private RectF objectCurrentRectF = new RectF(0,0,0,0);//当前物体识别框


    /**
     * An empty box that drawCanvas draws in place of a face box that comes too close to the
     * surface edge.
     */
    private RectF zeroRectF = new RectF(0,0,0,0);

    /**
     * Becomes true when a tap lands on a face. onDraw then colours the selected face red and
     * clears the other faces.
     */
    private boolean isSelectedFaceRect = false;

    private CameraSize surfaceSize;

    /**
     * Eight line segments for the focus brackets: indexes 0–3 are horizontal and 4–7 vertical.
     * setFocusRect rewrites them in place.
     */
    private RectF[] focusRectF;

    private OnObjectTrackListener onObjectTrackListener;

    private ControlViewInterfaceLisener controlViewInterfaceLisener;

    /**
     * Device rotation snapped by onOrientationChanged to 0, 90, 180 or 270. It picks the axis and
     * the direction of the compensation slider.
     */
    private int degress;
    /**
     * Set by drawObjectRect and cleared by clearObjectRect. While it is true, autoTrackObject and
     * changeSelectedObjectIndex return early.
     */
    private boolean isObjectTracking;

    /**
     * The last applied tracker box. drawObjectRect compares each new result against it to skip
     * moves smaller than 5 px.
     */
    private RectF preObjectRect;
    /**
     * 控制判定 人脸的 准心位置（中心/所点击处）
     */
    private boolean isClickInId = true;
    /**
     * Number of leading faceList entries that are current. onDraw clears every entry at or past
     * this index.
     */
    private int faceCount;
    private CameraFace[] faceList;
    private RectF newRect;
    private CameraFace selectedFace;
    /**
     * Index into objectDetectInfos; -1 means no detected object is chosen.
     */
    private int selectedObjectIndex;
    private Paint painTrack;
    private Bitmap trackBitmap;
    private GesturesInfo[] gesturesInfos;
    private GesturesInfo[] objectDetectInfos;
    /**
     * Display density in pixels per dp. It turns the 40 dp and 45 dp focus radii into pixels.
     */
    private float scale;
    /**
     * Half-size of the focus brackets in pixels; 0 when no marker is shown. The orange field holds
     * the centre circle's radius.
     */
    private float focusRoundRadius=0;
    private float focusRoundRadius_Orange=0;
    /**
     * Becomes true once a slider drag passes 50 px in either axis. After that onDraw draws the
     * slider's progress line.
     */
    private boolean isShowCompensation = false;
    /**
     * Copied from setStart_focus_time's flag. While it is true and compensationDuration is
     * positive, touches and rotations drive the slider.
     */
    private boolean isReadyChangeCompensation = false;
    private CameraRender cameraRender;
    private Context mContext;
    /**
     * The tap point last given to initCompensationInfo, kept so that onOrientationChanged can
     * rebuild the slider in the same place.
     */
    private float initCompensationX;
    private float initCompensationY;
    /**
     * The last pointer position given to moveFocusCompensation, replayed on rotation.
     */
    private float moveCompensationX;
    private float moveCompensationY;
    /**
     * Slider position clamped to 0..1, where 0.5 means zero exposure compensation.
     */
    private float progress;
    private boolean isBitmapPress = false;
    /**
     * Number of detections in the last drawObjectDetectRect batch. It can be larger than the 10
     * slots that are stored.
     */
    private int realObjectCount;
    private boolean isDrawObjectDetectInfos;
    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that constructed the view.
     */
    private SurfaceHandler surfaceHandler;
    private int preDegress;
    private boolean hasconnect;
    private FaceLandMarkResult[] mFaceLandMarkResults;
    private SimplePoseResult[] mSimplePoseResults;


    /**
     * Field initializers run after the View super constructor, so getContext already returns the
     * context here. This length is both the size of a corner bracket and half the smallest drag
     * that commits a tracking box.
     */
    private final int frameleng = dip2px(20);  //取景框四角长度（20dp 转换后的像素）

    private static final String TAG = "ControlView";
    private MyOnGLSurfaceViewListener myOnGLSurfaceViewListener;

    public ControlView(Context context) {
        super(context);
        init(context);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void init(Context context){
        surfaceHandler = new SurfaceHandler();
        compensationInfo = new CompensationInfo();
        myOnGLSurfaceViewListener = new MyOnGLSurfaceViewListener();
        mContext = context;
        // Density is read once; if the display density changes later, scale keeps the old value.
        scale=context.getResources().getDisplayMetrics().density;
        // Cached here and read again on every ACTION_DOWN and every drawCanvas call, so a later
        // surface size is picked up.
        surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();
        // Placeholder faces use id -1, the value the selection code treats as having no id.
        faceList = new CameraFace[maxFace];
        for (int i = 0; i < maxFace; i++) {
            faceList[i] = new CameraFace(0 , 0 , 0 , 0 , -1);
        }
        // Eight slots, matching the indexes that setFocusRect writes.
        focusRectF = new RectF[8];
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = new RectF(0,0,0,0);
        }

        // An id of -1 means no face is selected.
        selectedFace = new CameraFace(0 , 0 , 0 , 0 , -1);
        preObjectRect = new RectF(0 , 0 , 0 , 0);
        int max_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        int min_exposure_compensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_compensation();
        // compensationDuration stays 0 unless the range spans zero. For example, max 12 and min
        // -12 give 24. Every slider branch checks for compensationDuration > 0, so a value of 0
        // turns the slider off.
        if(max_exposure_compensation > 0 && min_exposure_compensation < 0){
            compensationDuration = max_exposure_compensation - min_exposure_compensation;
        }

        // Detected objects are drawn by default, and no object starts out selected.
        isDrawObjectDetectInfos = true;
        selectedObjectIndex = -1;
    }



    /**
     * 物体识别：绘制识别到的物体的位置
     * 人脸识别：绘制识别到的人脸的位置
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The paint is reset at the start of each frame because the grid and focus sections below
        // leave other widths and colours on it.
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);//边框宽
        mPaint.setColor(Color.RED);
        //点击检测到的物体，获取的矩形之框
        drawTrackFram(canvas,objectRectF,true);
        drawTrackFram(canvas,objectCurrentRectF,false);
        int index = 0;
        // The loop covers every faceList slot. Stale slots at or past faceCount, and every face
        // while object mode is drawn in face mode, are cleared first, so they draw as empty
        // rectangles.
        for (CameraFace face : faceList) {
            if(index >= faceCount || isDrawObjectInFaveMode){
                face.clearRectF();
            }
            // After a tap selects a face: with no id on the selection, every face is yellow;
            // otherwise the matching id is red and every other face is cleared and then drawn
            // empty in yellow.
            if(isSelectedFaceRect){
                //若没选择
                if(selectedFace.getId() == -1){
                    mPaint.setColor(Color.YELLOW);
                }else {
                    //若该脸内脸为选中对象
                    if(face.getId() == selectedFace.getId()){
                        mPaint.setColor(Color.RED);
                    }else {
                        //否则清除其他脸获得的面部标记
                        face.clearRectF();
                        mPaint.setColor(Color.YELLOW);
                    }
                }
            }else {
                // With no tap selection, faces are matched by id. When selectedFace has id -1,
                // they are matched with CameraFace.equals instead.
                if(selectedFace.getId() != -1){
                    //若该脸内脸为选中对象
                    if(selectedFace.getId() == face.getId()){
                        mPaint.setColor(Color.RED);
                    }else {
                        mPaint.setColor(Color.YELLOW);
                    }
                }else {
                    //若该脸即为选中对象
                    if(selectedFace.equals(face)){
                        mPaint.setColor(Color.RED);
                    }else {
                        mPaint.setColor(Color.YELLOW);
                    }
                }
            }
            // drawCanvas with isFace true hides any face box that lies within 6 px of a surface
            // edge.
            drawCanvas(face.getRectF(), canvas , mPaint , true);
            index++;
        }

        // Grid lines are hidden while clearDrawLines is set through
        // MyOnGLSurfaceViewListener.onClearDraw.
        if(lines != null && !clearDrawLines){
            mPaint.setStrokeWidth(2);//边框宽
            mPaint.setColor(Color.GRAY);
            for (Rect rect : lines) {
                canvas.drawLine(rect.left , rect.top , rect.right , rect.bottom , mPaint);
            }
        }

        // Eight strokes draw four L-shaped corners of a square with half-size focusRoundRadius,
        // each running from the corner halfway toward the centre. For radius 80 at (500,500), the
        // top-left corner runs vertically from y 420 to 460 and horizontally from x 420 to 460.
        if(start_focus_time != 0){
            mPaint.setStrokeWidth(4);//边框宽
            mPaint.setColor(Color.WHITE);
            //绘制四个角落
            canvas.drawLine(start_focus_point.x - focusRoundRadius , start_focus_point.y - focusRoundRadius
                    , start_focus_point.x - focusRoundRadius , start_focus_point.y - focusRoundRadius/2 , mPaint);
            canvas.drawLine(start_focus_point.x - focusRoundRadius , start_focus_point.y + focusRoundRadius/2
                    , start_focus_point.x - focusRoundRadius , start_focus_point.y + focusRoundRadius , mPaint);
            canvas.drawLine(start_focus_point.x + focusRoundRadius , start_focus_point.y - focusRoundRadius
                    , start_focus_point.x + focusRoundRadius , start_focus_point.y - focusRoundRadius/2 , mPaint);
            canvas.drawLine(start_focus_point.x + focusRoundRadius , start_focus_point.y + focusRoundRadius/2
                    , start_focus_point.x + focusRoundRadius , start_focus_point.y + focusRoundRadius , mPaint);

            canvas.drawLine(start_focus_point.x - focusRoundRadius , start_focus_point.y - focusRoundRadius
                    , start_focus_point.x - focusRoundRadius/2 , start_focus_point.y - focusRoundRadius , mPaint);
            canvas.drawLine(start_focus_point.x + focusRoundRadius/2 , start_focus_point.y - focusRoundRadius
                    , start_focus_point.x + focusRoundRadius , start_focus_point.y - focusRoundRadius , mPaint);
            canvas.drawLine(start_focus_point.x - focusRoundRadius , start_focus_point.y + focusRoundRadius
                    , start_focus_point.x - focusRoundRadius/2 , start_focus_point.y + focusRoundRadius , mPaint);
            canvas.drawLine(start_focus_point.x + focusRoundRadius/2 , start_focus_point.y + focusRoundRadius
                    , start_focus_point.x + focusRoundRadius , start_focus_point.y + focusRoundRadius , mPaint);
            //绘制中心圆
            mPaint.setColor(getResources().getColor(R.color.white));
            canvas.drawCircle(start_focus_point.x , start_focus_point.y , focusRoundRadius_Orange , mPaint);


            // The slider is drawn grey from start to middle and red from middle to stop, and then
            // the drag-handle bitmap is drawn at compensationBitmapRect.
            if(isShowCompensationBitmap()){
                //绘制尾部进度线
                if(isShowCompensation){
                    mPaint.setColor(Color.GRAY);
                    canvas.drawLine(compensationInfo.getStartX(), compensationInfo.getStartY()
                            , compensationInfo.getMiddleX(), compensationInfo.getMiddleY(), mPaint);
                    mPaint.setColor(getResources().getColor(R.color.C_F6544D));
                    canvas.drawLine(compensationInfo.getMiddleX(), compensationInfo.getMiddleY()
                            , compensationInfo.getStopX(), compensationInfo.getStopY(), mPaint);
                }
                //绘制头部拖动点
                if(compensationBitmapRect != null && compensationBitmap != null){
                    canvas.drawBitmap(compensationBitmap
                            , compensationBitmapRect.left
                            , compensationBitmapRect.top , mPaint);
                }
            }
        }
    }

    private boolean isShowCompensationBitmap() {
        return false;
    }

    /**
     * Rounds dp to pixels; for example, 20 dp at density 3 gives (int)(60.5) = 60. With no
     * context, the value passes through unchanged.
     */
    private int dip2px(int px) {
        Context context = getContext();
        if (context == null) {
            return px;
        }

        float density = context.getResources().getDisplayMetrics().density;
        return (int) (px * density + 0.5f);
    }


    /**
     * 绘制物体识别框
     * @param canvas
     * @param rectF
     * @param isDraw
     */
    private void drawTrackFram(Canvas canvas,RectF rectF,boolean isDraw){
        // All-zero rectangles stand for "no box", so zero width or height means nothing is drawn.
        if(rectF.width()==0||rectF.height()==0){
            return;
        }

        // The paint is created lazily. Its style, colour and width are set again on every call
        // below, so the values set here only matter for the first line after creation.
        if(painTrack==null){
            painTrack=new Paint();
            painTrack.setAntiAlias(true);
            painTrack.setStyle(Paint.Style.STROKE);
            painTrack.setColor(Color.parseColor("#F8E71C"));

            painTrack.setStrokeWidth(3);
        }
        painTrack.setStyle(Paint.Style.STROKE);
        // First a thin translucent white rounded outline of the whole box is drawn, then the
        // brackets on top of it.
        painTrack.setColor(Color.parseColor("#33ffffff"));
        painTrack.setStrokeWidth(1.5f);
        canvas.drawRoundRect(rectF,8,8,painTrack);

        painTrack.setStrokeWidth(5);
        painTrack.setColor(Color.parseColor("#F8E71C"));
        // Brackets need at least twice frameleng on each side, or opposite corners would overlap.
        // For example, with frameleng 60 px a box under 120 px wide or high gets only the outline.
        if (Math.abs(rectF.right - rectF.left) < frameleng * 2 || Math.abs(rectF.bottom - rectF.top) < frameleng * 2) {
            return;
        }

        // Each path draws one straight edge of length frameleng, a 3 px quadratic rounded corner,
        // and the second edge. The corners are drawn in the order top-right, bottom-right,
        // bottom-left, top-left.
        Path path=new Path();
        path.moveTo(rectF.right-frameleng,rectF.top);
        path.lineTo(rectF.right-3,rectF.top);
        path.quadTo(rectF.right-3,rectF.top,rectF.right,rectF.top+3);
        path.lineTo(rectF.right,rectF.top+frameleng);
        canvas.drawPath(path,painTrack);
        path.reset();

        path.moveTo(rectF.right-frameleng,rectF.bottom);
        path.lineTo(rectF.right-3,rectF.bottom);
        path.quadTo(rectF.right-3,rectF.bottom,rectF.right,rectF.bottom-3);
        path.lineTo(rectF.right,rectF.bottom-frameleng);
        canvas.drawPath(path,painTrack);
        path.reset();

        path.moveTo(rectF.left,rectF.bottom-frameleng);
        path.lineTo(rectF.left,rectF.bottom-3);
        path.quadTo(rectF.left,rectF.bottom-3,rectF.left+3,rectF.bottom);
        path.lineTo(rectF.left+frameleng,rectF.bottom);
        canvas.drawPath(path,painTrack);
        path.reset();

        path.moveTo(rectF.left,rectF.top+frameleng);
        path.lineTo(rectF.left,rectF.top+3);
        path.quadTo(rectF.left,rectF.top+3,rectF.left+3,rectF.top);
        path.lineTo(rectF.left+frameleng,rectF.top);
        canvas.drawPath(path,painTrack);

        // Decoded once and kept. clickObjectDetectRectF also uses its size as the close-icon hit
        // area and returns false until it has been loaded here.
        if (trackBitmap == null) {
            trackBitmap=BitmapFactory.decodeResource(getResources(), R.mipmap.icon_focus_x);
        }
        //是否绘制小叉叉
        if(isDraw){
            canvas.drawBitmap(
                    trackBitmap,
                    rectF.right-trackBitmap.getWidth()/2,
                    rectF.top-trackBitmap.getHeight()/2,
                    painTrack);
        }
    }

    private CompensationInfo compensationInfo;
    private Bitmap compensationBitmap;
    private RectF compensationBitmapRect;
    private float compensationDuration;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The super result is ignored. Every path in this method returns true, so the view keeps
        // receiving the rest of the gesture.
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(controlViewInterfaceLisener != null)controlViewInterfaceLisener.onTouchDownGLView();
                downX = (int) event.getX();
                downY = (int) event.getY();
                moveX = 0;
                moveY = 0;

                // While the slider is active, a down only records the start point and no
                // rubber-band box is started.
                if(isReadyChangeCompensation && isShowCompensationBitmap() && compensationDuration > 0){
                    return true;
                }
                // The rubber band starts as a zero-size box at the down point. drawTrackFram skips
                // it until the drag gives it size.
                objectCurrentRectF.left=downX;
                objectCurrentRectF.top=downY;
                objectCurrentRectF.right=objectCurrentRectF.left;
                objectCurrentRectF.bottom=objectCurrentRectF.top;
                isDownObject = isShowObjectRect;
                surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();
                // The listener gets true here and false on ACTION_UP, bracketing the gesture.
                if(onObjectTrackListener != null)onObjectTrackListener.onChangeObjectTouchMove(true);
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = downX - event.getX();
                moveY = downY - event.getY();

                if(isReadyChangeCompensation
                        && isShowCompensationBitmap()
                        && compensationDuration > 0) {
                    // Slider drags are consumed here, so none of the box or swipe logic below runs
                    // for them.
                    moveFocusCompensation(event.getX(), event.getY() , false , degress);
                    postInvalidate();
                    return true;
                }

                if(isDownObject){
                    // getRect orders the corners, so a drag up and to the left still gives left <
                    // right and top < bottom.
                    newRect = getRect(downX , downY , event.getX() , event.getY());
                    objectCurrentRectF.left = newRect.left;
                    objectCurrentRectF.top = newRect.top;
                    objectCurrentRectF.right = newRect.right;
                    objectCurrentRectF.bottom = newRect.bottom;
                    postInvalidate();

                    // Once the drag exceeds 5% of the surface width and 5% of its height, the
                    // tracker is told to stop, on every later move event. On a 1080x1920 surface
                    // that means more than 54 px and 96 px.
                    if(Math.abs(event.getX() - downX) > surfaceSize.getWidth() * 0.05
                            && Math.abs(event.getY() - downY) > surfaceSize.getHeight() * 0.05){
                        if(onObjectTrackListener != null)onObjectTrackListener.onStopTrack();
                    }
                }
                // A -1 sentinel skips the direction and offset bookkeeping.
                if (downX == -1) {
                    break;
                }
                currentX = event.getX();
                if (currentX > downX) {
                    derection = 1;
                } else {
                    derection = -1;
                }
                offset=(int)Math.abs(currentX-downX);
                break;


            case MotionEvent.ACTION_UP:
                // On a slider release, the handle is cleared after 1 s and the reached progress is
                // stored as the base that the next drag adds to. A release more than 50 px from
                // the down point ends here without any tap handling.
                if(isReadyChangeCompensation && isShowCompensationBitmap() && compensationDuration > 0){
                    if(compensationBitmap != null && !compensationBitmap.isRecycled()){
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }
                    try {
                        isBitmapPress = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //延时关闭曝光补偿进度条
                    surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
                    surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND , 1000);
                    compensationInfo.setProgress(progress);
                    if(Math.abs(downX - event.getX()) > 50 || Math.abs(downY - event.getY()) > 50){
                        return true;
                    }
                }

                if(controlViewInterfaceLisener != null)controlViewInterfaceLisener.onTouchUpGLView();
                if(onObjectTrackListener != null)onObjectTrackListener.onChangeObjectTouchMove(false);
                // preObjectRect is pointed at the current box before a drag may replace it.
                preObjectRect = objectRectF;
                Log.d(TAG, "onTouchEvent: " + event.getX() + " , " + downX);
                // A drag commits only when both axes move past 2 × frameleng. With frameleng 60, a
                // 130x150 drag commits but a 130x100 drag does not. The committed object is the
                // same instance as objectCurrentRectF, which is why that field is replaced below.
                if(isShowObjectRect && surfaceSize != null
                        && Math.abs(event.getX() - downX) > frameleng * 2
                        && Math.abs(event.getY() - downY) > frameleng * 2){
                        objectRectF = objectCurrentRectF;
                        if(onObjectTrackListener != null)onObjectTrackListener.onStartTrack();
                }else if(isShowObjectRect) {
                    Log.d(TAG, "onTouchEvent: ----- : " + (event.getX() - downX) + " , " + (event.getY() - downY));
                    if(controlViewInterfaceLisener != null && (Math.abs(event.getX() - downX) > frameleng * 2 || Math.abs(event.getY() - downY) > frameleng * 2)){
                        clearObjectRect();
                        controlViewInterfaceLisener.onDetectObjectAreaTooSmall();
                    }
                }
                objectCurrentRectF = new RectF(0,0,0,0);

                // Tap handling runs in order: first the close icon, then the face lookup, which
                // can also send a focus request.
                if(!clickObjectDetectRectF(downX , downY ,event.getX() , event.getY())){
                    findClickCameraFace(event.getX() , event.getY());
                }

                // The swipe lock below is reached only when downX holds the -1 sentinel.
                if (downX != -1) {
                    break;
                }

                if(offset==0){
                    return true;
                }

                locked = true;
                downX = -1;
                break;
        }

        return true;
    }

    public void onOrientationChanged(int degress) {
        if(degress == -1) return;
        CameraUtils.getInstance().setCameraRotation(degress);
        preDegress = this.degress;
        // Angles within 10° of 0 snap to 0, and angles strictly within 10° of 90, 180 or 270 snap
        // to those. Any other angle keeps the previous value. For example, 85 gives 90, 355 gives
        // 0, and 45 leaves it unchanged.
        if( 10 <= degress && degress <= 350){
            if(80 < degress && degress < 100)
                this.degress = 90;
            else if(170 < degress && degress < 190)
                this.degress = 180;
            else if(260 < degress && degress < 280)
                this.degress = 270;
        }else {
            this.degress = 0;
        }
        //曝光补偿控制条旋转
        if(preDegress != this.degress && isReadyChangeCompensation && compensationDuration > 0){
            Log.d(TAG, "onOrientationChanged: degress = " + this.degress);
            initCompensationInfo(initCompensationX , initCompensationY ,this.degress);
            moveFocusCompensation(moveCompensationX , moveCompensationY , true , this.degress);
            surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND , 1000);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        //根据设置显示或隐藏网格线
        if(Atom2Account.getInstance().userInfo.settingsParameter.openGrid){
            setLines(0);
        }else {
            setLines(2);
        }
    }

    private static final int MSG_CLEAR_FOCUS_ROUND = 1;
    private static final int MSG_POSTINVALIDATE = 2;

    /**
     * MSG_CLEAR_FOCUS_ROUND hides the focus marker and slider. MSG_POSTINVALIDATE is one animation
     * tick that schedules the next through onFrameAvailable.
     */
    private class SurfaceHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case MSG_CLEAR_FOCUS_ROUND:
                    Log.d(TAG, "handleMessage: MSG_CLEAR_FOCUS_ROUND  isShowCompensation  false");
                    // Setting start_focus_time to 0 is what makes onDraw stop drawing the marker.
                    // The handle bitmap is recycled here, and the camera config call is made after
                    // the reset.
                    start_focus_time = 0;
                    focusRoundRadius = 0;
                    focusRoundRadius_Orange = 0;
                    isShowCompensation = false;
                    isReadyChangeCompensation = false;
                    compensationBitmapRect = null;
                    if(compensationBitmap != null && !compensationBitmap.isRecycled()){
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }
                    M2Camera2.getInstance().setCameraConfig(true);
                    postInvalidate();
                    break;

                case MSG_POSTINVALIDATE:
                    // When the elapsed time is positive, the view is redrawn and the next frame is
                    // scheduled. Otherwise the clear message is sent instead of another frame.
                    long time_elapsed = System.currentTimeMillis()-start_focus_time;
                    if(time_elapsed > 0){
                        postInvalidate();
                        onFrameAvailable(time_elapsed);
                    }else {
                        surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
                    }
                    break;
            }
        }
    }

    /**
     * The array reference is stored, not copied. A null list keeps the previous faces but still
     * updates faceCount.
     */
    public void setface(CameraFace[] list, int faceCount) {
        if (list!=null){
            int i=list.length;
        }
        if (list != null){
            faceList = list;
        }
        this.faceCount = faceCount;
        postInvalidate();
    }

    /**
     * Type 0 draws the third lines, type 1 adds both diagonals, and type 2 leaves all six segments
     * empty. For a 1080x1920 surface the lines sit at y 640 and 1280 and at x 360 and 720; the
     * division happens before the multiply, so a height of 1000 gives 333 and 666.
     */
    public void setLines(int type){
        Log.d(TAG, "setLines: " + type);
        int width =  Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getWidth();
        int height =  Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getHeight();
        int number = 6;
        lines = new Rect[number];
        for (int i = 0; i < number; i++) {
            lines[i] = new Rect(0 , 0 , 0 , 0);
        }
        if(type != 2){
            //两条横线、两条竖线
            lines[0] = new Rect(0 , height/3 , width , height/3);
            Log.d(TAG, "setLines: " + lines[0].toString());
            lines[1] = new Rect(0 , height/3*2 , width , height/3*2);
            lines[2] = new Rect(width/3 , 0 , width/3 , height);
            lines[3] = new Rect(width/3*2 , 0 , width/3*2 , height);
        }

        if(type == 1){
            //对角线与反对角线
            lines[4] = new Rect(0 , 0 , width , height);
            lines[5] = new Rect(0 , height , width , 0);

        }
        postInvalidate();
    }

    public void showFaceRect(boolean b){
        // A repeated value does nothing. Hiding clears every face box, and faceCount is reset
        // either way, so stale faces stay cleared until setface runs.
        if(isShowFaceRect == b) return;
        if(!b){
            for (CameraFace face : faceList) {
                face.clearRectF();
            }
        }

        faceCount = 0;

        isShowFaceRect = b;
        postInvalidate();
    }

    /**
     * The Double arguments are unboxed, so they must be non-null. If every edge is within 5 px of
     * preObjectRect, the old box is kept, which filters out tracker jitter.
     */
    public void drawObjectRect(Double left , Double top , Double right , Double bottom){
        isObjectTracking = true;
        //跳帧绘制算法
        if(Math.abs(preObjectRect.left - left.floatValue()) < 5f
                && Math.abs(preObjectRect.top - top.floatValue()) < 5f
                && Math.abs(preObjectRect.right - right.floatValue()) < 5f
                && Math.abs(preObjectRect.bottom - bottom.floatValue()) < 5f){
            objectRectF = preObjectRect;
            postInvalidate();
            return;
        }

        // objectRectF is updated in place and preObjectRect then points at it, so the next call
        // compares against these values.
        objectRectF.left = left.floatValue();
        objectRectF.top = top.floatValue();
        objectRectF.right = right.floatValue();
        objectRectF.bottom = bottom.floatValue();
        preObjectRect = objectRectF;
        postInvalidate();
    }

    public void showObjectRect(boolean b){
        // Switching object mode either way discards the committed box by replacing it with a fresh
        // instance.
        if(isShowObjectRect != b){
            objectRectF = new RectF(0 , 0 , 0 , 0);
            isShowObjectRect = b;
            postInvalidate();
        }
    }

    public void clearObjectRect() {
        // Tracking state ends, and a fresh RectF means objects that still point at the old box
        // keep its old values.
        isObjectTracking = false;
        objectRectF = new RectF(0 , 0 , 0 , 0);
        postInvalidate();
    }


    /**
     * 在点击出现对焦框的时候先清理所有可拖动的辅助线
     * @param time
     */
    public void setStart_focus_time(long time ,boolean isShowCompensation) {
        Log.d(TAG, "setStart_focus_time: " + time + " , " + getWidth() + " , " + getHeight());
        if(surfaceHandler == null){
            surfaceHandler = new SurfaceHandler();
        }
        if(compensationInfo == null){
            compensationInfo = new CompensationInfo();
        }
        // Any pending clear is removed first, so a new tap restarts the timer instead of being cut
        // short by an older one.
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        isReadyChangeCompensation = isShowCompensation;
        if(!isShowCompensation){
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
        }else if(time == 0){
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND , 1000);
        }else {
            this.isShowCompensation = false;
            compensationInfo.setProgress(0.5f);
            start_focus_time = time;
            start_focus_point.set((int)downX , (int)downY);
            initCompensationInfo(downX , downY ,degress);
            // Pending ticks are removed before one is posted, so only one frame loop runs at a
            // time.
            surfaceHandler.removeMessages(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 4000);//4秒后清除对焦框
        }

        //在点击出现对焦框的时候先清理所有可拖动的辅助线
        clearFocusRect();
        postInvalidate();
    }

    /**
     * 在点击出现对焦框的时候先清理所有可拖动的辅助线
     * @param time create time
     * @param isShowCompensation 是否开启曝光补偿
     * @param downX down X location
     * @param downY down Y location
     */
    public void setStart_focus_time(long time ,boolean isShowCompensation , float downX , float downY) {
        Log.d(TAG, "setStart_focus_time: " + time + " , " + getWidth() + " , " + getHeight());
        this.downX = downX;
        this.downY = downY;
        if(surfaceHandler == null){
            surfaceHandler = new SurfaceHandler();
        }
        if(compensationInfo == null){
            compensationInfo = new CompensationInfo();
        }
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        isReadyChangeCompensation = isShowCompensation;
        if(!isShowCompensation){
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
        } else if(time == 0){
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND , 1000);
        }else {
            this.isShowCompensation = false;
            this.compensationInfo.setProgress(0.5f);
            start_focus_time = time;
            start_focus_point.set((int)this.downX , (int)this.downY);
            initCompensationInfo(this.downX , this.downY , degress);
            surfaceHandler.removeMessages(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 4000);//4秒后清除对焦框
        }

        //在点击出现对焦框的时候先清理所有可拖动的辅助线
        clearFocusRect();
        postInvalidate();
    }

    /**
     * Removing every message here halts the self-reposting frame loop and any pending clear.
     */
    public void removeHandler() {
        if(surfaceHandler != null){
            surfaceHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The existing RectF objects are zeroed in place, so the array keeps the same instances that
     * setFocusRect later fills.
     */
    public void clearFocusRect(){
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = getFocusRectF(focusRectF[i],0,0,0,0);
        }
        postInvalidate();
    }

    /**
     * Geometry of the compensation slider: a segment from start to stop, with middle as the
     * handle's position on it. progress is the base value the next drag adds its offset to; 0.5 is
     * the centre.
     */
    private class CompensationInfo{
        private float startX;
        private float startY;
        private float stopX;
        private float stopY;
        private float middleX;
        private float middleY;
        private float progress = 0.5f;

        public float getMiddleX() {
            return middleX;
        }

        public float getMiddleY() {
            return middleY;
        }

        public float getProgress() {
            return progress;
        }

        public float getStartX() {
            return startX;
        }

        public float getStartY() {
            return startY;
        }

        public float getStopX() {
            return stopX;
        }

        public float getStopY() {
            return stopY;
        }

        public void setMiddleX(float middleX) {
            this.middleX = middleX;
        }

        public void setMiddleY(float middleY) {
            this.middleY = middleY;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

        public void setStartY(float startY) {
            this.startY = startY;
        }

        public void setStopX(float stopX) {
            this.stopX = stopX;
        }

        public void setStopY(float stopY) {
            this.stopY = stopY;
        }
    }

    /**
     * Returns when faceList is empty. A selected face with zero width or height first takes the
     * first face's box and id. Tracking then starts only when no face was tap-selected and the id
     * is still -1. cameraRender must have been set through setCameraRender before this runs.
     */
    public void startTrackAndRecorder(){
        if(faceList.length < 1 ){
            return;
        }
        if (selectedFace.getLeft()==selectedFace.getRight() || selectedFace.getTop()==selectedFace.getBottom()) {
            selectedFace.resetRectF(faceList[0].getRectF(),faceList[0].getId());
        }
        if(!isSelectedFaceRect && selectedFace.getId() == -1){
            objectRectF.left=selectedFace.getLeft();
            objectRectF.top=selectedFace.getTop();
            objectRectF.right=selectedFace.getRight();
            objectRectF.bottom=selectedFace.getBottom();

            PreviewThread.getInstance().initTracker();
            cameraRender.startPreviewThread();
        }
    }

    /**
     * 找到并选中画面中点击到的人脸，计算出中心点的位置，用于之后的中心点跟踪
     * @param x
     * @param y
     */
    public void findClickCameraFace(float x, float y) {
        Log.d(TAG, "findClickCameraFace : " + x + " , " + y + " , " + selectedFace.toString() + " , " + objectRectF.toString());
        if(selectedFace.getId() != -1 
            && x >= selectedFace.getLeft() && x <= selectedFace.getRight()
            && y >= selectedFace.getTop() && y <= selectedFace.getBottom()){
            // 选中人影范围
            Log.d(TAG, "findClickCameraFace: ---------------------------------");
            isSelectedFaceRect = false;
            isClickInId = false;
            selectedFace.clearRectF();
            return;
        }

        if(isDrawObjectInFaveMode
                && x >= objectRectF.left && x <= objectRectF.right
                && y >= objectRectF.top && y <= objectRectF.bottom){
            //选中物体识别范围
            isSelectedFaceRect = false;
            return;
        }

        boolean isNotFindedFace = true;
        for (CameraFace face : faceList) {
            if(!(x < face.getLeft() 
                || x > face.getRight() 
                || y < face.getTop()
                || y > face.getBottom())){
                
                // A face with id -1 still counts as a hit and sets the selection flags, but leaves
                // selectedFace unchanged.
                if(face.getId()!=-1){
                    if (selectedFace.getId()==face.getId()){
                        selectedFace.resetRectF(face.getRectF(),-1);
                    }else {
                        selectedFace.resetRectF(face.getRectF(),face.getId());
                    }
                }
                
                isSelectedFaceRect = true;
                isClickInId = true;
                isNotFindedFace = false;
            }
        }

        //点击比较稳定
        if(Math.abs(x - downX) <= 5 && Math.abs(y - downY) <= 5){
            if(isNotFindedFace){
                if(isNotClickFocus(x ,y) && controlViewInterfaceLisener != null){
                    controlViewInterfaceLisener.onFocus(x , y);
                }
            }
        }

    }

    /**
     * 点击点是否离视图边缘足够远，能够完整显示对焦框
     * @param x 点击点、释放点x轴
     * @param y 点击点、释放点y轴
     * @return 是否在可对焦区域内
     */
    private boolean isNotClickFocus(float x , float y) {
        // The margin is 1.5 times the 40 dp focus radius. At density 3 that is 120.5 × 1.5 =
        // 180.75 px, and the tap must be at least that far from every edge.
        float offset = (40 * scale + 0.5f) * 3 / 2;
        float xla = x - offset;
        float yla = y - offset;
        float gx = getWidth();
        float gy = getHeight();
        return !(xla < 0 || yla < 0 || x > gx - offset || y > gy - offset);
    }

    /**
     * 拖动曝光补偿控制条
     * @param currentX 当前点x轴
     * @param currentY 当前点y轴
     * @param isReadyChanged 横竖屏切换时，重新绘制
     * @param degress 旋转角度
     */
    private void moveFocusCompensation(float currentX , float currentY , boolean isReadyChanged , int degress) {
        if (compensationInfo == null) {
            surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
            return;
        }
        //从新设置定时间
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);//先清除消息队列中累积的消息，从新定时
        float offsetX = 0;
        float offsetY = 0;
        moveCompensationX = currentX;
        moveCompensationY = currentY;
        offsetX = this.downX - currentX;
        offsetY = this.downY - currentY;
        float f = offsetX / getWidth();
        float factor = 2;//灵敏度
        if(!isReadyChanged){
            // At 0° and 180° the vertical drag over the view height is used; otherwise the
            // horizontal drag over the width. For example, at 0° with height 2000, a 250 px upward
            // move gives 0.125 × 2 = 0.25, so a base of 0.5 becomes 0.75.
            if(degress == 0 || degress == 180){
                f = offsetY / getHeight();
            }

            this.progress = f * factor;
            float offsetDuration = progress + this.compensationInfo.getProgress();
            this.progress = offsetDuration;
        }else {
            int currentCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();

            // For example, a compensation of 6 with a duration of 24 gives 0.75, or 0.25 at 180°
            // and 270°, where the slider runs the other way.
            if(degress == 180 || degress == 270){
                this.progress = 0.5f - (currentCompensation / compensationDuration);
            }else {
                this.progress = 0.5f + (currentCompensation / compensationDuration);
            }
        }


        // Clamped so that the handle stays on the segment and the compensation sent stays within
        // half the range either way.
        if(this.progress > 1){
            this.progress = 1;
        }else if(this.progress < 0){
            this.progress = 0;
        }
        // The handle is placed by interpolating from stop back toward start. At 0° with startY
        // 100, stopY 400 and progress 0.75, middleY = 400 − 300 × 0.75 = 175.
        if(degress == 0){
            float totalProgress = this.compensationInfo.getStopY() - this.compensationInfo.getStartY();
            this.compensationInfo.setMiddleY(this.compensationInfo.getStopY() - totalProgress * progress);
        }else if(degress == 270){
            float totalProgress = this.compensationInfo.getStartX() - this.compensationInfo.getStopX();
            this.compensationInfo.setMiddleX(this.compensationInfo.getStartX() - totalProgress * progress);
        }else if(degress == 90){
            float totalProgress = this.compensationInfo.getStopX() - this.compensationInfo.getStartX();
            this.compensationInfo.setMiddleX(this.compensationInfo.getStopX() - totalProgress * progress);
        }else {
            float totalProgress = this.compensationInfo.getStartY() - this.compensationInfo.getStopY();
            this.compensationInfo.setMiddleY(this.compensationInfo.getStartY() - totalProgress * progress);
        }

        // The int cast truncates toward zero, so with a duration of 24 a progress of 0.63 sends 3.
        // The sign is flipped at 180° and 270°. Exactly 0.5 sends 0.
        if(this.progress == 0.5f){
            M2Camera2.getInstance().setCompensation(0);
        }else {
            if(degress == 180 || degress == 270){
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (0.5f - progress)));
            }else {
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (progress - 0.5f)));
            }
        }

        if(compensationBitmap != null){
            float offset = compensationBitmap.getWidth() + 2;
            offset /= 2.0;
            compensationBitmapRect = new RectF(this.compensationInfo.getMiddleX() - offset
                    , this.compensationInfo.getMiddleY() - offset
                    , this.compensationInfo.getMiddleX() + offset
                    , this.compensationInfo.getMiddleY() + offset);
        }
        // Only a touch drag of more than 50 px turns on the progress line; rotations leave
        // isShowCompensation unchanged.
        if((Math.abs(downX - currentX) > 50 || Math.abs(downY - currentY) > 50)
                && !isReadyChanged){
            isShowCompensation = true;
            if(!isBitmapPress){
                if(compensationBitmap != null && !compensationBitmap.isRecycled()){
                    compensationBitmap.recycle();
                    compensationBitmap = null;
                }
                try {
                    isBitmapPress = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Touch drags already call postInvalidate in onTouchEvent, so a redraw is only requested
        // here for the rotation path.
        if(isReadyChanged) postInvalidate();
    }


    /**
     * Writes the four edges in place and returns the same instance, so callers keep the existing
     * objects.
     */
    private RectF getFocusRectF(RectF rectF, float left, float top, float right, float bottom) {
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

    /**
     * 物体跟踪框
     */
    public RectF getCurrentObjectRect() {
        return this.objectRectF;
    }

    /**
     * The radius pulses from 40 dp to 45 dp and back to 40 dp over the first 500 ms, then stays at
     * 40 dp; a start time in the future leaves it at 40 dp. At density 2 it runs 80.5, then 85.5
     * at 125 ms, then 90.5 at 250 ms, then back down.
     */
    public RectF[] setFocusRect(RectF[] inputRectF, Point startPoint, long time , float scale){

        long time_elapsed = System.currentTimeMillis() - time;

        int offset = 40;
        float roundRadius = offset * scale + 0.5f;
        float changed_roundRadius = 45 * scale + 0.5f;

        if(time_elapsed > 0){
            float half_focus = 1 / 2.0f ;
            float phrase = time_elapsed / 500.0f;
            if(phrase > 1){
                phrase = 1 ;
            }
            if(phrase < half_focus){
                roundRadius = (1-phrase /(1/2.0f))*roundRadius + (phrase /(1/2.0f))*changed_roundRadius;
            }else{
                phrase = (phrase-half_focus)/half_focus;
                roundRadius = (1 - phrase)*changed_roundRadius + phrase*roundRadius;
            }
        }

        // The radius is truncated to whole pixels. Each segment runs from a corner to half the
        // radius from the centre; for example, radius 80 at x 500 gives segment 0 from x 420 to
        // 460.
        offset = (int) roundRadius;
        float half = 0.5f * offset;   //角线端点到中心的偏移为半径的一半
        int px = startPoint.x;
        int py = startPoint.y;
        //四个角落的横线
        //left top
        getFocusRectF(inputRectF[0],
                px - offset, py - offset,px - half, py - offset);
        //right top
        getFocusRectF(inputRectF[1],
                px + half, py - offset,px + offset, py - offset);
        //left bottom
        getFocusRectF(inputRectF[2],
                px - offset, py + offset,px - half, py + offset);
        //right bottom
        getFocusRectF(inputRectF[3],
                px + half, py + offset,px + offset, py + offset);

        //四个角落的竖线
        getFocusRectF(inputRectF[4],
                px - offset, py - offset,px - offset, py - half);
        getFocusRectF(inputRectF[5],
                px - offset, py + half,px - offset, py + offset);
        getFocusRectF(inputRectF[6],
                px + offset, py - offset,px + offset, py - half);
        getFocusRectF(inputRectF[7],
                px + offset, py + half,px + offset, py + offset);
        return inputRectF;
    }

    public void onFrameAvailable(long time_elapsed) {
        // 生成对焦框
        focusRectF = setFocusRect(focusRectF,start_focus_point, start_focus_time, scale);

        // Update the radius based on the time elapsed since focusing started
        float min_roundRadius = (float) (40 * scale + 0.5f);
        float max_roundRadius = (float) (45 * scale + 0.5f);
        if (time_elapsed > 0) {
            // Calculate the phase of the animation cycle (0.0 to 1.0)
            float animation_duration = 500.0f;
            float phase = (float) time_elapsed / animation_duration;
            if (phase > 1) {
                phase = 1;
            }
            // Update the radius based on the current phase of the animation cycle
            if (phase < 0.5f) {
                phase = phase * 2.0f;
                focusRoundRadius = (1.0f - phase) * min_roundRadius + phase * max_roundRadius;
            } else {
                phase = (phase - 0.5f) * 2.0f;
                focusRoundRadius = (1.0f - phase) * max_roundRadius + phase * min_roundRadius;
            }
            // For example, a radius of 90.5 gives a centre circle of about 22.6 px.
            focusRoundRadius_Orange = focusRoundRadius / 4.0f;
        }
        // Request a redraw on the next frame (a zero-delay repost spins the main thread)
        surfaceHandler.sendEmptyMessageDelayed(MSG_POSTINVALIDATE, 16);
    }


    /**
     * Places the slider just outside the brackets, 1.5 × (40 dp + 0.5) from the tap, with the
     * middle level with the tap so that the handle starts at progress 0.5. At density 2 the offset
     * is 120.75, and a tap at (500,800) at 0° in a 1080-wide view gives a vertical line at x
     * 620.75 from y 679.25 to 920.75.
     */
    private void initCompensationInfo(float downX , float downY , int degress){
        initCompensationX = downX;
        initCompensationY = downY;
        float offset = (40 * scale + 0.5f) * 3 / 2;
        float currentX = downX + offset;
        Log.d(TAG, "initCompensationInfo: " + downX + " , " + currentX + " , " + degress);
        // At 0° the line is vertical, to the right of the tap unless that reaches the view width,
        // in which case it goes to the left. It starts at the top and stops at the bottom.
        if(degress == 0){
            if(currentX >= getWidth()){
                compensationInfo.setStartX(downX - offset);
                compensationInfo.setStopX(downX - offset);
                compensationInfo.setMiddleX(downX - offset);
            }else {
                compensationInfo.setStartX(downX + offset);
                compensationInfo.setStopX(downX + offset);
                compensationInfo.setMiddleX(downX + offset);
            }
            compensationInfo.setStartY(downY - offset);
            compensationInfo.setStopY(downY + offset);
            compensationInfo.setMiddleY(downY);
        }else if(degress == 270){
            float downYa = downY + offset;
            if(downYa >= getHeight()){
                compensationInfo.setStartY(downY - offset);
                compensationInfo.setStopY(downY - offset);
                compensationInfo.setMiddleY(downY - offset);
            }else {
                compensationInfo.setStartY(downYa );
                compensationInfo.setStopY(downYa );
                compensationInfo.setMiddleY(downYa);
            }
            compensationInfo.setStartX(currentX);
            compensationInfo.setStopX(downX - offset);
            compensationInfo.setMiddleX(downX);
        }else if(degress == 90){
            float downYs = downY - offset;
            if(downYs <= 0){
                compensationInfo.setStartY(downY + offset);
                compensationInfo.setStopY(downY + offset);
                compensationInfo.setMiddleY(downY + offset);
            }else {
                compensationInfo.setStartY(downYs);
                compensationInfo.setStopY(downYs);
                compensationInfo.setMiddleY(downYs);
            }
            compensationInfo.setStartX(downX - offset);
            compensationInfo.setStopX(currentX);
            compensationInfo.setMiddleX(downX);
        }else {
            float downXs = downX - offset;
            if(downXs <= 0){
                compensationInfo.setStartX(currentX);
                compensationInfo.setStopX(currentX);
                compensationInfo.setMiddleX(currentX);
            }else {
                compensationInfo.setStartX(downXs);
                compensationInfo.setStopX(downXs);
                compensationInfo.setMiddleX(downXs);
            }
            compensationInfo.setStartY(downY + offset);
            compensationInfo.setStopY(downY - offset);
            compensationInfo.setMiddleY(downY);
        }
        if(compensationBitmap != null && !compensationBitmap.isRecycled()){
            compensationBitmap.recycle();
            compensationBitmap = null;
        }
        try {
            if(compensationBitmap == null)return;
            isBitmapPress = false;
            float off = compensationBitmap.getWidth() + 2;
            Log.d(TAG, "initCompensationInfo:----- " + compensationInfo.getMiddleX());
            off /= 2.0;
            compensationBitmapRect = new RectF(this.compensationInfo.getMiddleX() - off
                    , this.compensationInfo.getMiddleY() - off
                    , this.compensationInfo.getMiddleX() + off
                    , this.compensationInfo.getMiddleY() + off);
        } catch (Exception e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    /**
     * Orders two corner points into a valid rectangle; for example, (300,400) and (100,150) give
     * (100,150,300,400).
     */
    private RectF getRect(float sx, float sy, float ex, float ey) {
        float left, right, top, bottom;
        if (sx > ex) {
            left = ex;
            right = sx;
        } else {
            left = sx;
            right = ex;
        }
        if (sy < ey) {
            top = sy;
            bottom = ey;
        } else {
            top = ey;
            bottom = sy;
        }
        return new RectF(left, top, right, bottom);
    }

    /**
     * Face boxes within 6 px of a surface edge are drawn as zeroRectF. Other boxes fall back to
     * zeroRectF only when an edge lies exactly on 0 or on the full surface size. The surface size
     * is read again on every call.
     */
    private void drawCanvas(RectF rectF , Canvas canvas , Paint paint ,boolean isFace){
        surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();
        if(isFace){
            if(rectF.top < 6 || rectF.left < 6 || rectF.right > (surfaceSize.getWidth() - 6) || rectF.bottom > (surfaceSize.getHeight() - 6)){
                canvas.drawRoundRect(zeroRectF, 10, 10, paint);
            }else {
                canvas.drawRoundRect(rectF, 10, 10, paint);
            }
        }else {
            if(rectF.top == 0 || rectF.left == 0 || rectF.right == (surfaceSize.getWidth()) || rectF.bottom == (surfaceSize.getHeight())){
                canvas.drawRoundRect(zeroRectF, 10, 10, paint);
            }else {
                canvas.drawRoundRect(rectF, 10, 10, paint);
            }
        }
    }

    /**
     * Keeps a fixed 10-slot buffer that is created once. Input boxes are copied by value, so the
     * caller can reuse its array. Null empties every slot; past the input's length, or past 10,
     * slots are zeroed or ignored.
     */
    public void drawGesturesRect(GesturesInfo[] gesturesInfos){

        int maxSize=10;
        if (this.gesturesInfos == null) {
            this.gesturesInfos=new GesturesInfo[maxSize];
            for (int i = 0; i < this.gesturesInfos.length; i++) {
                this.gesturesInfos[i]=new GesturesInfo();
            }
        }
        if (gesturesInfos==null){
            for (int i = 0; i < maxSize; i++) {
                this.gesturesInfos[i].rectF.set(0,0,0,0);
            }
            postInvalidate();
            return;
        }
        for (int i = 0; i < maxSize; i++) {
            if(i < gesturesInfos.length){
                this.gesturesInfos[i].rectF.set(gesturesInfos[i].rectF.left, gesturesInfos[i].rectF.top,
                        gesturesInfos[i].rectF.right, gesturesInfos[i].rectF.bottom);
                this.gesturesInfos[i].label=gesturesInfos[i].label;
                this.gesturesInfos[i].score=gesturesInfos[i].score;
            }else {
                this.gesturesInfos[i].rectF.set(0,0,0,0);
            }
        }
        postInvalidate();
    }

    /**
     * Slots are zeroed but stay allocated, so drawObjectDetectRect can reuse them. The selection
     * is reset either way.
     */
    public void clearObjectDetectRect(){
        if(objectDetectInfos != null){
            for (int i = 0; i < objectDetectInfos.length; i++) {
                objectDetectInfos[i].rectF.set(0,0,0,0);
            }
            postInvalidate();
        }

        selectedObjectIndex = -1;
    }

    /**
     * Uses the same 10-slot scheme as drawGesturesRect, but copies only the box and label. Input
     * entries and their rectF must be non-null.
     */
    public void drawObjectDetectRect(GesturesInfo[] gesturesInfos){
        int maxSize=10;
        if (this.objectDetectInfos == null) {
            // Filled before it is shared: the detection thread and the main thread both come here.
            GesturesInfo[] infos=new GesturesInfo[maxSize];
            for (int i = 0; i < infos.length; i++) {
                infos[i]=new GesturesInfo();
            }
            this.objectDetectInfos=infos;
        }
        if (gesturesInfos==null){
            realObjectCount = 0;
            for (int i = 0; i < objectDetectInfos.length; i++) {
                objectDetectInfos[i].rectF.set(0,0,0,0);
            }
            postInvalidate();
            return;
        }
        for (int i = 0; i < maxSize; i++) {
            if(i < gesturesInfos.length){
                this.objectDetectInfos[i].rectF.set(gesturesInfos[i].rectF.left, gesturesInfos[i].rectF.top,
                        gesturesInfos[i].rectF.right, gesturesInfos[i].rectF.bottom);
                this.objectDetectInfos[i].label=gesturesInfos[i].label;
            }else {
                this.objectDetectInfos[i].rectF.set(0,0,0,0);
            }
        }
        // This counts every input, even past 10. With exactly one detection and camera id 1, that
        // detection is selected automatically.
        realObjectCount = gesturesInfos.length;
        boolean isFrifter = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        if(realObjectCount == 1 && isFrifter){
            selectedObjectIndex = 0;
        }
        postInvalidate();
    }

    /**
     * Runs only while tracking. The box is zeroed in place, so anything that still points at this
     * instance sees it empty too.
     */
    public void autoCloseTrackObject(){
        if(!isObjectTracking) return;
        objectRectF.set(0,0,0,0);
        if(onObjectTrackListener != null){
            onObjectTrackListener.onCloseTrack();
        }
    }

    /**
     * Returns if nothing has been detected yet or tracking is already running. Slots with positive
     * width and height are counted as real detections. onObjectTrackListener is called here
     * without a null check, so it must be set.
     */
    public void autoTrackObject() {
        if(objectDetectInfos == null || isObjectTracking){
            Log.e(TAG, "autoTrackObject: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos = " + objectDetectInfos + " , isObjectTracking = " + isObjectTracking );
            return;
        }

        int length = 0;
        for (GesturesInfo info : objectDetectInfos) {
            if(info.rectF.width() > 0 && info.rectF.height() > 0){
                length ++;
            }
        }
        Log.d(TAG, "autoTrackObject: length = " + length + " , selectedObjectIndex = " + selectedObjectIndex);
        // With no detections, a square is centred in the view with a half-side of a quarter of the
        // shorter side. A 1080x1920 view gives (270, 690, 810, 1230).
        if(length == 0){
            //自动设置物体跟踪框位置&大小
            float left = getWidth() / 2;
            float top = getHeight() / 2;
            float offset = getWidth() > getHeight()? getHeight() : getWidth();
            offset /= 4;
            objectRectF.set(left - offset, top - offset, left + offset, top + offset);
            onObjectTrackListener.onStartTrack();
            return;
        }

        // When the selected index points past the real detections, nothing is started.
        if(length <= selectedObjectIndex)return;

        int cameraId = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId();
        boolean isFrifter = cameraId == 1;
        int index = selectedObjectIndex < 0 ? 0 : selectedObjectIndex;
        objectRectF.set(objectDetectInfos[index].rectF.left
                , objectDetectInfos[index].rectF.top
                , objectDetectInfos[index].rectF.right
                , objectDetectInfos[index].rectF.bottom);
        onObjectTrackListener.onStartTrack();
        if(selectedObjectIndex < 0 && isFrifter){
            selectedObjectIndex = 0;
        }
    }

    //切换选中的识别物体
    public void changeSelectedObjectIndex() {
        if(objectDetectInfos == null || objectDetectInfos.length <= selectedObjectIndex || isObjectTracking){
            Log.e(TAG, "autoTrackObject: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos = " + objectDetectInfos + " , isObjectTracking = " + isObjectTracking );
            return;
        }

        Log.d(TAG, "changeSelectedObjectIndex: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos.length = " + objectDetectInfos.length + " , isObjectTracking = " + isObjectTracking);

        boolean temp = isObjectTracking;
        if(selectedObjectIndex == -1){
            selectedObjectIndex = 0;
        }else {
            selectedObjectIndex ++;
        }
        if(selectedObjectIndex >= realObjectCount || selectedObjectIndex >= objectDetectInfos.length){
            selectedObjectIndex = 0;
        }
        if(onObjectTrackListener != null){
            onObjectTrackListener.onCompelStopTrack(objectDetectInfos[selectedObjectIndex].rectF);
        }
        if(!temp || onObjectTrackListener == null)return;
        objectRectF.set(objectDetectInfos[selectedObjectIndex].rectF.left
                , objectDetectInfos[selectedObjectIndex].rectF.top
                , objectDetectInfos[selectedObjectIndex].rectF.right
                , objectDetectInfos[selectedObjectIndex].rectF.bottom);
        onObjectTrackListener.onStartTrack();
    }

    /**
     * Hit-tests the close icon. The release must fall within half the icon's width and height of
     * the committed box's top-right corner. A hit zeroes the box and returns true, so onTouchEvent
     * skips the face lookup.
     */
    private boolean clickObjectDetectRectF(float downX , float downY , float x, float y) {
        if(trackBitmap == null || objectRectF == null)return false;

        if(objectRectF != null
                && objectRectF.width() > 0
                &&Math.abs(x-objectRectF.right)< trackBitmap.getWidth()/2
                &&Math.abs(y-objectRectF.top)< trackBitmap.getHeight()/2)
        {
            objectRectF.set(0,0,0,0);
            if(onObjectTrackListener != null){
                onObjectTrackListener.onCloseTrack();
            }
            return true;
        }
        return false;
    }

    /**
     * 提供给相机执行关闭物体识别框方法的回调接口
     */
    public interface OnObjectTrackListener{
        void onStopTrack();
        void onStartTrack();
        void onCloseTrack();
        void onCompelStopTrack(RectF objectRectF);
        void onChangeObjectTouchMove(boolean b);
        void onStopDetectObject();
    }

    public void setOnObjectTrackListener(OnObjectTrackListener onObjectTrackListener) {
        this.onObjectTrackListener = onObjectTrackListener;
    }

    /**
     * 提供给相机的触摸与对焦回调接口
     */
    public interface ControlViewInterfaceLisener{
        void onTouchDownGLView();
        void onTouchUpGLView();
        void onFocus(float x, float y);
        void onDetectObjectAreaTooSmall();
    }

    public void setControlViewInterfaceLisener(ControlViewInterfaceLisener controlViewInterfaceLisener) {
        this.controlViewInterfaceLisener = controlViewInterfaceLisener;
    }

    public void setSelectedFaceRect(boolean selectedFaceRect) {
        isSelectedFaceRect = selectedFaceRect;
    }

    public CameraFace getSelectedFace() {
        return selectedFace;
    }

    /**
     * The reference is stored, and later taps change it in place through resetRectF and
     * clearRectF, so the caller's object changes too.
     */
    public void setSelectedFace(CameraFace selectedFace) {
        this.selectedFace = selectedFace;
    }

    public void drawSimplePose(boolean b) {
        isClearSimplePose = b;
        postInvalidate();
    }
    boolean isClearSimplePose;

    public void drawFaceDetect(boolean b) {
        // Passing true also sets the landmark engine's face size to 0.
        if(b) LandmarkEngine.getInstance().setFaceSize(0);
        isClearFaceDetect = b;
        postInvalidate();
    }
    boolean isClearFaceDetect;


    public boolean isSelectedFaceRect() {
        return isSelectedFaceRect;
    }

    public boolean isClickInId() {
        return isClickInId;
    }

    public void setClickInId(boolean clickInId) {
        isClickInId = clickInId;
    }

    public CameraRender getCameraRender() {
        return cameraRender;
    }

    public void setCameraRender(CameraRender cameraRender) {
        this.cameraRender = cameraRender;
    }

    public boolean isDrawObjectInFaveMode() {
        return isDrawObjectInFaveMode;
    }

    public void setDrawObjectInFaveMode(boolean drawObjectInFaveMode) {
        isDrawObjectInFaveMode = drawObjectInFaveMode;
    }

    public void setDrawObjectDetectInfos(boolean drawObjectDetectInfos) {
        isDrawObjectDetectInfos = drawObjectDetectInfos;
    }

    public void setHasconnect(boolean hasconnect) {
        this.hasconnect = hasconnect;
    }

    public int getFrameleng() {
        return frameleng;
    }

    /**
     * The private constructor means only this view creates the listener; others get it through
     * getMyOnGLSurfaceViewListener. onClearDraw shows or hides the grid lines.
     */
    public class MyOnGLSurfaceViewListener implements OnGLSurfaceViewListener{

        private MyOnGLSurfaceViewListener() {}

        @Override
        public void onClearDraw(boolean b) {
            Log.d(TAG, "onClearDraw: value = " + b);
            clearDrawLines = b;
            postInvalidate();
        }
    }

    public MyOnGLSurfaceViewListener getMyOnGLSurfaceViewListener() {
        return myOnGLSurfaceViewListener;
    }
}
