/*
 * Holds an image layer of a sketch: it draws its bitmap through the layer matrix, mirrored when
 * flipped, along with a selector frame and an optional crop shape, and turns touch input into
 * dragging, pinch or wheel scaling and two-finger rotation. Touches go to the active crop shape
 * first, and only when it declines do the scale and rotation detectors and the drag logic run.
 * Cropping is driven from the action menu: the crop item enters edit mode with a rectangle shape,
 * the shape items swap in other shapes, and leaving edit mode without cancelling replaces the
 * bitmap with the cropped result. The menu items created in onCreateActionMenu are shared state
 * that the other menu callbacks and updateMenuItemVisibility dereference, so the menu must be
 * created before they run.
 */
package com.bralelio.appimage.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.ui.EllipseCropShape;
import com.bralelio.appimage.ui.FreeFormCropShape;
import com.bralelio.appimage.ui.RectangleCropShape;
import com.bralelio.appimage.ui.TouchableShape;
import com.bralelio.appimage.utils.ImageUtils;
import com.bralelio.appimage.utils.RotationGestureDetector;
import com.bralelio.appimage.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLayer extends Layer {

	/**
	 * NONE means no crop shape is active, and it is the value mCropMode returns to when edit mode
	 * or the action mode ends.
	 */
	public enum CropMode { NONE, RECTANGLE, ELLIPSE, FREE_FORM }
	
	/**
	 * Binds a crop mode to its menu title, icon and the MenuItem made for it, so a clicked item
	 * can be dispatched through enableCropMode without a switch on the mode.
	 */
	private static abstract class CropModeMenuItemHolder {
		public CropMode cropMode;
		public MenuItem item;
		/**
		 * Resource ids, passed to Menu.add and MenuItem.setIcon.
		 */
		public int title, icon;
		public CropModeMenuItemHolder(CropMode cropMode, int title, int icon) {
			this.cropMode = cropMode;
			this.title = title;
			this.icon = icon;
		}
		public abstract void enableCropMode();
	}

	public static final String ELEMENT_IMAGE = "image";
	private static final String ATTRIBUTE_ASSET_ID = "asset_id";

	/**
	 * Mouse-wheel zoom step: one notch multiplies the scale by 1.1 or divides it by 1.1, so 2
	 * becomes 2.2 or about 1.82, before ScaleGestureListener clamps it.
	 */
	private static float ZOOM_SCALE_UP = 1.1f;
	/**
	 * Marks the previous touch position as not yet recorded; the first ACTION_MOVE stores a real
	 * one.
	 */
	private static final float INVALID_COORDINATE = -1f;

	/**
	 * An instance field rather than a static one, because each anonymous holder calls the enable
	 * method of this layer; the array order is the order the shape items are added to the menu,
	 * and each item stays null until onCreateActionMenu runs.
	 */
	private final CropModeMenuItemHolder[] CROP_MODES = new CropModeMenuItemHolder[] {
		setupRectangleCropMenuItem(),
		setupEllipseCropMenuItem(),
		setupFreeFormCropMenuItem(),
	};
	
	private RotationGestureDetector mRotationDetector;
	/**
	 * Last touch position in raw event coordinates; drag deltas are measured from here.
	 */
	private float mOldX = INVALID_COORDINATE,
				  mOldY = INVALID_COORDINATE;
	/**
	 * Both are created lazily on the first touch that reaches the detectors, so they are null
	 * before then.
	 */
	private ScaleGestureDetector mScaleDetector;
	private ScaleGestureListener mScaleListener;
	/**
	 * Corner frame drawn around the selected layer; its padding lets the frame reach past the
	 * bitmap edges.
	 */
	private Drawable mSelectorDrawable;
	private Paint mDrmBackdropPaint;
	private final Rect mSelectorPadding = new Rect();
	private final Matrix mSelectorMatrix = new Matrix();
	/**
	 * Scratch buffer for reading the layer matrix, reused on each selector draw.
	 */
	private final float[] mMatrixValues = new float[9];
	/**
	 * When true, the next ACTION_MOVE only records a start point, so a change of fingers or a
	 * fresh selection does not make the layer jump by the distance between old and new touch
	 * points.
	 */
	private boolean mFirstMove = true;
	/**
	 * Non-null only while a crop shape is being edited; draw, drawSelector and handleTouch all
	 * check it.
	 */
	private TouchableShape mCropShape;
	private CropMode mCropMode = CropMode.NONE;
	private Context mContext;
	private MenuItem mCropMenuItem, mInvertMenuItem, mFlipMenuItem;
	private String mAnalyticsInfo;

	/**
	 * While true, a drag leaves the layer in place until the finger travels past mStickyMoveLimit;
	 * onCreateActionMenu sets it and handleTouch clears it.
	 */
	private boolean mSticky;
	private int mStickyMoveLimit;

	
	/**
	 * Each constructor stores the context before init, which needs it to load resources.
	 */
	public ImageLayer(Context context, int x, int y, int width, int height, int sketchId) {
		super(x, y, width, height, sketchId);
		mContext = context;
		init();
	}
	

	public ImageLayer(Context context, Bitmap bitmap, float x, float y, float angle,
					  float scale_factor, int sketchId, int sketchWidth, int sketchHeight) {
		super(bitmap, x, y, angle, scale_factor, sketchId, sketchWidth, sketchHeight);
		mContext = context;
		init();
	}

	
	/**
	 * Restores a layer from saved attributes, keeping asset_id as analytics info; when the id
	 * contains "-sticker:" followed by a category and a resource, the matching sticker asset id is
	 * registered with the layer.
	 */
	public ImageLayer(Context context, Map<String, String> attributes, String layerName, 
					  int sketchWidth, int sketchHeight, boolean compressed) {
		super(attributes, layerName, sketchWidth, sketchHeight, compressed);
		String asset_id = attributes.get(ATTRIBUTE_ASSET_ID);
		mAnalyticsInfo = asset_id;
		if (StringUtils.isNotEmpty(asset_id)) {
			// The first group is greedy, so with several commas the split falls at the last one:
			// "-sticker:cats,big,1" gives catId "cats,big" and resId "1".
			Matcher matcher = Pattern.compile("-sticker:(.+),(.+)").matcher(asset_id);
			if (matcher.find()) {
				String catId = matcher.group(1), resId = matcher.group(2);
				String stickerAssetId = Sticker.getAssetId(catId, resId);
				// super() has read asset_ids, which holds this id once the layer was saved, so a
				// load and save adds no copy.
				if (!getAssetIds().contains(stickerAssetId)) {
					addAssets(Collections.singletonList(stickerAssetId));
				}
			}
		}
		mContext = context;
		init();
	}

	
	/**
	 * Throws IllegalArgumentException when the superclass left no bitmap; LayerFactory catches
	 * this and discards the layer.
	 */
	private void init() {
		if (mBitmap == null) {
			throw new IllegalArgumentException("ImageLayer bitmap was null. ID = " + getId());
		}
		mRotationDetector = new RotationGestureDetector(new RotationGestureListener(this));
		mSelectorDrawable = ContextCompat.getDrawable(mContext, R.drawable.image_selection_corner);
		// Reads the padding once; calculateSelectorBounds applies it on every selector draw.
		mSelectorDrawable.getPadding(mSelectorPadding);
		Resources res = mContext.getResources();
		mStickyMoveLimit = res.getDimensionPixelSize(R.dimen.sticky_move_limit);

        // Full offsets on R, G and B paint the layer white; alpha is boosted to opaque.
        float[] colorMatrix = new float[20];
        // Indexes 4, 9 and 14 are the offset column of the R, G and B rows, and index 18 is the
        // alpha row's multiplier, so any nonzero alpha clamps to 255 while zero alpha stays
        // transparent.
        colorMatrix[4] = 255.f;
        colorMatrix[9] = 255.f;
        colorMatrix[14] = 255.f;
        colorMatrix[18] = 255.f;
        ColorMatrix cm = new ColorMatrix(colorMatrix);
        mDrmBackdropPaint = new Paint();
        mDrmBackdropPaint.setColorFilter(new ColorMatrixColorFilter(cm));
	}


	public Context getContext() {
		return mContext;
	}

	
	/**
	 * The crop shape is drawn after restore, so neither the layer matrix nor the flip is applied
	 * to it here.
	 */
	@Override
	public void draw(Canvas canvas, Paint selectedImagePaint) {
		if (mBitmap != null) {
			canvas.save();
			canvas.concat(getMatrix());
			if (isFlipped()) {
				// Mirrors about the bitmap centre in layer-local coordinates, so flipping keeps
				// the layer where it was.
				canvas.scale(-1, 1, mWidth/2f, mHeight/2f);
			}
			canvas.drawBitmap(mBitmap, 0, 0, selectedImagePaint);
			canvas.restore();
		}
		if (mCropShape != null) {
			mCropShape.draw(canvas);
		}
	}
	

	/**
	 * Fits the layer's enclosing rect into the thumbnail while keeping its aspect ratio, then
	 * centres it: a 200x100 rect in a 50x50 thumbnail gets scale min(0.25, 0.5) = 0.25, becomes
	 * 50x25 and is offset by (0, 12.5).
	 */
	@Override
	public void drawThumb(Canvas canvas, int thumbNailWidth, int thumbNailHeight) {
		if (isEmpty()) return;
		Rect rect = computeEnclosingRect();
		float scaleFactor = Math.min(thumbNailWidth / (float) rect.width(), thumbNailHeight / (float) rect.height());
		canvas.save();
		canvas.translate((thumbNailWidth - rect.width() * scaleFactor) / 2f, (thumbNailHeight - rect.height() * scaleFactor) / 2f);
		canvas.scale(scaleFactor, scaleFactor);
		// Applied to points first, this moves the rect's top-left corner to the origin before
		// scaling.
		canvas.translate(-rect.left, -rect.top);
		draw(canvas, getThumbPaint());
		canvas.restore();
	}


	/**
	 * The frame is hidden while in edit mode, but the crop outline is drawn whenever a shape
	 * exists.
	 */
	@Override
	public void drawSelector(Canvas canvas, float zoom) {
		if (!inEditMode()) {
			transformSelectorMatrix(zoom);
			calculateSelectorBounds(zoom);
			canvas.save();
			canvas.concat(mSelectorMatrix);
			mSelectorDrawable.draw(canvas);
			canvas.restore();
		}
		
		if (mCropShape != null) {
			// restoreToCount returns to the level saved here even if onDrawOutline leaves extra
			// saves on the canvas.
			int saveCount = canvas.save();
			mCropShape.onDrawOutline(canvas, zoom);
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	public void drawDebugInfo(Canvas canvas, Paint paint) {
		super.drawDebugInfo(canvas, paint);
		paint = new Paint(paint);
		paint.setColor(Color.RED);
		canvas.drawRect(computeEnclosingRect(), paint);
	}
	
	
	/**
	 * Keeps the layer's translation and rotation but not its scale, then undoes the view zoom, so
	 * the frame is laid out in screen pixels and its corner art keeps one size at any zoom or
	 * layer scale.
	 */
	private void transformSelectorMatrix(float zoom) {
		getMatrix().getValues(mMatrixValues);
		mSelectorMatrix.reset();
		mSelectorMatrix.preTranslate(mMatrixValues[Matrix.MTRANS_X], mMatrixValues[Matrix.MTRANS_Y]);
		mSelectorMatrix.preRotate(getRotationAngle());
		mSelectorMatrix.preScale(1f / zoom, 1f / zoom);
	}
	
	
	/**
	 * Sizes the frame in screen pixels, rounded to the nearest pixel: width 300, scale 0.5 and
	 * zoom 2 give 300, and the padding pushes each edge outward.
	 */
	private void calculateSelectorBounds(float zoom) {
		int width = (int) ((mWidth * getScaleFactor() * zoom) + 0.5f);
		int height = (int) ((mHeight * getScaleFactor() * zoom) + 0.5f);
		mSelectorDrawable.setBounds(-mSelectorPadding.left, -mSelectorPadding.top, 
										 width + mSelectorPadding.right, height + mSelectorPadding.bottom);
	}
	

	@Override
	public void onLayerSelected() {
		mFirstMove = true;
	}		

	
	/**
	 * Returns true for every event, so the layer consumes each touch it is given, even when
	 * nothing changes.
	 */
	@Override
	public boolean handleTouch(Context context, MotionEvent event, MotionEvent mappedEvent, float zoom) {
		if (mCropShape != null && mCropShape.onTouch(event)) {
			return true;
		} else {
			if (mScaleListener == null) {
				mScaleListener = new ScaleGestureListener(this);
			}
			if (mScaleDetector == null) {
				mScaleDetector = new ScaleGestureDetector(mContext, mScaleListener);
			}
			// A one-finger move is kept away from the scale detector; only the scale detector gets
			// the mapped event, while rotation and drag use the raw one.
			if (!(event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() <= 1)) {
				mScaleDetector.onTouchEvent(mappedEvent);
			}
			if (event.getAction() == MotionEvent.ACTION_SCROLL) {
				float scale;
				// A positive vertical scroll zooms in; zero or negative zooms out.
				if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0) {
					scale = ZOOM_SCALE_UP;
				} else {
					scale = 1f / ZOOM_SCALE_UP;
				}
				mScaleListener.scale(scale);
			}
			mRotationDetector.onTouchEvent(event);
			// Any change in finger count, and any start or end of a gesture, restarts the drag
			// baseline.
			switch(event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_DOWN:
					mFirstMove = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mFirstMove) {
						mFirstMove = false;
						mOldX = event.getX();
						mOldY = event.getY();
					} else if (!mScaleDetector.isInProgress() && !mRotationDetector.isInProgress()) {
						float xMove = event.getX() - mOldX, yMove = event.getY() - mOldY;
						// A normal drag moves by the delta since the last event, then advances the
						// baseline.
						if (!mSticky) {
							move(xMove, yMove);
							mOldX = event.getX();
							mOldY = event.getY();
						} else if (Math.hypot(xMove, yMove) * zoom > mStickyMoveLimit) {
							mSticky = false;
							mOldX = event.getX();
							mOldY = event.getY();
						}
					}
					break;
			}
		}
		return true;
	}
	

	@Override
	public String getAnalyticsInfo() {
		return mAnalyticsInfo;
	}
	

	public void setAnalyticsInfo(String analyticsInfo) {
		mAnalyticsInfo = analyticsInfo;
	}	
	
	
	@Override
	public List<Pair<String, String>> storeLayer(LayerStorageManager lsm) {
		List<Pair<String, String>> attributes = super.storeLayer(lsm);
		// Written under the same key the map constructor reads back. The value is null if
		// setAnalyticsInfo() was never called and no asset id was loaded.
		attributes.add(Pair.create(ATTRIBUTE_ASSET_ID, mAnalyticsInfo));
		return attributes;
	}


	/**
	 * Adds flip, crop and invert items, plus one hidden item per crop mode, and makes the layer
	 * sticky, so a drag right after the menu opens must pass mStickyMoveLimit before the layer
	 * moves.
	 */
	@SuppressLint("AlwaysShowAction")
	@Override
	public boolean onCreateActionMenu(Menu menu, ViewGroup unusedLayoutHolder) {
		mFlipMenuItem = menu.add(R.string.sketch_action_mode_flip);
		mFlipMenuItem.setIcon(R.drawable.ab_flip);
		mFlipMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mCropMenuItem = menu.add(R.string.sketch_action_mode_crop);
		mCropMenuItem.setIcon(R.drawable.sketch_ab_crop);
		mCropMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mInvertMenuItem = menu.add(R.string.sketch_action_mode_crop_inverse);
		mInvertMenuItem.setIcon(R.drawable.sketch_ab_crop_default);
		mInvertMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		for (int i = 0; i < CROP_MODES.length; i++) {
			CROP_MODES[i].item = 
					menu.add(CROP_MODES[i].title)
					.setIcon(CROP_MODES[i].icon)
					.setVisible(false);
			CROP_MODES[i].item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		mCropMenuItem.setVisible(true);
		mSticky = true;
		return true;
	}


	/**
	 * The current mode's item is tinted with the accent colour and disabled, while the other modes
	 * stay plain and enabled; the invert icon shows whether the shape is inverted.
	 */
	@Override
	public boolean onPrepareActionMode(Menu menu) {
		for (int i = 0; i < CROP_MODES.length; i++) {
			if (CROP_MODES[i].cropMode == mCropMode) {
				CROP_MODES[i].item.setIcon(tintIcon(CROP_MODES[i].icon));
				CROP_MODES[i].item.setEnabled(false);
			} else {
				CROP_MODES[i].item.setIcon(CROP_MODES[i].icon);
				CROP_MODES[i].item.setEnabled(true);
			}
		}
		if (mCropShape != null) {
			mInvertMenuItem.setIcon(mCropShape.isInverted() ? R.drawable.sketch_ab_crop_inverse : R.drawable.sketch_ab_crop_default);
		}
		updateMenuItemVisibility(mEditMode);
		return true;
	}
	

	/**
	 * Drops any crop shape without applying it.
	 */
	@Override
	public void onDestroyActionMode() {
		mCropShape = null;
		mCropMode = CropMode.NONE;
		mRotationDetector.reset();
		updateMenuItemVisibility(false);
	}


	/**
	 * When the layer is flipped, the crop is taken from a mirrored bitmap, so it matches the image
	 * as drawn; a null result leaves the layer unchanged.
	 */
	private void applyCrop() {
		if (mCropShape != null) {
			Bitmap bitmap = isFlipped() ? ImageUtils.flipBitmap(mBitmap) : mBitmap;
			TouchableShape.CropData data = mCropShape.cropBitmap(bitmap);
			if (data != null && data.bitmap != null) {
				update(data.bitmap, data.bitmap.getWidth(), data.bitmap.getHeight(), data.x, data.y, 0, data.scale, false);
			}
		}
	}
	
	

	/**
	 * Crop enters edit mode; a crop-mode item swaps the crop shape through its holder's
	 * enableCropMode.
	 */
	@Override
	public boolean onActionItemClicked(MenuItem item) {
		if (item == mCropMenuItem) {
			Analytics.sendEvent("crop", "enter crop mode");
			enterEditMode();
			return true;
		} else if (item == mFlipMenuItem) {
			Analytics.sendEvent("image_edit", "flip");
			flip();
			notifyLayerUpdated();
		} else if (item == mInvertMenuItem) {
			if (mCropShape != null) {
				Analytics.sendEvent("image_edit", "invert crop");
				mCropShape.invert();
				notifyLayerUpdated();
			}
		}
		for (int i = 0; i < CROP_MODES.length; i++) {
			if (item == CROP_MODES[i].item) {
				CROP_MODES[i].enableCropMode();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Each setup method pairs a crop mode with its strings and icons and routes enableCropMode to
	 * the matching enable method.
	 */
	private CropModeMenuItemHolder setupRectangleCropMenuItem() {
		return new CropModeMenuItemHolder(CropMode.RECTANGLE, R.string.sketch_action_mode_crop_rectangle, 
				R.drawable.sketch_ab_crop_rectangle) {
			@Override
			public void enableCropMode() {
				enableRectangleCrop();
			}
		};
	}


	private CropModeMenuItemHolder setupEllipseCropMenuItem() {
		return new CropModeMenuItemHolder(CropMode.ELLIPSE, R.string.sketch_action_mode_crop_ellipse,
				R.drawable.sketch_ab_crop_ellipse) {
			@Override
			public void enableCropMode() {
				enableEllipseCrop();
			}
		};
	}


	private CropModeMenuItemHolder setupFreeFormCropMenuItem() {
		return new CropModeMenuItemHolder(CropMode.FREE_FORM, R.string.sketch_action_mode_crop_free_form,
				R.drawable.sketch_ab_crop_freeform) {
			@Override
			public void enableCropMode() {
				enableFreeFormCrop();
			}
		};
	}


	/**
	 * Replaces any current shape with a rectangle covering the whole bitmap in layer coordinates,
	 * placed on the sketch through the layer matrix; the handle bitmap is decoded again on each
	 * call.
	 */
	private void enableRectangleCrop() {
		mCropMode = CropMode.RECTANGLE;
		Bitmap handle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sketch_crop_handle);
		mCropShape = new RectangleCropShape(new Rect(0, 0, getWidth(), getHeight()), getMatrix(), 
				mContext.getResources().getDimensionPixelSize(R.dimen.sketch_crop_touch_radius), 
				mSketchWidth, mSketchHeight, mViewState, handle);
		notifyLayerUpdated();
	}


	private void enableEllipseCrop() {
		mCropMode = CropMode.ELLIPSE;
		Bitmap handle = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sketch_crop_handle);
		mCropShape = new EllipseCropShape(new Rect(0, 0, getWidth(), getHeight()), getMatrix(), 
				mContext.getResources().getDimensionPixelSize(R.dimen.sketch_crop_touch_radius),
				mSketchWidth, mSketchHeight, mViewState, handle);
		notifyLayerUpdated();
	}


	/**
	 * Unlike the other two shapes, the free-form shape takes neither the view state nor a handle
	 * bitmap.
	 */
	private void enableFreeFormCrop() {
		mCropMode = CropMode.FREE_FORM;
		final int touchRadius = mContext.getResources().getDimensionPixelSize(R.dimen.sketch_crop_touch_radius);
		mCropShape = new FreeFormCropShape(new Rect(0, 0, getWidth(), getHeight()), getMatrix(), 
				touchRadius, mSketchWidth, mSketchHeight);
		notifyLayerUpdated();
	}


	/**
	 * Edit mode always opens with a rectangle crop and the shape items shown.
	 */
	@Override
	public void enterEditMode() {
		super.enterEditMode();
		enableRectangleCrop();
		updateMenuItemVisibility(true);
		notifyLayerUpdated();
	}
	

	/**
	 * The crop is applied only when edit mode is not cancelled; in either case the shape is
	 * discarded afterwards.
	 */
	@Override
	public void exitEditMode(boolean canceled) {
		super.exitEditMode(canceled);
		if (!canceled) {
			Analytics.sendEvent("crop", mCropMode.toString());
			applyCrop();
		}
		mCropShape = null;
		mCropMode = CropMode.NONE;
		updateMenuItemVisibility(false);
		notifyLayerUpdated();
	}


	/**
	 * When true, shows the shape items and invert and hides crop and flip; when false, the
	 * reverse.
	 */
	private void updateMenuItemVisibility(boolean cropMode) {
		for (int i = 0; i < CROP_MODES.length; i++) {
			CROP_MODES[i].item.setVisible(cropMode);
		}
		mCropMenuItem.setVisible(!cropMode);
		mFlipMenuItem.setVisible(!cropMode);
		mInvertMenuItem.setVisible(cropMode);
	}
	
	
	/**
	 * Builds the copy at position 0,0 with angle 0 and scale 1, sharing the same Bitmap instance,
	 * then restores this layer's saved state onto it.
	 */
	@Override
	public ImageLayer duplicate(int newId) {
		ImageLayer layer = new ImageLayer(mContext, mBitmap, 0, 0, 0, 1, newId, mSketchWidth, mSketchHeight);
		layer.restoreState(saveState());
		return layer;
	}


	/**
	 * mutate() keeps the tint from spreading to other drawables that share the same constant
	 * state; a missing drawable yields null.
	 */
	private Drawable tintIcon(int icon) {
		Drawable d = ContextCompat.getDrawable(mContext, icon);
		if (d != null) {
			d.mutate().setColorFilter(ContextCompat.getColor(mContext, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
		}
		return d;
	}


	/**
	 * Draws the layer enlarged by 10% about the centre of its unscaled bounds, using the white
	 * backdrop paint.
	 */
	@Override
	public void drawDrmBackdrop(Canvas canvas) {
		if (isDrmProtected() && isVisible()) {
			canvas.save();
			canvas.scale(1.1f, 1.1f, mX + mWidth / 2f, mY + mHeight / 2f);
			draw(canvas, mDrmBackdropPaint);
			canvas.restore();
		}
	}


	@Override
	public String getName() {
		return "image";
	}


	@Override
	public boolean isBitmapReadOnly() {
		return true;
	}


	@Override
	public boolean isQuickSelectable() {
		return true;
	}

    @Override
    public boolean isSelectable() {
        return true;
    }
}
