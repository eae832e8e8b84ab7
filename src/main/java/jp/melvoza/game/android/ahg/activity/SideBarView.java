/*
 * Builds a sidebar from the app's sidebar.json, made of a user row, a section of menu rows listed
 * under "data", and an optional sound section. The "bgm", "se", "notiSe" and "volume" flags enable
 * that section's switches and volume bar. The constructor reads the subclass settings, loads the
 * JSON and then calls draw(). The overridden getSectionCount, getCellCount, getSectionView and
 * getCellView answer from the array and flags that prepareJson filled. Menu clicks go to the base
 * class's event callback, and the sound switches persist through SoundEnableUtil and drive BGM
 * through MainActivity. The user, incentive and switch rows are kept for later updates until
 * destroy clears all state.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SideBarView extends BaseSideBarView {

	// 広告ボード用URL
	public static String INCENTIVE_WALL_URL = "IncentiveWall";

	// JSON情報
	private Context context = null;
	/**
	 * Becomes true only when sidebar.json parses through its data array and all present flags;
	 * destroy resets it.
	 */
	private boolean enabledJson = false;
	private JSONArray cellJsonArray = null;
	/**
	 * Feature flags from sidebar.json; each stays false when its key is absent or when parsing
	 * fails before it is read.
	 */
	private boolean appIsBgmEnable = false;
	private boolean appIsSeEnable = false;
	private boolean appIsNotifiSeEnable = false;
	private boolean appIsVolumeEnable = false;

	/* アプリごとに設定する部分 */
	// セルのハイライト部分の設定
	public enum CellHighlightMode {
		Default,
		Light,
		Dark,
	}
	/**
	 * Replaced in the constructor by the subclass's choice; it drives the touch highlight color
	 * and blend mode.
	 */
	private CellHighlightMode menuCellHighlightMode = CellHighlightMode.Default;

	// 各レイアウトサイズ(初期化時にアプリごとの設定を反映)
	private int cellWidth = 0;
	private int windowHeight = 0;

	// 一部Viewが更新されることがあるのでインスタンス保持
	private SideBarCellView userCell = null;
	private SideBarCellView incentiveCell = null;
	private SideBarCellView switchCell = null;

	protected abstract CellHighlightMode getMenuCellHighlightMode();

	protected int getMenuCellHighlightColor() {
		int color;
		// Default and Dark darken the cell; Light takes the default branch and lightens it.
		switch (menuCellHighlightMode) {
		case Default:
		case Dark:
			color = 0x44000000;
			break;
		case Light:
		default:
			color = 0x22FFFFFF;
			break;
		}
		return color;
	}

	protected PorterDuff.Mode getMenuCellHighlightPorterDuffMode() {
		// CLEAR is only an initial value; every case below assigns DARKEN or LIGHTEN.
		PorterDuff.Mode porterDuff = PorterDuff.Mode.CLEAR;
		switch (menuCellHighlightMode) {
		case Default:
		case Dark:
			porterDuff = PorterDuff.Mode.DARKEN;
			break;
		case Light:
		default:
			porterDuff = PorterDuff.Mode.LIGHTEN;
			break;
		}
		return porterDuff;
	}

	// サイドバーの幅取得
	protected abstract int getSideBarWidth();

	/**
	 * コンストラクタ
	 */
	public SideBarView(Context context) {
		super(context);

		this.context = context;

		// 初期化時にアプリごとの設定を反映
		menuCellHighlightMode = getMenuCellHighlightMode();
		cellWidth = getSideBarWidth();
		windowHeight = Util.getAppHeight(context);

		this.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		// JSONの準備
		prepareJson();

		// Runs after prepareJson so the loaded array and flags are in place for the section and
		// cell methods.
		draw();
	}

	public SideBarCellView getUserCell() {
		return this.userCell;
	}

	public SideBarCellView getIncentiveCell() {
		return this.incentiveCell;
	}

	public SideBarCellView getSwitchCell() {
		return this.switchCell;
	}

	@Override
	protected int getSectionCount() {
		// Sections 0 (user) and 1 (menu) are always counted; section 2 (sound) is added only when
		// a switch flag is on, so bgm alone gives 3 while volume alone gives 2.
		int count = 2;
		if (appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable) {
			count++;
		}
		return count;
	}

	@Override
	protected int getCellCount(int section) {
		int count = 0;

		// Section 0 holds the single user row, section 1 one row per data entry, and section 2 up
		// to two rows: the switch row plus the volume row.
		switch (section) {
		case 0:
			count = 1;
			break;
		case 1:
			if (this.cellJsonArray != null) {
				count = this.cellJsonArray.length();
			} else {
				count = 0;
			}
			break;
		case 2:
			if (appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable) {
				count++;
			}
			if (appIsVolumeEnable) {
				count++;
			}
			break;
		}

		return count;
	}

	@Override
	protected View getSectionView(int section) {
		View v = null;

		switch ( section ) {
		case 0:
			// The user section has no header, so null is returned.
			break;
		case 1:
			v = buildSectionCell("\u30a2\u30d7\u30ea\u30e1\u30cb\u30e5\u30fc", 0);
			break;
		case 2:
			v = buildSectionCell("\u30b5\u30a6\u30f3\u30c9\u8a2d\u5b9a", 0);
			break;
		}

		return v;
	}

	@Override
	protected View getCellView(final int section, final int index) {
		View v = null;

		switch (section) {
		case 0:
			v = buildUserCell();
			break;
		case 1:
			v = buildMenuCell(section, index);
			break;
		case 2:
			// Row 0 is the switch row and row 1 the volume bar; each builder returns null when its
			// feature is off.
			switch ( index ) {
			case 0:
				v = buildSwitchCell();
				break;
			case 1:
				v = buildSeekbarCell();
				break;
			}
			break;
		}

		return v;
	}

	private TextView buildSectionCell(String sectionTitle, int tag) {
		TextView textView = new TextView(context);
		textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.side_section_bg));
		textView.setTextColor(context.getResources().getColor(R.color.sidebar_section_text_color));
		textView.setTextSize(11);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(10, 0, 0, 0);
		textView.setText(sectionTitle);
		textView.setTag(tag);

		return textView;
	}

	private SideBarCellView buildUserCell() {
		// Built once; later requests return the same row.
		if (userCell == null) {
			userCell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			userCell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_USER);
			setUserCellInfo();

			userCell.invalidate();
		}

		return userCell;
	}

	protected final void setUserCellInfo() {
		if (userCell == null) {
			LogUtil.d("AHG@ SideBarView setUserCellInfo() user cell is null...");
		} else {

			MelvozaUserData userData = MelvozaUserData.getInstance(getContext());
			LogUtil.d("AHG@ SideBarView setUserCellInfo() USER NAME: " + userData.getName());
			userCell.setUserName(userData.getName());

			// The callback checks userCell again in case destroy has cleared it before the icon is
			// delivered.
			UserUtil.getUserIcon(userData.getId(), new UserUtil.UserIconCallback() {
				@Override
				public void userIcon(Bitmap bitmap) {
					if (userCell != null) {
						userCell.setUserIcon(bitmap);
					}
				}
			});
		}
	}

	public final void reloadUserCell() {
		// Only refreshes a row that already exists; before buildUserCell has run, this does
		// nothing.
		if (userCell != null) {
			setUserCellInfo();
		}
	}

	private SideBarCellView buildMenuCell(final int section, final int index) {
		SideBarCellView cell = null;

		try {
			JSONObject json = cellJsonArray.getJSONObject(index);
			cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			cell.setSoundEffectsEnabled(false); // セルタッチ時に効果音を鳴らさない
			// The icon name from the JSON is resolved to a drawable resource id in this app's
			// package.
			cell.setIcon(context.getResources().getIdentifier(json.getString("icon"), "drawable", context.getPackageName()));
			cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_MENU);
			cell.setTitle(json.getString("title"));
			String url = json.getString("url");
			cell.setUrl(url);
			// The tag holds the raw JSON URL, while getUrl returns the form that may carry the
			// domain prefix.
			cell.setTag(url);

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback is fetched at click time, so one registered after the row was
					// built still receives the section, index and view.
					SideBarEventCallback cb = getSideBarEventCallback();
					if (cb != null) {
						cb.clickEvent(section, index, v);
					}
				}
			});

			cell.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// A press applies the highlight filter to the background; release, cancel or
					// an outside touch removes it.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Drawable drawable = v.getBackground();
						if (drawable != null) {
							// 背景にハイライト色をかける
							v.getBackground().setColorFilter(
									getMenuCellHighlightColor(),
									getMenuCellHighlightPorterDuffMode());
						}
						v.invalidate();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						Drawable d = v.getBackground();
						if (d != null) {
							// ハイライト色を戻す
							v.getBackground().clearColorFilter();
						}
						v.invalidate();
						break;
					}

					// Returning false lets the touch continue to the click listener, so the
					// highlight is purely visual.
					return false;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 広告ボードのセルは保持しておく
		if (cell != null && cell.getUrl().contains(INCENTIVE_WALL_URL)) {
			this.incentiveCell = cell;
		}

		return cell;
	}

	protected SideBarCellView buildSwitchCell() {
		SideBarCellView cell = null;

		if (appIsBgmEnable || appIsSeEnable || appIsNotifiSeEnable) {

			// Sound kinds the app does not offer are stored as off, so a previously saved true
			// cannot leave them enabled while their switch is hidden.
			if (!appIsBgmEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_BGM);
			}
			if (!appIsSeEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_SE);
			}
			if (!appIsNotifiSeEnable) {
				SoundEnableUtil.setSoundEnable(context, false, SoundEnableUtil.KEY_NOTI_SE);
			}

			cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_SOUND);

			cell.setSwitchAndListener(
					SideBarCellView.SwitchType.BGM,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each switch flips its own selected state and saves the new value
							// under its key; this BGM switch also starts or stops playback, which
							// requires the context to be MainActivity.
							v.setSelected(!v.isSelected());
							SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_BGM);
							// BGM再生 / 停止
							if (v.isSelected()) {
								((MainActivity)context).enableBGM();
							} else {
								((MainActivity)context).disableBGM();
							}
						}
					},
					SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_BGM),
					(appIsBgmEnable ? View.VISIBLE : View.GONE));

			cell.setSwitchAndListener(
					SideBarCellView.SwitchType.SE,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setSelected(!v.isSelected());
							SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_SE);
						}
					},
					SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_SE),
					(appIsSeEnable ? View.VISIBLE : View.GONE));

			cell.setSwitchAndListener(
					SideBarCellView.SwitchType.NOTI_SE,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setSelected(!v.isSelected());
							SoundEnableUtil.setSoundEnable(context, v.isSelected(), SoundEnableUtil.KEY_NOTI_SE);
						}
					},
					SoundEnableUtil.getSoundEnable(context, SoundEnableUtil.KEY_NOTI_SE),
					(appIsNotifiSeEnable ? View.VISIBLE : View.GONE));

			// Kept so the switch row can be reached through getSwitchCell.
			switchCell = cell;
		}

		return cell;
	}

	private SideBarCellView buildSeekbarCell() {
		LogUtil.d("AHG@ debug SideBarView setSeekbarCell() START. appIsVolumeEnable=" + appIsVolumeEnable);

		SideBarCellView cell = null;

		if (appIsVolumeEnable) {
			cell = (SideBarCellView) Util.getViewInXML(R.layout.sidebar_cell, 0, context);
			cell.setCellType(SideBarCellView.SideBarCellType.CELL_TYPE_SEEK);

			cell.setSeekbarAndListener(
					new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener() onStopTrackingTouch()");
							// Guards against destroy having cleared the context, as
							// onProgressChanged does.
							if(context != null) {
								((MainActivity)context).setBgmVolume(getSeekbarVolume(seekBar));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener() onStartTrackingTouch()");
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() SeekBar.OnSeekBarChangeListener() onProgressChanged() progress = " + progress + ", fromUser = " + fromUser);
							if(context != null) {
								((MainActivity)context).setBgmVolume(getSeekbarVolume(seekBar));
							}
						}
					},
					(appIsVolumeEnable ? View.VISIBLE : View.GONE));
		}

		return cell;
	}

	private float getSeekbarVolume(SeekBar seekBar){
		float volume;
		if(seekBar == null) {
			LogUtil.e("AHG@ debug SideBarCellView getSeekbarVolume() seekBar is null.");
			// エラー時は現在の音量を返す
			volume = BgmVolumeManager.getInstance().getVolume();
		} else {
			int seekbarValue = seekBar.getProgress();

			if( seekbarValue < 0 || 100 < seekbarValue ) {
				LogUtil.e("AHG@ debug SideBarCellView getSeekbarVolume() seekbarValue is not between 0 and 100. value = " + seekbarValue);
				// エラー時は現在の音量を返す
				volume = BgmVolumeManager.getInstance().getVolume();
			} else {
				// Progress 0..100 maps to a volume of 0.0..1.0, so 75 gives 0.75; a null bar or an
				// out-of-range value falls back to the current volume.
				volume = 0.01F * seekbarValue;
			}
		}
		return volume;
	}

	private void prepareJson() {
		String jsonStr = Util.getJsonString(context, "sidebar.json");
		// Empty content hides the whole sidebar and leaves every flag false and the array null, so
		// section 1 then has no rows.
		if (jsonStr.equals("")) {
			enabledJson = false;
			this.setVisibility(View.GONE);
			return;
		}

		try {
			JSONObject json = new JSONObject(jsonStr);
			// "data" is read first, so if it is missing the exception skips every flag read and
			// enabledJson stays false.
			cellJsonArray = json.getJSONArray("data");

			if (json.has("bgm")) {
				appIsBgmEnable = json.getBoolean("bgm");
			}
			if (json.has("se")) {
				appIsSeEnable = json.getBoolean("se");
			}
			if (json.has("notiSe")) {
				appIsNotifiSeEnable = json.getBoolean("notiSe");
			}
			if (json.has("volume")) {
				appIsVolumeEnable = json.getBoolean("volume");
			}
			enabledJson = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セルがないスペースをセットする
	 * @param sideBarHeight サイドバーセルの高さ
	 * @param color　背景
	 */
	public void setSpaceBlankcolor(int sideBarHeight, int color) {
		ImageView space = new ImageView(context);
		space.setBackgroundColor(color);
		space.setPadding(10, 0, 0, 0);
		space.setId(999);
		// Fills the window below the cells: a window height of 1920, minus 1200 for the cells and
		// 75 for the status bar, leaves 645; the context must be MainActivity.
		this.addView(space, new LinearLayout.LayoutParams(
				cellWidth,
				windowHeight - sideBarHeight - ((MainActivity)context).getStatusBarHeight()));
	}

	/**
	 * セルがないスペースをセットする
	 * @param sideBarHeight サイドバーセルの高さ
	 * @param drawable　背景
	 */
	public void setSpaceBlankDrawable(int sideBarHeight, Drawable drawable) {
		ImageView space = new ImageView(context);
		space.setBackgroundDrawable(drawable);
		space.setPadding(10, 0, 0, 0);
		space.setId(999);
		// Same sizing as setSpaceBlankcolor, with a drawable background instead of a color.
		this.addView(space, new LinearLayout.LayoutParams(
				cellWidth,
				windowHeight - sideBarHeight - ((MainActivity)context).getStatusBarHeight()));
	}

	protected void destroy() {
		// Clearing context makes the volume listeners skip their MainActivity calls; the builders
		// and other listeners read context without a check, so they must not run after this.
		context = null;
		enabledJson = false;
		cellJsonArray = null;
		appIsBgmEnable = false;
		appIsSeEnable = false;
		appIsNotifiSeEnable = false;
		appIsVolumeEnable = false;
		cellWidth = 0;
		windowHeight = 0;
		userCell = null;
		incentiveCell = null;
		switchCell = null;
	}
}
