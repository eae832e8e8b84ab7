/*
 * Scales bitmaps and layout margins from a fixed base width to the device's screen width, and
 * wires image buttons with a press tint and click forwarding. A createBitmap call with a base
 * width measures the display and stores a position ratio for margins and an image ratio for
 * bitmaps. Those stored values then apply to every later image and margin set through this object,
 * so both stay 1.0 until such a call is made. initButton sets the image, sets FrameLayout margins
 * and attaches the shared touch and click listeners. A touch tints the button grey, and a delayed
 * Handler message restores it; the host supplies views, IDs and click handling through Interface.
 */
package jp.melvoza.game.android.ahg.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

// 画面サイズに応じて拡大縮小をするためのutilクラス
public class ScaleScreenUtil {
	private Context mContext;
	private Resources mRes;

	private int mBaseBackgroundImageWidth;	//基準サイズ(これに対して拡大率を計算する)
	/**
	 * Delay before a pressed button's grey tint is undone by the handler message.
	 */
	private final int RETURN_BUTTON_MSEC = 300;			//ボタン戻しの時間(ms)

	/**
	 * Screen width divided by the base width, used to multiply margins in setImageMargin.
	 */
	private float mPositionRatio = 1.0f;	//位置のずれ等の倍率
	private float mImageRatio = 1.0f;		//画像の倍率
	private boolean mbBitmapResize = false;	//画像リサイズフラグ
	private View.OnTouchListener mOnTouchListener = null;
	private View.OnClickListener mOnClickListener = null;
    private Handler mOnTouchHandler = null;
	private Interface mListener;
	
	/**
	 * While true, the handler and both listeners return without acting.
	 */
	private boolean mbFinished = false;

	public interface Interface
	{
		int getTouchHandlerId(View view);	// 各ボタンクリック毎にユニークなIDを返すようにする。
		/**
		 * Maps an ID from getTouchHandlerId to the view to tint; a null return skips both the tint
		 * and the restore message.
		 */
		ImageView getHandlerImageView(int id);
		void onClickImageButton(View view);	// 各ボタンのクリック時のリスナー
		/**
		 * Lets this class look up views by resource ID in the host's layout.
		 */
		View findViewById(int id);
	}

	/**
     * コンストラクタ
     *
     */
	public ScaleScreenUtil(Context context, Interface listener) {
		super();
		mContext = context;
		mRes = context.getResources();
		mListener = listener;

		// Builds the handler and listeners once, so every button shares the same instances.
		// Handler() binds to the constructing thread's Looper, so construction needs a thread that
		// has one.
		CreateTouchListener();
	}

    /**
     * 拡大率を算出
     */
	public Bitmap calcSize(int bgDrawableId, int bgImgSize)
	{
		return createBitmap( bgDrawableId, bgImgSize ) ;
	}

	public Bitmap createBitmap( int bgDrawableId )
	{
		return createBitmap( bgDrawableId, 0 ) ;
	}

	/**
	 * Only a positive bgImgSize remeasures the screen; calls with 0 leave mPositionRatio and
	 * mImageRatio as the last sized call set them.
	 */
	private Bitmap createBitmap( int bgDrawableId, int bgImgSize )
	{
		Bitmap bmp = ImageUtil.decodeResource(mRes, bgDrawableId);
		if (bmp == null)
		{
			return null;
		}

		// 拡大率を算出
		if (bgImgSize > 0)
		{
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            int appWidth = disp.getWidth();

			mBaseBackgroundImageWidth = bgImgSize;
			if (mBaseBackgroundImageWidth > 0)
			{
				// Example: a 1080-pixel-wide screen with base width 720 gives 1080 / 720 = 1.5.
				mPositionRatio = (float)appWidth / (float)mBaseBackgroundImageWidth;

				int bmpWidth = bmp.getWidth();
				if (appWidth != bmpWidth)
				{
					// The flag stays set after a call with a size, so every later
					// createBitmap(id) call scales its bitmap by the stored ratio too, until a
					// call with a size finds the image as wide as the screen.
					mbBitmapResize = true;
					// Example: a 720-wide bitmap on that 1080 screen gives 1.5, so a 720x1280
					// image becomes 1080x1920 below; both axes use the same factor, which keeps
					// the aspect ratio.
					mImageRatio = (float)appWidth / (float)bmpWidth;
				}
				else
				{
					mbBitmapResize = false;
				}
			}

		}

		if (mbBitmapResize)
		{
			Matrix mat = new Matrix();
			mat.postScale(mImageRatio, mImageRatio);
			// The final true enables filtering, which smooths the scaled pixels.
			bmp = ImageUtil.createBitmap(bmp,
					0, 0,bmp.getWidth(), bmp.getHeight(),
					mat, true);
		}


		return bmp;
	}

    /**
     * 拡大縮小対応するために画像をset(left margin自動算出)
     * @param viewId viewId
     * @param drawbleId drawableId
     * @param paramW    width
     * @param paramLmt  leftMargin 
     * @param paramTmt  topMargin
     */
	public void setImage( int viewId, int drawbleId, int paramW, float paramLmt, float paramTmt )
	{
		setImage( viewId, drawbleId, paramW, paramLmt, paramTmt, true ) ;
	}

