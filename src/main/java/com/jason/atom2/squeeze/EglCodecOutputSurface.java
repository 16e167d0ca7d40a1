/*
 * Routes frames from a producer through a GL filter into an encoder's input surface. Frames
 * written to the Surface from getmOutputSurface land in a SurfaceTexture bound to a GL texture.
 * onFrameAvailable flags each one, and awaitImg waits for that flag and latches the image. onDraw
 * then clears the current surface, runs queued tasks and draws the texture with GPUImageFilter,
 * using a fixed vertex buffer and rotation-dependent texture coordinates. Two EglCore objects
 * share one context: one holds an offscreen surface used while creating GL objects, and the other
 * a window surface on the encoder Surface, which setTimesEglSurfaceTimestamp stamps and
 * swapBuffers presents.
 */
package com.jason.atom2.squeeze;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.jason.atom2.encoder.EglCore;
import com.jason.atom2.encoder.OffscreenSurface;
import com.jason.atom2.encoder.WindowSurface;
import com.jason.atom2.filter.GPUImageFilter;
import com.jason.atom2.filter.OpenGLUtils;
import com.jason.atom2.filter.Rotation;
import com.jason.atom2.filter.TextureRotationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = "ECOS" ;
	private EglCore eglCore;
	private EglCore eglCoreEncode;
	private Surface mOutputSurface ;

	private OffscreenSurface mEGLSurface;
	private WindowSurface mEncodeEGLSurface;
	private SurfaceTexture mSurfacetexture;

	private Object mFrameSyncObject = new Object();     // guards mFrameAvailable
	/**
	 * Set on the SurfaceTexture callback thread and cleared by awaitImg; at most one frame may be
	 * pending, since a second arrival before awaitImg consumes the first makes onFrameAvailable
	 * throw.
	 */
	private boolean mFrameAvailable;

	private int textureId;
	private GPUImageFilter gpuImageFilter;
	private IntBuffer mIntBuffer;

	private int mWidth;
	private int mHeight;
	protected FloatBuffer mGLCubeBuffer;
	protected FloatBuffer mGLTextureBuffer;
	/**
	 * Tasks that need the GL context, queued from any thread and drained at the start of the next
	 * onDraw.
	 */
	private final Queue<Runnable> mRunOnDraw;

	/**
	 * Sets up an offscreen render surface and an encoder window surface that share one EGL context.
	 */
	public EglCodecOutputSurface(EGLContext CurrentEGLContext ,Surface surface, int width, int height ,Rotation rotation) {

		mWidth = width;
		mHeight = height;
		Log.d(TAG, "EglCodecOutputSurface: "+mWidth+" , "+mHeight);
		mRunOnDraw = new LinkedList<>() ;

		// eglSetup must run first, and its offscreen surface is made current so that setup can
		// create the texture and initialise the filter inside the shared context.
		eglSetup(CurrentEGLContext ,surface);
		mEGLSurface.makeCurrent();
		setup();


		// Four bytes per float, direct and in native order as GL vertex pointers need; position(0)
		// rewinds after the put so drawing starts at the first vertex.
		mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);

		// A null rotation falls back to the unrotated texture coordinates.
		if (rotation != null){
			mGLTextureBuffer = getTextureFloatBuffer(rotation);
		}else{
			mGLTextureBuffer = getTextureFloatBuffer(Rotation.NORMAL);
		}

	}

	public void eglSetup(EGLContext CurrentEGLContext , Surface surface) {
		//Create a new EGL context and recording surface.
		if (CurrentEGLContext == null){
			eglCore = new EglCore();
		}else {
			eglCore = new EglCore(CurrentEGLContext ,1);
		}
		mEGLSurface = new OffscreenSurface(eglCore, mWidth, mHeight);

		// The encode core shares the render core's context, so the texture and filter program
		// created in setup are usable while the window surface is current.
		eglCoreEncode = new EglCore(eglCore.getEGLContext() ,1);
		mEncodeEGLSurface = new WindowSurface(eglCoreEncode, surface ,false) ;
	}

	private void setup() {
		textureId = OpenGLUtils.createTextureObj();
		// Frames that producers render into mOutputSurface arrive in this SurfaceTexture, which is
		// bound to the texture name created above.
		mSurfacetexture = new SurfaceTexture(textureId);
		mOutputSurface = new Surface(mSurfacetexture);
		mSurfacetexture.setOnFrameAvailableListener(this);
		gpuImageFilter = new GPUImageFilter();
		gpuImageFilter.init();
		// Queued rather than called now, so the filter receives its output size on the first
		// onDraw.
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				if (gpuImageFilter != null)
					gpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
			}
		});
	}

	private void runAll(Queue<Runnable> queue) {
		// The queue's own lock is held for the whole drain, so runOnDraw calls from other threads
		// block until every queued task has run.
		synchronized (queue) {
			while (!queue.isEmpty()) {
				queue.poll().run();
			}
		}
	}

	private void runOnDraw(final Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.add(runnable);
		}
	}

	public void swapBuffers() {
		mEncodeEGLSurface.swapBuffers();
	}

	public void makeRenderSurfaceCurrent() {
		mEGLSurface.makeCurrent();
	}

	public void makeEncodeSurfaceCurrent() {
		mEncodeEGLSurface.makeCurrent();
	}

	public void awaitImg() {
		synchronized (mFrameSyncObject) {
			// The flag is re-checked after each wake; a wait that ends with no frame after 2.5
			// seconds throws, and an interrupt is rethrown unchecked.
			while (!mFrameAvailable) {
				try {
					// Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
					// stalling if it doesn't arrive.
					mFrameSyncObject.wait(2500);
					if (!mFrameAvailable) {
						throw new RuntimeException("frame wait timed out");
					}
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
			}
			// Cleared before updateTexImage so the next onFrameAvailable can set it again without
			// tripping its duplicate check.
			mFrameAvailable = false;
		}

		// Latch the data.
		mSurfacetexture.updateTexImage() ;

	}



	public void setTimesEglSurfaceTimestamp(long textureTimestampNs)
	{
		// Stamps the encoder window surface, the one swapBuffers presents, with a nanosecond time.
		mEncodeEGLSurface.setPresentationTime(textureTimestampNs) ;
	}

	/**
	 * Builds a fresh direct buffer of texture coordinates for the rotation; any value not listed
	 * gets the unrotated set, the same as NORMAL.
	 */
	public static FloatBuffer getTextureFloatBuffer(Rotation rotation){
		FloatBuffer textureBuffer;
		switch (rotation){
			case NORMAL:
				textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
				break;
			case ROTATION_90:
				textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_90);
				break;
			case ROTATION_180:
				textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_180);
				break;
			case ROTATION_270:
				textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_270);
				break;
			default:
				textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
				textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
				break;
		}
		return textureBuffer;
	}

	public void onDraw(){

		try {
			// Clears color, depth and stencil of whichever EGL surface is current, then runs
			// queued tasks before drawing so size changes apply to this frame.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
			runAll(mRunOnDraw);
			gpuImageFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
		}catch (Exception e){
			Log.e(TAG, "codec surface draw exception");
			e.printStackTrace();
		}
	}



	/**
	 * Writes the pixels as a quality-100 JPEG named by System.nanoTime() under AppMedia/yuv on
	 * external storage; pixelBuffer must be array-backed or array() throws, and its ints are
	 * copied into the ARGB_8888 bitmap in their in-memory byte order.
	 */
	public void createdBitmap(int w,int h,IntBuffer pixelBuffer){


		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(IntBuffer.wrap(pixelBuffer.array()));

		FileOutputStream fos = null;
		try {
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AppMedia/yuv/"+System.nanoTime()+".jpg");
			fos = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		}catch (Exception e){
			Log.e(TAG, "takeLightPainting: saveImage Exception");
			e.printStackTrace();
		}finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
			bmp.recycle();
		}

	}

	/**
	 * Discard all resources held by this class, notably the EGL context.
	 */
	public void release() {

		// Each resource is released in its own try, so one failure does not stop the rest;
		// surfaces go before the EGL cores that own them, and each core drops its current context
		// before release.
		try {
			if (mEGLSurface != null){
				mEGLSurface.release();
				mEGLSurface = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (mEncodeEGLSurface != null){
				mEncodeEGLSurface.release();
				mEncodeEGLSurface = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (mOutputSurface != null){
				mOutputSurface.release();
				mOutputSurface = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (mSurfacetexture != null){
				mSurfacetexture.release();
				mSurfacetexture = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (gpuImageFilter != null){
				gpuImageFilter.destroy();
				gpuImageFilter = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (eglCore != null){
				eglCore.makeNothingCurrent();
				eglCore.release();
				eglCore = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (eglCoreEncode != null){
				eglCoreEncode.makeNothingCurrent();
				eglCoreEncode.release();
				eglCoreEncode = null ;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * notifyAll wakes any thread blocked in awaitImg.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		synchronized (mFrameSyncObject) {
			if (mFrameAvailable) {
				throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
			}
			mFrameAvailable = true;
			mFrameSyncObject.notifyAll();
		}
	}

	public Surface getmOutputSurface() {
		return mOutputSurface;
	}

}
