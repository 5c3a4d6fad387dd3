/*
 * Draws the scanner viewfinder over the camera preview. It darkens the whole view, draws white
 * corner marks around the camera manager's framing rectangle and clears the inside of that
 * rectangle. It then draws fading dots for candidate code points mapped from preview coordinates.
 * setOrientation builds a matrix that onDraw applies to all of this drawing, and onDraw schedules
 * its own redraw every 80 ms so that dots shrink and expire.
 */
package com.dralenia.peig.quick_code;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dralenia.common.ApplicationUtils;
import com.dralenia.demo.lockiot.R;
import com.dralenia.peig.quick_code.camera.CameraManager;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.LinkedList;

public class ResultPointView extends View {
  
  private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
  private static final long ANIMATION_DELAY = 80L;
  private static final int CURRENT_POINT_OPACITY = 0xA0;
  /**
   * The list can reach 21 entries, because the trim in addPossibleResultPoint runs only when the
   * size exceeds 20, before the new point is added.
   */
  private static final int MAX_RESULT_POINTS = 20;
  private static final int POINT_SIZE = 6;
  /**
   * Each dot lives 250 ms after it is added and shrinks linearly over that time.
   */
  private static final long TIME_TO_LIVE = 250L;

  private CameraManager mCameraManager;
  private final LinkedList<ResultPointWrapper> mPossibleResultPoints = new LinkedList<ResultPointWrapper>();
  /**
   * Expired dots are collected here and removed after the loop, because removing them inside the
   * for-each would throw ConcurrentModificationException.
   */
  private final ArrayList<ResultPointWrapper> mToRemove = new ArrayList<ResultPointWrapper>();
  private final Paint mPaint;
  private final Paint mBorderPaint;
  private int mMaskColor;
  private int mLaserColor;
  private int mScannerAlpha;
  /**
   * Stays the identity until setOrientation is called, and onDraw applies it to the whole canvas.
   */
  private Matrix mMatrix = new Matrix();