	public void setImage( int viewId, int drawbleId, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		ImageView imgView = (ImageView)mListener.findViewById(viewId) ;
		setImage( imgView, drawbleId, paramW, paramLmt, paramTmt, bLeft ) ;
	}

	public void setImage( ImageView imgView, int drawbleId, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		// 画像を設定する
		if ( imgView != null)
		{
			// Decodes through createBitmap(id), so the current resize flag and image ratio apply.
			imgView.setImageBitmap( createBitmap(drawbleId) );
			setImageMargin( imgView, paramW, paramLmt, paramTmt, bLeft ) ;
		}
	}

	public void setImage( ImageView imgView, Bitmap bitmap, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		// 画像を設定する
		if ( imgView != null)
		{
			imgView.setImageBitmap( bitmap );
			setImageMargin( imgView, paramW, paramLmt, paramTmt, bLeft ) ;
		}
	}

	private void setImageMargin( ImageView imgView, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		if ( imgView == null)
			return ;

		// The width is used as passed and is not scaled; the height wraps the image.
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams( paramW, FrameLayout.LayoutParams.WRAP_CONTENT );
		if (param != null)
		{
			int intLmt = 0 ;
			if ( paramLmt != 0 )
			{
				// Adding 0.5 before truncating rounds to the nearest pixel: 33 at ratio 1.5 gives
				// 49.5 + 0.5 = 50.
				intLmt = (int)(paramLmt * mPositionRatio + 0.5f) ;
			}

			int intTmt = 0 ;
			if ( paramTmt != 0 )
			{
				intTmt = (int)(paramTmt * mPositionRatio + 0.5f) ;
			}

			// With bLeft false, the view is anchored to the top right and the horizontal margin is
			// measured from the right edge instead.
			param.gravity = Gravity.TOP | (bLeft? Gravity.LEFT: Gravity.RIGHT) ;
			param.setMargins(	(bLeft? intLmt: 0), intTmt, (bLeft? 0: intLmt), 0 );

			imgView.setLayoutParams( param );
		}
	}

	public ImageButton initButton( int viewId, int drawbleId, int paramW, float paramLmt, float paramTmt )
	{
		return initButton( viewId, drawbleId, paramW, paramLmt, paramTmt, true ) ;
	}

	public ImageButton initButton( int viewId, int drawbleId, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		ImageButton imgButton = (ImageButton)mListener.findViewById(viewId) ;
		if (imgButton == null)
			return null ;

		// 画像を設定する
		setImage( imgButton, drawbleId, paramW, paramLmt, paramTmt, bLeft ) ;

		// タッチイベント追加
		imgButton.setOnTouchListener( mOnTouchListener ) ;
		// Clicks reach the host through onClickImageButton.
		imgButton.setOnClickListener( mOnClickListener ) ;

		return imgButton ;
	}

	public ImageButton initButton( int viewId, Bitmap bitmap, int paramW, float paramLmt, float paramTmt, boolean bLeft )
	{
		ImageButton imgButton = (ImageButton)mListener.findViewById(viewId) ;
		if (imgButton == null)
			return null ;

		// 画像を設定する
		setImage( imgButton, bitmap, paramW, paramLmt, paramTmt, bLeft ) ;

		// タッチイベント追加
		imgButton.setOnTouchListener( mOnTouchListener ) ;
		imgButton.setOnClickListener( mOnClickListener ) ;

		return imgButton ;
	}

	private void CreateTouchListener()
	{
		// 各ボタンタッチ時のイベントリスナ
        mOnTouchHandler = new Handler() {
           	@Override
           	public void handleMessage(Message msg)
        	{
           		if (mbFinished)
           			return ;

				if (mListener == null)
				{
					return ;
				}

				// なおす
				ImageView imgView = mListener.getHandlerImageView( msg.what ) ;
				if (imgView != null)
				{
					imgView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
				}

           	}
        };
        
		mOnTouchListener = new View.OnTouchListener()
		{
			public boolean onTouch( View view, MotionEvent event )
			{
				if (mOnTouchHandler == null || mbFinished || mListener == null)
					 return false;

				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					// The ID becomes the message's what value, which the handler passes back to
					// getHandlerImageView to find the same view.
					int id = mListener.getTouchHandlerId( view ) ;
					// ボタン色付け
					ImageView imgView = mListener.getHandlerImageView( id ) ;
					if (imgView != null)
					{
						// MULTIPLY with light grey darkens the image; the handler's MULTIPLY with
						// white leaves the colours as they are, which undoes the tint.
						imgView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

						//ボタン戻し
						mOnTouchHandler.sendEmptyMessageDelayed( id, RETURN_BUTTON_MSEC );
					}
				}
				// Returning false leaves the event unconsumed, so the view still handles it and
				// the click listener fires.
				return false;
			}
		};

		mOnClickListener = new View.OnClickListener()
		{
	
	        public void onClick(View v)
	        {
	        	if (mbFinished || mListener == null)
	        		return ;

	        	mListener.onClickImageButton( v );
	        }   
		};
	}

	/**
	 * Cancels pending restore messages for the given IDs; a button whose message is removed keeps
	 * its grey tint. A null list is ignored.
	 */
	public void removeMessages( int[] idList )
	{
		if (mOnTouchHandler == null)
			return ;

		if (idList != null)
		{
			for (int id : idList)
			{
				mOnTouchHandler.removeMessages(id);
			}
		}
	}
}
