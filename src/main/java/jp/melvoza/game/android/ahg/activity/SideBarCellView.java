/*
 * Lays out one sidebar row inflated from a shared layout and controls which parts of it show.
 * setCellType records the row kind and reveals the icon and title, the sound switches or the
 * volume bar. The owning sidebar then fills the row through the setters: it stores the link target
 * in url, attaches click listeners to the sound switches and attaches a change listener to the
 * volume seek bar. Switch states start from the values saved through SoundEnableUtil, and the bar
 * starts from the current BgmVolumeManager volume.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.ImageUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;

public class SideBarCellView extends RelativeLayout {

	public enum SwitchType {
		USER_BGM,
		BGM,
		SE,
		NOTI_SE
	}

	public enum SideBarCellType {
		CELL_TYPE_NOT_INITIALIZE,
		CELL_TYPE_MENU,
		CELL_TYPE_USER,
		CELL_TYPE_SOUND,
		CELL_TYPE_SEEK
	}

	/**
	 * Stays CELL_TYPE_NOT_INITIALIZE until setCellType is called; only getCellType reads it.
	 */
	private SideBarCellType cellType = SideBarCellType.CELL_TYPE_NOT_INITIALIZE;
	/**
	 * Holds the final link target, which setUrl writes either unchanged or with the game domain
	 * prepended.
	 */
	public String url = null;

	/**
	 * コンストラクタ
	 */
	public SideBarCellView(Context context) {
		super(context);
	}
	/**
	 * コンストラクタ
	 */
	public SideBarCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * コンストラクタ
	 */
	public SideBarCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * セルの種類を設定
	 * @param type
	 */
	public void setCellType(SideBarCellType type) {
		// Records the type and reveals its views; NOT_INITIALIZE leaves all views as the layout set
		// them.
		this.cellType = type;
		switch (type) {
			case CELL_TYPE_MENU: // アイコン付きメニュー配下の項目
				findViewById(R.id.sidebarIcon).setVisibility(View.VISIBLE);
				findViewById(R.id.sidebarText).setVisibility(View.VISIBLE);
				break;
			case CELL_TYPE_USER: // ユーザー
				findViewById(R.id.sidebarIcon).setVisibility(View.VISIBLE);
				findViewById(R.id.sidebarText).setVisibility(View.VISIBLE);
				break;
			case CELL_TYPE_SOUND: // サウンドスイッチ
				findViewById(R.id.sidebarSwitchLayout).setVisibility(View.VISIBLE);
				setDefaultSwitchMode();
				break;
			case CELL_TYPE_SEEK: // シークバー（音量）
				findViewById(R.id.sidebarSeekLayout).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}
	/**
	 * セルの種類の返す
	 * @return　種類
	 */
	public SideBarCellType getCellType() {
		return this.cellType;
	}
	/**
	 * スイッチの初期設定
	 */
	private void setDefaultSwitchMode() {
		// Only the BGM and SE switches are seeded here; the notification switch keeps its layout
		// state until setSwitchAndListener sets it.
		findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBgmSwitch).setSelected(
				SoundEnableUtil.getSoundEnable(getContext(), SoundEnableUtil.KEY_BGM));
		findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarSeSwitch).setSelected(
				SoundEnableUtil.getSoundEnable(getContext(), SoundEnableUtil.KEY_SE));
	}
	/**
	 * メニューアイコンを設定
	 * @param iconId
	 */
	public void setIcon(int iconId) {
		ImageView img = (ImageView)findViewById(R.id.sidebarIcon);
		img.setImageResource(iconId);
		// Forces the icon visible whatever the cell type, since a caller may set the icon before
		// calling setCellType.
		img.setVisibility(View.VISIBLE);
	}
	/**
	 * ユーザーアイコン（byte）を設定
	 * @param icon
	 */
	public void setUserIcon(byte[] icon) {
		ImageView img = (ImageView)findViewById(R.id.sidebarIcon);
		// Decodes the whole array as an encoded image; the view is not made visible here, so the
		// cell type must already show it.
		img.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
	}
	/**
	 * ユーザーアイコン（Bitmap）を設定
	 * @param iconBitmap
	 */
	public void setUserIcon(Bitmap iconBitmap) {
		// A null bitmap leaves the current user icon untouched.
		if(iconBitmap != null) {
			int w = iconBitmap.getWidth();
			int h = iconBitmap.getHeight();
			Matrix matrix = new Matrix();
			// Scales both sides by 1.5, so a 100x100 icon becomes 150x150.
			matrix.postScale(1.5f, 1.5f);
			Bitmap resizedBitmap = ImageUtil.createBitmap(iconBitmap, 0, 0, w, h, matrix, true);
			// The bitmap passed in is recycled here, so callers must not draw or reuse it
			// afterwards.
			iconBitmap.recycle();
			
			ImageView img = (ImageView) findViewById(R.id.sidebarUserIcon);
			img.setImageBitmap(resizedBitmap);
			img.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * セルのタイトルを設定
	 * @param title
	 */
	public void setTitle(String title) {
		SideBarCustomTextView Text = (SideBarCustomTextView)findViewById(R.id.sidebarText);
		Text.setBarText(title);
	}
	/**
	 * ユーザー名を設定
	 * @param name
	 */
	public void setUserName(String name) {
		SideBarCustomTextView Text = (SideBarCustomTextView)findViewById(R.id.sidebarUserText);
		Text.setBarText(name);
	}
	/**
	 * URLを返す
	 * @return URL
	 */
	public String getUrl() {
		return this.url;
	}
	/**
	 * URLを設定
	 * @param url
	 */
	public void setUrl(String url) {
		if (url.equals(GamePlatformSetting.URL_BUY_COIN) || url.equals(SideBarView.INCENTIVE_WALL_URL)) {
			this.url = url;
		} else {
			this.url = "https://" + GameSetting.GAME_DOMAIN + url;
		}
	}
	/**
	 * スイッチ設定を設定
	 * @param type
	 * @param listener
	 * @param selected
	 * @param visibility
	 */
	public void setSwitchAndListener(SwitchType type, View.OnClickListener listener, boolean selected, int visibility) {
		// Stays null for a type with no matching view, in which case the listener, selection and
		// visibility are all ignored.
		View v = null;
		switch (type) {
			case USER_BGM:
				// The user BGM switch is looked up in the whole cell, while the other three are
				// looked up inside the switch layout.
				v = findViewById(R.id.sidebarBgmSwitch2);
				break;
			case BGM:
				v = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBgmSwitch);
				break;
			case SE:
				v = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarSeSwitch);
				break;
			case NOTI_SE:
				v = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarNotificationSeSwitch);
				// The spacer beside the notification switch takes the same visibility, so hiding
				// that switch hides its gap as well.
				View blankView = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBlank);
				if (blankView != null) {
					blankView.setVisibility(visibility);
				}
				break;
			default:
				break;
		}
		if (v != null) {
			v.setOnClickListener(listener);
			v.setSelected(selected);
			v.setVisibility(visibility);
		}
	}
	/**
	 * シークバー設定を設定
	 * @param seekBarChangeListener
	 * @param visibility
	 */
	public void setSeekbarAndListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener, int visibility) {
	  LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() visible = " + visibility);
		View seekBarCell = findViewById(R.id.sidebarSeekLayout);
		SeekBar seekBar = (SeekBar) seekBarCell.findViewById(R.id.sidebarSoundVolumeSeekBar);
		// Volume is a fraction scaled to 0..100 and truncated, so 0.757 becomes progress 75.
		int seekValue = (int)(BgmVolumeManager.getInstance().getVolume() * 100);
		LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() seekValue = " + seekValue);
		// Progress is set before the listener is attached, so this initial value never reaches the
		// listener as a change.
		seekBar.setProgress(seekValue);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		seekBar.setEnabled(true);
		seekBar.setVisibility(visibility);
		// Both the bar and its enclosing layout take the visibility, so GONE removes the whole
		// row.
		seekBarCell.setVisibility(visibility);
	}
}