  // This constructor is used when the class is built from an XML resource.
  public ResultPointView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    setup();
  }
    public ResultPointView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setup();
    }

    public ResultPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setup();
    }

    public void setCameraManager(CameraManager cameraManager) {
    mCameraManager = cameraManager;
  }
  
  /**
   * Requires setCameraManager to have been called and the framing rectangle to exist. The frame
   * center is moved to the origin, rotated by orientation degrees, and then moved to (nx, ny).
   */
  public void setOrientation(int orientation) {
      Rect frame = mCameraManager.getFramingRect();
	  mCameraManager.getConfigurationManager().getScreenResolution();

	  int dx = frame.centerX();
	  int dy = frame.centerY();
	  mMatrix.setTranslate(-dx, -dy);
	  mMatrix.postRotate(orientation);
	  int dy2 = ApplicationUtils.dpToPx(40, this.getContext());

	  // For 90 or 270 degrees the center's axes are swapped: with center (300,400) and orientation
	  // 90, nx is 400 and ny is 300 minus 40dp in pixels.
	  int nx = ((orientation % 180) == 0) ? frame.centerX(): frame.centerY();
	  int ny = ((orientation % 180) == 0) ? frame.centerY() + dy2 : frame.centerX() - dy2;

	  mMatrix.postTranslate(nx, ny);
  }
  
  /**
   * Shared by every constructor, so all three build the same paints and colors.
   */
  private final void setup(){
	  // Initialize these once for performance rather than calling them every time in onDraw().
	  mPaint.setColor(Color.LTGRAY);
	  
	  mMaskColor = 0x5f000000;
	  mLaserColor = 0x3fffffff;
	  mScannerAlpha = 0;
	  
	  mBorderPaint.setColor(
			  	getResources().getColor(R.color.white) );
	
	    // stroke color
	    mBorderPaint.setStyle(Paint.Style.STROKE);
	    mBorderPaint.setStrokeWidth(10);
	    
	    // Length of each corner mark in pixels: 56dp, which is 112 px at density 2.
	    mLength = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
  }
  
  private int mLength;
  
  @Override
  protected void onDraw(Canvas canvas) {
    if (mCameraManager == null) {
      return; // not ready yet, early draw before done configuring
    }
    Rect frame = mCameraManager.getFramingRect();
    if (frame == null) {
      return;
    }
    
    // Replaces the canvas matrix, so everything below is drawn in the rotated frame from
    // setOrientation.
    canvas.setMatrix(mMatrix);

    // draw grey overlay (mask)
    
    canvas.drawColor(mMaskColor);
    
    // draw borders
    canvas.drawLine(frame.left, frame.top, frame.left + mLength, frame.top, mBorderPaint);  //TLH
    canvas.drawLine(frame.left, frame.top, frame.left, frame.top + mLength, mBorderPaint);  //TLV
    canvas.drawLine(frame.right, frame.top, frame.right - mLength, frame.top, mBorderPaint);//TRH
    canvas.drawLine(frame.right, frame.top, frame.right, frame.top + mLength, mBorderPaint);//TRV
    canvas.drawLine(frame.left, frame.bottom, frame.left + mLength, frame.bottom, mBorderPaint);//BLH
    canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - mLength, mBorderPaint);//BLV
    canvas.drawLine(frame.right, frame.bottom, frame.right - mLength, frame.bottom, mBorderPaint);//BRH
    canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - mLength, mBorderPaint);//BRV

    // After the corner marks are drawn, the canvas is clipped to the frame and cleared there,
    // leaving a see-through hole inside the mask; the clip also confines the dots.
    canvas.clipRect(frame);
    // draw hole
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    
    // draw possible code points
    Rect previewFrame = mCameraManager.getFramingRectInPreview();
    // Maps preview coordinates to view coordinates: with a 600 px frame and a 300 px preview frame
    // the scale is 2, so preview x 50 is drawn at frame.left plus 100.
    float scaleX = frame.width() / (float) previewFrame.width();
    float scaleY = frame.height() / (float) previewFrame.height();
    
    int frameLeft = frame.left;
    int frameTop = frame.top;
    mPaint.setAlpha(CURRENT_POINT_OPACITY);
    synchronized(mPossibleResultPoints) {
      for(ResultPointWrapper resultPoint : mPossibleResultPoints) {
        canvas.drawCircle(
          frameLeft + (int) (resultPoint.mResultPoint.getX() * scaleX),
          frameTop + (int) (resultPoint.mResultPoint.getY() * scaleY),
          resultPoint.pointSize(),
          mPaint);
        // Expired dots are still drawn once, at size 1, before they are removed.
        if (!resultPoint.isAlive()) {
          mToRemove.add(resultPoint);
        }
      }
      mPossibleResultPoints.removeAll(mToRemove);
      mToRemove.clear();
    }
    
    // Request another update at the animation interval, but don't repaint the entire viewfinder mask.
    mPaint.setColor(mLaserColor);
    mPaint.setAlpha(SCANNER_ALPHA[mScannerAlpha]);
    mScannerAlpha = (mScannerAlpha + 1) % SCANNER_ALPHA.length;
    int middle = frame.height() / 2 + frame.top;
    
    // Redraws the frame area grown by POINT_SIZE on each side after 80 ms, which keeps dots
    // shrinking and being removed without outside calls.
    postInvalidateDelayed(ANIMATION_DELAY,
                          frame.left - POINT_SIZE,
                          frame.top - POINT_SIZE,
                          frame.right + POINT_SIZE,
                          frame.bottom + POINT_SIZE);
  }
  public void addPossibleResultPoint(ResultPoint point) {
    // Locks the same list that onDraw iterates, so an addition cannot interleave with drawing or
    // pruning.
    synchronized(mPossibleResultPoints) {
      if (mPossibleResultPoints.size() > MAX_RESULT_POINTS) {
        mPossibleResultPoints.removeLast();
      }
      mPossibleResultPoints.addFirst(new ResultPointWrapper(point));
    }
    postInvalidateDelayed(ANIMATION_DELAY);
  }
  public void showPossibleResultPoints() {
    invalidate();
  }
  private class ResultPointWrapper {
    ResultPoint mResultPoint;
    long mTimeToLive;
    public ResultPointWrapper(ResultPoint resultPoint) {
      mResultPoint = resultPoint;
      mTimeToLive = System.currentTimeMillis() + TIME_TO_LIVE;
    }
    public boolean isAlive() {
      return (mTimeToLive - System.currentTimeMillis()) > 0;
    }
    /**
     * Radius scales with time left: 125 ms left gives ratio 0.5 and radius 3, and 10 ms left
     * rounds to 0, so it is raised to 1.
     */
    public int pointSize() {
      long timeLeft = (mTimeToLive - System.currentTimeMillis());
      float ratio = (float) timeLeft / (float) TIME_TO_LIVE;
      int result = Math.round(POINT_SIZE * ratio);
      return Math.max(1, result);
    }
  }

}
