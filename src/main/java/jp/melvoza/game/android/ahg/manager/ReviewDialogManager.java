/*
 * Decides when to ask the user to rate the app. One integer in private preferences serves as both
 * a launch counter and a "never ask again" sentinel of -1. checkBoot counts launches and shows the
 * prompt once the count reaches the trigger. popupReviewDialog shows the prompt at once unless the
 * sentinel is set. The prompt is either a caller-supplied CustomDialog or a built-in AlertDialog,
 * and its three outcomes (open the store, later, ignore) rewrite the counter through openMarket,
 * closeDlg and ignoreDlg. CustomDialog is an abstract full-window dialog that lays out images and
 * buttons through a ScaleScreenUtil made in onCreate, and its actions update the counter before
 * dismissing.
 */
package jp.melvoza.game.android.ahg.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.ScaleScreenUtil;

public class ReviewDialogManager {

	// ============================================
	// Define.
	// ============================================
	private static final boolean ENABLE_REVIEW_DIALOG = GameSetting.ENABLE_REVIEW_DIALOG;
	/**
	 * Number of launches counted before the prompt appears; with a value of 3, launches one to
	 * three store 1, 2 and 3, and the fourth launch reads 3 and shows the dialog.
	 */
	private static final int BOOT_TRIGGER_COUNT = GameSetting.BOOT_TRIGGER_COUNT;

	// ============================================
	// Item.
	// ============================================
	private static final int IGNORE_COUNT = -1;
	/**
	 * Every reader and writer below uses this same file and key, so they all share one counter
	 * value.
	 */
	private static final String BOOT_PREF_NAME = "jp.melvoza.game.android.ahg.manager.ReviewDialogManager.BOOT_PREF";
	private static final String BOOT_PREF_KEY = "jp.melvoza.game.android.ahg.manager.ReviewDialogManager.BOOT_COUNT";

