/*
 * Paints a drawable resource inside two arcs that start at 12 o'clock: an outer one swept by the
 * hour angle and a narrower inner one swept by the minute angle. The constructor decodes the image
 * and computes bounds and paints from its size only if decoding succeeds. ClockService calls
 * setProgress, lays the view out to getW by getH and draws it onto a bitmap canvas.
 */
package tk.lanvavo.mclock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

public class mImageView extends ImageView {
	private static final String TAG = "mImageView";
	/*sizes and colors */
	private int fullRadius = 100;
	private int circleRadius = 80;
	private int barLength = 60;
	private int barWidth = 20;
	private int rimWidth = 20;
	private int textSize = 20;
	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;
	private int barColor = 0xaa8a0808;
	private int ibarColor = 0xaa3adf00;
	private int circleColor = 0x00000000;
	private int rimColor = 0xaadddddd;
	private int textColor = 0xff000000;
	
	/*paints */
	private Paint ibarPaint = new Paint();
	private Paint barPaint = new Paint();
	private Paint circlePaint = new Paint();	//drawing
	private Paint rimPaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint imgPaint = new Paint();
	
	private RectF rectBounds = new RectF();
	private RectF circleBounds = new RectF();
	private RectF isBounds = new RectF();	//minute bar bounds
	
	Bitmap inside_bitmap;
	
	/*anime values */
	private int spinSpeed = 2;
	private int delayMillis = 0;
	/**
	 * Sweep angles in degrees set by setProgress: hour includes the minute share, and min is
	 * minutes times 6.
	 */
	int hour = 0;
	int min = 0;	// angle in degrees
	/**
	 * Bound to the thread that builds the view; each message repaints and wraps an angle back to 0
	 * once it goes above 360.
	 */
	private Handler spinHandler = new Handler(){	//handler for "center view" values
		@Override
	    public void handleMessage(Message msg){
		    invalidate();	//redraw
		    if (hour > 360){
		    	 hour=0;
		     }
		    if (min > 360){	//this is times 6
		    	 min=0;
		     }
		}      
	};
	
	public mImageView(Context context, int imageID) {
		super(context);
		try{
			inside_bitmap = BitmapFactory.decodeResource(context.getResources(),imageID);
		}catch (Exception e) {
			Log.e("mImageview", e.getMessage());
		}
		if(inside_bitmap != null){
			setupBounds();
			setupPaints();
		}else{
			Log.e(TAG,"not enable image");
		}
	}
	private void setupBounds(){
		// The view's own padding replaces the field defaults of 5, and every bound below depends
		// on it.
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		
		rectBounds = new RectF(
				paddingLeft,
				paddingTop,
				inside_bitmap.getWidth() + barWidth + paddingRight,
				inside_bitmap.getHeight() + barWidth + paddingBottom
		);
		
		// Outer arc rectangle, offset by barWidth from the padding; with zero padding it covers
		// exactly the image drawn at the same offset in onDraw.
		circleBounds = new RectF(
				paddingLeft + barWidth,
				paddingTop + barWidth,
				 inside_bitmap.getWidth() + barWidth,	//x position
				 inside_bitmap.getHeight() + barWidth	//y posi
		);
		
		// Inner minute arc rectangle, pulled in from circleBounds by extra padding on each side;
		// with zero padding it coincides with circleBounds.
		isBounds = new RectF(
				paddingLeft*3 + barWidth,
				paddingTop*3 + barWidth,
				 inside_bitmap.getWidth() + barWidth - paddingRight*2,	//x position
				 inside_bitmap.getHeight() + barWidth - paddingBottom*2	//y posi
		);
		// With a 100-pixel-wide image, zero right padding and barWidth 20, this gives
		// fullRadius=60 and circleRadius=41.
		fullRadius = (inside_bitmap.getWidth() + paddingRight + barWidth)/2;
		circleRadius = fullRadius - barWidth + 1;
	}
	private void setupPaints(){
		barPaint.setColor(barColor);
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		
		ibarPaint.setColor(ibarColor);
		ibarPaint.setAntiAlias(true);
		ibarPaint.setStyle(Paint.Style.STROKE);
		// The minute arc stroke is 10 pixels thinner than the hour arc, which makes it 10 with the
		// default barWidth.
		ibarPaint.setStrokeWidth(barWidth-10);
		
		rimPaint.setColor(rimColor);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		
		circlePaint.setColor(circleColor);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);
		
		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
			
		imgPaint.setAntiAlias(true);
		imgPaint.setFilterBitmap(true);
		imgPaint.setDither(true);
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		//center image
		canvas.drawBitmap(inside_bitmap,	paddingLeft + barWidth, paddingTop + barWidth, imgPaint);
		// A full 360-degree sweep draws the complete rim behind both progress arcs.
		canvas.drawArc(circleBounds, 360, 360, false, rimPaint);	//back bar
		// -90 degrees is the top of the oval, and the hour arc sweeps clockwise by hour degrees.
		canvas.drawArc(circleBounds, -90, hour, false, barPaint);	//first bar
		canvas.drawCircle(circleBounds.width() / 2.0f + rimWidth + paddingLeft, circleBounds.height() / 2.0f + rimWidth + paddingTop, circleRadius, circlePaint);
		canvas.drawArc(isBounds, -90, min, false, ibarPaint);	//second bar
		canvas.drawCircle(circleBounds.width() / 2.0f + rimWidth + paddingLeft, circleBounds.height() / 2.0f + rimWidth + paddingTop, circleRadius-10, circlePaint);
	}
	
	public void setProgress(int h, int m) {	/*外部からセット用*/
		// m is minutes times 6, so m/12 adds half a degree per minute: at 3:30, h=90 and m=180
		// give hour=105 and min=180.
		hour =  m/12 + h;
		min =  m;
		spinHandler.sendEmptyMessage(0);
	}
	public int getW(){
		// Width is the image plus twice the right padding and twice barWidth, so a 100-pixel image
		// with no padding gives 140.
		return inside_bitmap.getWidth() + paddingRight*2 + barWidth*2;
	}
	public int getH(){
		return inside_bitmap.getHeight() + barWidth*2 + paddingBottom*2;
	}
}
