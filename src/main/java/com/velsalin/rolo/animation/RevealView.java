/*
 * A custom view that animates a row of bitmap tiles as a small state machine: state 1 slides tiles
 * out one after another, state 2 slides them back from the last, and state 3 pulses a tapped tile.
 * Each onDraw runs at most one animation step once stepDuration has passed, then moves the target
 * view's left margin to the row's edge, draws the open tiles and invalidates again, so frames keep
 * coming while running is set. Touches are taken only in state 0 and start a pulse; when the pulse
 * ends, the callback gets the tile's label and begin starts the retraction, which reports
 * "disappear" when tile 0 closes.
 */
package com.velsalin.rolo.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;


import java.util.ArrayList;

public class RevealView extends View {

	//view properties
	private Paint paint = new Paint();
	private int bgColor;

	//animation variables
	private ArrayList<RevealItem> items = new ArrayList<RevealItem>();
	/**
	 * Parallel to items: the tile at an index is drawn for the item at that same index.
	 */
	private ArrayList<RevealImage> tiles = new ArrayList<RevealImage>();
	private boolean running;
	/**
	 * 0 is idle and the only state that accepts taps, 1 slides out, 2 slides back and 3 pulses the
	 * selected tile.
	 */
	private int state;
	private View target;
	private Object container;
	private double now;
	private double stepStart;
	private double stepDuration;
	private double totalDuration;
    private int pulseStep;
    private int pulseAlpha;
    private int selectedIndex;
    private float offsetX;
    private ClickCallback listener;
    private int count;
    
	
	public RevealView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RevealView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RevealView(Context context) {
		super(context);
	}

    /**
     * Setting stepDuration to 0 makes the next onDraw run a step at once; later steps wait
     * totalDuration each.
     */
    public void begin(View target) {
        if(state == 3) {return;}
        state = 2;
        this.target = target;
        now = System.currentTimeMillis();
        stepStart = System.currentTimeMillis();
        totalDuration = totalDuration / (double)count;
        stepDuration = 0;
        running = true;
        invalidate();
    }
    
    @Override
    public void setBackgroundColor(int color){
        bgColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(!running){return;}
		now = System.currentTimeMillis();
		if((now - stepStart) < stepDuration) { }
		else {
			stepDuration = totalDuration;
			stepStart = now;
			switch(state){
				case 1: {
					offsetX = 0;
					// A disabled item passes its started flag to the next item, and the first
					// enabled item not yet started ends the loop, so tiles open strictly one after
					// another.
					for(int index = 0; index < items.size(); index++){
						RevealItem item = items.get(index);
						if(!item.enabled){
							if(item.started){
								int nextIndex = index+1;
								if(nextIndex < items.size()) {items.get(nextIndex).started = true;}
								else {state = 0;}
							}
							continue;
						}
						if(!item.started) { break;}
						if(item.slide >= item.slideMax) {
							int nextIndex = index+1;
							if(nextIndex < items.size()) {items.get(nextIndex).started = true;}
							else {state = 0;}
						}
						else{
							item.slide += item.speed;
							if(item.slide > item.slideMax){item.slide = item.slideMax;}
						}
						// Alpha follows how far a tile has slid: a slide of 30 out of a slideMax
						// of 60 gives 127.5.
						item.alpha = (item.slide / item.slideMax) * 255f;
						offsetX = item.originX + item.slide + item.width + 1;
					}
				} break;
				case 2: {
					offsetX = 0;
					// Walks from the last item down and retracts only the first started one it
					// finds (see the break), so tiles close right to left one at a time.
					for(int index = items.size()-1; index >= 0; index--){
						RevealItem item = items.get(index);
						if(!item.enabled){continue;}
						if(!item.started){continue;}
						// An item that hit zero in the step before is marked closed here, one step
						// later; closing index 0 ends the animation.
						if(item.slide <= 0){
							item.started = false;
							if(index == 0){
								state = 0;
								listener.onResultText(container, "disappear");
							}
						}
						else{
							item.slide -= item.speed;
							if(item.slide <= 0) {item.slide = 0;}
							item.alpha = (item.slide / item.slideMax) * 255f;
							if(offsetX == 0){offsetX = item.originX + item.slide + item.width + 1;}
							break;
						}
						
					}
				} break;
				case 3: {
					RevealItem item = items.get(selectedIndex);
					pulseStep++;
					if(pulseStep > 8) {
						item.alpha = 255f;
						state = 0;
						pulseStep = 0;
						pulseAlpha = 0;
						RevealImage tile = tiles.get(selectedIndex);
						listener.onResultText(container, tile.label);
						// State was set to 0 just above, so begin does not return early and starts
						// the slide back.
						begin(target);
					}
					else{
						// From 255, steps 1 to 4 fall to 223, 191, 159, 127, and steps 5 to 8
						// climb back to 255.
						if(pulseStep <= 4) {pulseAlpha -= 32;}
						else {pulseAlpha += 32;}
						item.alpha = pulseAlpha;
					}
				} break;
			}
		}
		// The cast requires the target to sit in a RelativeLayout; its left margin tracks the open
		// row's right edge.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)target.getLayoutParams();
		params.setMargins((int)offsetX, 0, 0, 0);
		target.setLayoutParams(params);
		for(int index = items.size()-1; index >= 0; index--){
			RevealItem item = items.get(index);
			if(!item.enabled){continue;}
			if(!item.started){continue;}
			RevealImage tile = tiles.get(index);
			paint.setAlpha((int)item.alpha);
			canvas.drawBitmap(tile.image, item.originX + item.slide, item.originY, paint);
		}
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Returns true for any ACTION_DOWN in state 0, even one that hits no tile.
		if(state != 0) { return false;}
		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
        if (actionCode != MotionEvent.ACTION_DOWN) { return false; }
		float touchX = event.getX();
		float touchY = event.getY();
		for(int index = 0; index < items.size(); index++){
			RevealItem item = items.get(index);
			if(!item.enabled){continue;}
			if(!item.started){break;}
			// Hit bounds use each tile's current slid position and include its edges.
			if(touchX < (item.originX + item.slide)) {continue;}
			if(touchX > (item.originX + item.slide + item.width)) {continue;}
			if(touchY < item.originY) {continue;}
			if(touchY > (item.originY + item.height)) {continue;}
			selectedIndex = index;
			pulseStep = 0;
			pulseAlpha = 255;
			state = 3;
			break;
		}
		return true;
	}

    /** Told the label of the tile picked ("disappear" when the row closes), with the container object set. */
    public interface ClickCallback {
        void onResultText(Object container, String label);
    }

    public void setClickListener(ClickCallback buttonCallback) {
        listener = buttonCallback;
    }

    public void setContainerObject(Object object) {
        container = object;
    }

	private class RevealImage{
		private Bitmap image;
		private String label;
	}
	
	private class RevealItem{
		private float originX;
		private float originY;
		private float slide;
		private float slideMax;
		private float width;
		private float height;
		private float alpha;
		private int speed;
		private boolean enabled;
		private boolean started;
	}
}