	// ============================================
	// Public method.
	// ============================================
	/**
	 * 起動時のチェック処理.
	 * @param context
	 * @param dlgIF
	 */
	public static void checkBoot(final Context context,
			final OnCreateCustomDlg dlgIF) {
		// The do/while(false) block lets each break jump past the write at the end, so a disabled
		// or ignored state leaves the stored value untouched.
		do {
			if (!ENABLE_REVIEW_DIALOG) {
				break;
			}
			SharedPreferences pref = context.getSharedPreferences(
					BOOT_PREF_NAME,
					Context.MODE_PRIVATE);
			int bootCount = pref.getInt(BOOT_PREF_KEY, 0);
			if (bootCount == IGNORE_COUNT) {
				break;
			}
			// Once the threshold is reached the count is no longer incremented, so the same value
			// is written back and the prompt returns on every launch until a button stores 0 or
			// -1. show() returns before any click, so a button's later write always overrides this
			// one.
			if (bootCount >= BOOT_TRIGGER_COUNT) {
				showReviewDialog(context, dlgIF);
			} else {
				bootCount++;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(BOOT_PREF_KEY, bootCount);
			// commit() writes synchronously, so the new count is on disk before checkBoot returns.
			editor.commit();
		} while (false);
	}

	/**
	 * ポップアップのみ可能な場合の処理.
	 * @param context
	 * @param dlgIF
	 */
	public static void popupReviewDialog(final Context context,
			final OnCreateCustomDlg dlgIF) {
		// Unlike checkBoot, this path neither reads the count against the threshold nor changes
		// it; only the sentinel blocks the prompt.
		do {
			if (!ENABLE_REVIEW_DIALOG) {
				break;
			}
			SharedPreferences sharedPref = context.getSharedPreferences(
					BOOT_PREF_NAME,
					Context.MODE_PRIVATE);
			int count = sharedPref.getInt(BOOT_PREF_KEY, 0);
			if (count == IGNORE_COUNT) {
				break;
			}
			showReviewDialog(context, dlgIF);
		} while (false);
	}

	// ============================================
	// Private method.
	// ============================================
	/**
	 * レビュー用ダイアログを表示します.
	 * @param context
	 * @param dlgIF
	 */
	private static void showReviewDialog(final Context context,
			final OnCreateCustomDlg dlgIF) {
		// A custom dialog must route its own buttons to CustomDialog.openMarket, closeDlg or
		// ignoreDlg, or the counter is never updated. Both branches make the dialog
		// non-cancelable, so the back key cannot close it without a choice.
		if (dlgIF != null) {
			CustomDialog dialog = dlgIF.onCreateDlg();
			dialog.setCancelable(false);
			dialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.reviewDialogTitle);
			builder.setMessage(R.string.reviewDialogMessage);
			// Positive, neutral and negative buttons map to store, later and ignore; AlertDialog
			// closes itself after each listener runs.
			builder.setPositiveButton(
					R.string.reviewGoRateButtonTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							openMarket(context);
						}
					});
			builder.setNeutralButton(
					R.string.reviewAfterButtonTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							closeDlg(context);
						}
					});
			builder.setNegativeButton(
					R.string.reviewIgnoreButtonTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								final DialogInterface dialog,
								final int which) {
							ignoreDlg(context);
						}
					});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	public static void openMarket(final Context context) {
		do {
			if (context == null) {
				break;
			}
			String marketUrl = "market://details?id="
					+ context.getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(marketUrl));
			// With no app for the market scheme the store stays closed; the sentinel is still
			// written.
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			SharedPreferences pref = context.getSharedPreferences(
					BOOT_PREF_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(BOOT_PREF_KEY, IGNORE_COUNT);
			editor.commit();
		} while (false);
	}

	/**
	 * Resets the count to 0, so checkBoot needs BOOT_TRIGGER_COUNT more launches before the prompt
	 * shows again.
	 */
	public static void closeDlg(final Context context) {
		do {
			if (context == null) {
				break;
			}

			SharedPreferences pref = context.getSharedPreferences(
					BOOT_PREF_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(BOOT_PREF_KEY, 0);
			editor.commit();
		} while (false);
	}

	/**
	 * Same write as openMarket, but without opening the store.
	 */
	public static void ignoreDlg(final Context context) {
		do {
			if (context == null) {
				break;
			}
			SharedPreferences pref = context.getSharedPreferences(
					BOOT_PREF_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(BOOT_PREF_KEY, IGNORE_COUNT);
			editor.commit();
		} while (false);
	}

	// ============================================
	// Interface.
	// ============================================
	public interface OnCreateCustomDlg {
		/**
		 * showReviewDialog calls setCancelable and show on the result directly, so this must
		 * return a dialog.
		 */
		public abstract CustomDialog onCreateDlg();
	}

	// ============================================
	// Custom dialog.
	// ============================================
	public abstract static class CustomDialog extends Dialog {
		// ============================================
		// Define.
		// ============================================
		protected final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
		/**
		 * Shorthand layout parameter values for subclasses building views in code.
		 */
		protected final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

		// ============================================
		// Value.
		// ============================================
		private int mLayoutID;
		/**
		 * Null until onCreate runs; createBitmap, setImage, initButton and dismiss all go through
		 * it, so subclasses use them from onSetUI onward.
		 */
		private ScaleScreenUtil mScaleUtil;

		// ============================================
		// Public method.
		// ============================================
		/**
		 * コンストラクタ.
		 * 
		 * @param context
		 * @param layoutID
		 */
		public CustomDialog(final Context context, final int layoutID) {
			// Translucent theme with no title bar, so the layout supplies everything visible.
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			mLayoutID = layoutID;
		}

		/**
		 * ダイアログの生成（継承するとき用）
		 */
		@Override
		protected void onCreate(final Bundle savedInstanceState) {
			// The order matters: the content view must exist before the helper can look up views.
			// calcSize then scales against the background image width. onSetUI runs last, so
			// subclass setImage and initButton calls use the computed scale.
			setContentView(mLayoutID);
			// The adapter forwards view lookups, image-button clicks, touch handler ids and
			// handler image views to this dialog's abstract methods.
			mScaleUtil = new ScaleScreenUtil(
					getContext(),
					new ScaleScreenUtil.Interface() {
						@Override
						public View findViewById(final int id) {
							return CustomDialog.this.findViewById(id);
						}

						@Override
						public void onClickImageButton(final View view) {
							CustomDialog.this.onClick(view);
						}

						@Override
						public int getTouchHandlerId(final View view) {
							return CustomDialog.this.getTouchHandlerId(view);
						}

						@Override
						public ImageView getHandlerImageView(final int handlerId) {
							return CustomDialog.this.getHandlerImageView(handlerId);
						}
					});
			mScaleUtil.calcSize(
					getBackgroundDrawableId(),
					getBaseBackgroundImageWidth());
			onSetUI(savedInstanceState);
		}

		/**
		 * ビットマップを生成する.
		 * @param id
		 * @return
		 */
		protected Bitmap createBitmap(final int id) {
			return mScaleUtil.createBitmap(id);
		}

		/**
		 * イメージを設定する
		 * 
		 * @param viewId
		 * @param drawbleId
		 * @param paramW
		 * @param marginLeftRight
		 * @param marginTop
		 */
		protected void setImage(
				final int viewId,
				final int drawbleId,
				final int paramW,
				final float marginLeftRight,
				final float marginTop) {
			// The five-argument overloads pass true for bLeft.
			mScaleUtil.setImage(
					viewId,
					drawbleId,
					paramW,
					marginLeftRight,
					marginTop,
					true);
		}

		/**
		 * イメージを設定する
		 * 
		 * @param viewId
		 * @param drawbleId
		 * @param paramW
		 * @param marginLeftRight
		 * @param marginTop
		 * @param bLeft
		 */
		protected void setImage(
				final int viewId,
				final int drawbleId,
				final int paramW,
				final float marginLeftRight,
				final float marginTop,
				final boolean bLeft) {
			mScaleUtil.setImage(
					(ImageView) findViewById(viewId),
					drawbleId,
					paramW,
					marginLeftRight,
					marginTop,
					bLeft);
		}

		/**
		 * ボタンを設定する
		 * 
		 * @param viewId
		 * @param drawbleId
		 * @param paramW
		 * @param marginLeftRight
		 * @param marginTop
		 * @return
		 */
		protected ImageButton initButton(
				final int viewId,
				final int drawbleId,
				final int paramW,
				final float marginLeftRight,
				final float marginTop) {
			return mScaleUtil.initButton(
					viewId,
					drawbleId,
					paramW,
					marginLeftRight,
					marginTop,
					true);
		}

		/**
		 * ボタンを設定する
		 * 
		 * @param viewId
		 * @param drawbleId
		 * @param paramW
		 * @param marginLeftRight
		 * @param marginTop
		 * @param bLeft
		 * @return
		 */
		protected ImageButton initButton(
				final int viewId,
				final int drawbleId,
				final int paramW,
				final float marginLeftRight,
				final float marginTop,
				final boolean bLeft) {
			return mScaleUtil.initButton(
					viewId,
					drawbleId,
					paramW,
					marginLeftRight,
					marginTop,
					bLeft);
		}

		/**
		 * ボタンを設定する
		 * 
		 * @param viewId
		 * @param bitmap
		 * @param paramW
		 * @param marginLeftRight
		 * @param marginTop
		 * @param bLeft
		 * @return
		 */
		protected ImageButton initButton(
				final int viewId,
				final Bitmap bitmap,
				final int paramW,
				final float marginLeftRight,
				final float marginTop,
				final boolean bLeft) {
			return mScaleUtil.initButton(
					viewId,
					bitmap,
					paramW,
					marginLeftRight,
					marginTop,
					bLeft);
		}

		/**
		 * ダイアログのクローズ
		 */
		@Override
		public void dismiss() {
			// Asks the helper to drop the message ids the subclass lists before the window closes.
			mScaleUtil.removeMessages(getRemoveMessageIds());
			super.dismiss();
		}

		/**
		 * ストアを開く.
		 */
		protected void openMarket() {
			// These three helpers record the user's choice in the shared counter first, then close
			// the dialog.
			ReviewDialogManager.openMarket(getContext());
			dismiss();
		}

		/**
		 * 次回以降を設定する.
		 */
		protected void closeDlg() {
			ReviewDialogManager.closeDlg(getContext());
			dismiss();
		}

		/**
		 * 除外設定.
		 */
		protected void ignoreDlg() {
			ReviewDialogManager.ignoreDlg(getContext());
			dismiss();
		}

		// ============================================
		// Protected method.
		// ============================================
		protected abstract void onSetUI(Bundle savedInstanceState);

		/**
		 * Receives image-button clicks forwarded by the scale helper.
		 */
		protected abstract void onClick(final View view);

		protected abstract int getTouchHandlerId(final View view);

		protected abstract int[] getRemoveMessageIds();

		protected abstract int getBackgroundDrawableId();

		protected abstract int getBaseBackgroundImageWidth();

		protected abstract ImageView getHandlerImageView(final int handlerId);
	}
}
