/*
 * Shows an editable passport card (photo, name, country, start and end dates, serial number and a
 * bar of badges) and lets the user check in or share the card as an image. On creation a
 * LoadingTask reads the resource image lists and decodes the images in the background. It tallies
 * the stored check-ins against the check points of each region to decide which badges are awarded,
 * and reuses or downloads a serial number. Its onPostExecute builds the badge bar, applies the
 * backgrounds, fills the fields from Prefs through updateViews and reveals the card. The date
 * fields hold year, zero-based month and day, shared by initCalendar, the picker listeners and the
 * picker dialogs, and Prefs stores them as slash-separated text. onPause cancels any running task;
 * onResume then restarts the load or refreshes the fields.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.weibo.net.Weibo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.dao.LocalProvider;
import tw.com.brarario.app.taiwan_go.dao.UserDataProvider;
import tw.com.brarario.app.taiwan_go.model.Badge;
import tw.com.brarario.app.taiwan_go.model.CheckIn;
import tw.com.brarario.app.taiwan_go.model.CheckPoint;
import tw.com.brarario.app.utils.BitmapResolver;
import tw.com.brarario.app.utils.HttpUtils;
import tw.com.brarario.app.utils.IOUtils;
import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.ShareHelper;
import tw.com.brarario.app.utils.StringUtils;

public class EditMyPassportActivity extends Activity {

	private static final String	TAG = EditMyPassportActivity.class.getSimpleName();

	/**
	 * Built while the activity is constructed on the main thread, so runnables posted through it,
	 * as in postPhoto, run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The activity itself, used as the Context inside the anonymous listeners and inner tasks.
	 */
	private Activity mCtx = this;

	/**
	 * Subfolder of Prefs.getAppPath() where camera shots are written.
	 */
	private static final String GALLERY_FOLDER = "gallery";

	/**
	 * Stays hidden until loading ends, and is the view rendered to a bitmap when sharing.
	 */
	private RelativeLayout	mTopFrame;
	private ImageView		mPhoto;
	private EditText		mName;
	private EditText		mCountry;

	private TextView		mSerialNumber;
	private TextView		mStartDate;
	private TextView		mEndDate;
	private ImageButton		mShareBtn;
	private ImageButton		mCheckinBtn;
	private LinearLayout	mBadgeBar;

	/**
	 * Filled from resource string arrays in LoadingTask; the k-th award image belongs to the badge
	 * key Badge.COLUMNS[k].
	 */
	private String[]		mBadgeAwardImages;
	private String[]		mBadgeDefault1Images;
	private String[]		mBadgeDefault2Image;

	/**
	 * Keyed by image name: the default badge icons of the chosen template plus both style icons of
	 * every check point.
	 */
	private Map<String, Bitmap> mBadgeImageMaps = new HashMap<String, Bitmap>();
	private Map<Integer, Bitmap> mBadgeAwardImageMaps = new HashMap<Integer, Bitmap>();
	/**
	 * Award flag per badge key, put there by LoadingTask once the check-ins have been counted.
	 */
	private Map<Integer, Boolean> mBadgeAwardStateMaps = new HashMap<Integer, Boolean>();

	/**
	 * Passed to showDialog by the date fields and matched again in onCreateDialog.
	 */
	private static final int APPLY_START_DATE_DIALOG_ID = 10000;
	private static final int APPLY_END_DATE_DIALOG_ID 	= 10001;
	/**
	 * Months are zero-based, as Calendar and DatePicker use them; every text shown adds 1.
	 */
	private int mStartYear;
	private int mEndYear;
	private int mStartMonth;
	private int mEndMonth;
	private int mStartDay;
	private int mEndDay;
	/**
	 * Each is built once, from the date fields as they stand at its first showing, and reused
	 * afterwards.
	 */
	private DatePickerDialog mStartDateDialog;
	private DatePickerDialog mEndDateDialog;

	/**
	 * Kept so that onCancelRunningTasks can cancel them. A null mLoadingTask tells onResume to
	 * start loading again.
	 */
	private LoadingTask mLoadingTask;
	private SaveProfileTask mSaveProfileTask;
	private CheckInTask mCheckInTask;

	/**
	 * The "from" extra: it picks mMode and becomes the title text.
	 */
	private String mFrom;

	private BitmapResolver mImageLoader;

	private Facebook mFacebook;
	private Weibo mWeibo;
	private boolean mPause = false;

	/**
	 * A layout overlay shown while loading, not a Dialog.
	 */
	private RelativeLayout mProgressDialog;

	/**
	 * One params object is shared by every badge view; buildViews gives it weight 1 so the badges
	 * split the bar's width evenly.
	 */
	private LinearLayout.LayoutParams params =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/**
	 * File Uri that the camera is asked to write to; onActivityResult reads the picture back from
	 * it.
	 */
	private Uri mOutputFileUri = Uri.EMPTY;

	/**
	 * These serve both as request codes and as positions in the photo menu, where item 0 is the
	 * gallery and item 1 the camera.
	 */
	private static final int TAKE_PICTURE 			= 1;
	private static final int PICK_PHOTO_FROM_GALLERY = 0;

	/**
	 * 0 for template1 and for anything unmatched, 1 for template2. It indexes the passport_bg and
	 * passport_input arrays and chooses the default badge icon array.
	 */
	private int mMode = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_my_passport);

		Bundle extras = getIntent().getExtras();
		// Without the extra, mFrom stays null and mMode stays 0.
		if (extras != null && extras.containsKey("from")) {
			mFrom = extras.getString("from");
			if (mFrom.equals(getString(R.string.template1))) {
				mMode = 0;
			}
			if (mFrom.equals(getString(R.string.template2))) {
				mMode = 1;
			}
		}

		buildViews();
	}

	/**
	 * Must follow setContentView, because it looks up the views. It starts LoadingTask last, so
	 * every view the task touches has already been found.
	 */
	private void buildViews() {
		mWeibo = Weibo.getInstance();
		mFacebook = new Facebook(getString(R.string.facebook_app_id));
		mImageLoader = BitmapResolver.getInstance(mCtx);

		mProgressDialog = (RelativeLayout) findViewById(R.id.progressDialog);

		LinearLayout innerTitleBar = (LinearLayout) LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
		TextView titleText = (TextView) innerTitleBar.findViewById(R.id.title);

		mTopFrame = (RelativeLayout) findViewById(R.id.top_frame);
		// Hidden so the card does not show before its backgrounds and badges are in place.
		mTopFrame.setVisibility(View.GONE);

		mSerialNumber = (TextView) findViewById(R.id.serial_number);
		mPhoto	= (ImageView) findViewById(R.id.photo);
		mPhoto.setOnClickListener(mOnClickListener);
		mName	= (EditText) findViewById(R.id.name);
		mCountry = (EditText) findViewById(R.id.country);

		mStartDate 	= (TextView) findViewById(R.id.startDate);
		mEndDate 	= (TextView) findViewById(R.id.endDate);
		mStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(APPLY_START_DATE_DIALOG_ID);
			}
		});

		mEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(APPLY_END_DATE_DIALOG_ID);
			}
		});

		mShareBtn 		= (ImageButton) findViewById(R.id.shareBtn);
		mCheckinBtn 	= (ImageButton) findViewById(R.id.checkinBtn);
		mShareBtn.setOnClickListener(mOnClickListener);
		mCheckinBtn.setOnClickListener(mOnClickListener);
		mBadgeBar		= (LinearLayout) findViewById(R.id.badgeBar);
		params.weight 	= 1.0f;

		// The title is set only when a "from" value arrived.
		if (!StringUtils.isEmpty(mFrom)) {
			titleText.setText(mFrom);
		}

		mLoadingTask = new LoadingTask();
		mLoadingTask.execute((Void[])null);
	}

	/**
	 * Refreshes the dates and then name and country from Prefs; an empty stored value leaves that
	 * field as it is.
	 */
	private void updateViews() {
		initCalendar();

		if (!StringUtils.isEmpty(Prefs.getPassportName()))
			mName.setText(Prefs.getPassportName());
		if (!StringUtils.isEmpty(Prefs.getPassportCountry()))
			mCountry.setText(Prefs.getPassportCountry());
	}

	/**
	 * Parses stored dates of the form year/month/day. A stored month part of 3 gives mStartMonth 2
	 * and is shown again as 3 between the dots. With no stored date, the fields take today's
	 * values but the text stays empty, so the picker opens on today while isProfileValid still
	 * rejects the form.
	 */
	private void initCalendar() {
		Calendar cal = Calendar.getInstance();

		try {
			if (!StringUtils.isEmpty(Prefs.getPassportStartDate())) {
				String[] startDate = Prefs.getPassportStartDate().split("/");
				mStartYear = Integer.valueOf(startDate[0]);
				mStartMonth = Integer.valueOf(startDate[1]) - 1;
				mStartDay = Integer.valueOf(startDate[2]);
				mStartDate.setText(new StringBuilder().append(mStartYear).append(".").append(mStartMonth + 1).append(".").append(mStartDay));
			} else {
				mStartYear 	= cal.get(Calendar.YEAR);
				mStartMonth	= cal.get(Calendar.MONTH);
				mStartDay	= cal.get(Calendar.DAY_OF_MONTH);
			}

			if (!StringUtils.isEmpty(Prefs.getPassportEndDate())) {
				String[] endDate = Prefs.getPassportEndDate().split("/");
				mEndYear = Integer.valueOf(endDate[0]);
				mEndMonth = Integer.valueOf(endDate[1]) - 1;
				mEndDay = Integer.valueOf(endDate[2]);
				mEndDate.setText(new StringBuilder().append(mEndYear).append(".").append(mEndMonth + 1).append(".").append(mEndDay));
			} else {
				mEndYear 	= cal.get(Calendar.YEAR);
				mEndMonth	= cal.get(Calendar.MONTH);
				mEndDay	= cal.get(Calendar.DAY_OF_MONTH);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mStartYear	= year;
			mStartMonth	= monthOfYear;
			mStartDay	= dayOfMonth;
			StringBuilder date = new StringBuilder();
			date.append(year).append(".").append("").append((monthOfYear + 1)).append(".").append(dayOfMonth);
			mStartDate.setText(date.toString());
		}
	};

	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mEndYear	= year;
			mEndMonth	= monthOfYear;
			mEndDay		= dayOfMonth;
			StringBuilder date = new StringBuilder();
			date.append(year).append(".").append("").append((monthOfYear + 1)).append(".").append(dayOfMonth);
			mEndDate.setText(date.toString());
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			switch (id) {
				case APPLY_START_DATE_DIALOG_ID:
					if (mStartDateDialog == null) {
						mStartDateDialog = new DatePickerDialog(mCtx, mStartDateSetListener, mStartYear, mStartMonth, mStartDay);
					}
					return mStartDateDialog;
				case APPLY_END_DATE_DIALOG_ID:
					if (mEndDateDialog == null) {
						mEndDateDialog = new DatePickerDialog(mCtx, mEndDateSetListener, mEndYear, mEndMonth, mEndDay);
					}
					return mEndDateDialog;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.photo:
				// The order of this array fixes the `which` values handled below.
				final CharSequence[] items = {getString(R.string.pick_photo_from_gallery),
						getString(R.string.take_picture)};
				AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
				builder.setTitle(R.string.upload_photo).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case PICK_PHOTO_FROM_GALLERY:
							{
								Intent intent = new Intent();

								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(intent, PICK_PHOTO_FROM_GALLERY);
								break;
							}
							case TAKE_PICTURE:
							{
								// The camera is offered only while external storage is mounted;
								// otherwise choosing it just closes the menu.
								if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									break;
								}
								Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								// mkdir creates only the last folder, under the app path.
								File photo = new File(Prefs.getAppPath(), GALLERY_FOLDER);
								photo.mkdir();
								// The file name uses the current time in milliseconds, so each
								// shot gets its own file.
								File image = new File(photo.getPath(), "img_" + new Date().getTime() + ".jpg");
								mOutputFileUri = Uri.fromFile(image);
								String promptFileName = image.getPath();
								// The path goes into Prefs at once, before any result arrives, and
								// LoadingTask later reads the self photo from there.
								Prefs.setSelfPhotoPath(promptFileName);
								takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mOutputFileUri);
								startActivityForResult(takePictureIntent, TAKE_PICTURE);
								break;
							}
							default:
								break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.checkinBtn:
				if (isProfileValid())
					checkIn();
				break;
			case R.id.shareBtn:
				// saveProfile runs in the background while postPhoto posts its rendering; neither
				// waits for the other.
				if (isProfileValid()) {
					saveProfile();
					postPhoto();
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requires all four texts to be non-empty. The date texts stay empty until a date is picked or
	 * loaded from Prefs.
	 */
	private boolean isProfileValid() {
		if (StringUtils.isEmpty(mName.getText().toString()) ||
			StringUtils.isEmpty(mCountry.getText().toString()) ||
			StringUtils.isEmpty(mStartDate.getText().toString()) ||
			StringUtils.isEmpty(mEndDate.getText().toString())) {
			Toast.makeText(mCtx, R.string.input_hint, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void saveProfile() {
		mSaveProfileTask = new SaveProfileTask();
		mSaveProfileTask.execute((Void[])null);
	}

	/**
	 * Writes each field to Prefs when the stored value is empty or differs. Dates are turned from
	 * the dotted display form into the slash form that initCalendar parses.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			if (StringUtils.isEmpty(Prefs.getPassportName()) || !Prefs.getPassportName().equals(mName.getText().toString()))
				Prefs.setPassportName(mName.getText().toString());
			if (StringUtils.isEmpty(Prefs.getPassportCountry()) || !Prefs.getPassportCountry().equals(mCountry.getText().toString()))
				Prefs.setPassportCountry(mCountry.getText().toString());
			if (StringUtils.isEmpty(Prefs.getPassportStartDate()) || !Prefs.getPassportStartDate().equals(mStartDate.getText().toString()))
				Prefs.setPassportStartDate(mStartDate.getText().toString().replace(".", "/"));
			if (StringUtils.isEmpty(Prefs.getPassportEndDate()) || !Prefs.getPassportEndDate().equals(mEndDate.getText().toString()))
				Prefs.setPassportEndDate(mEndDate.getText().toString().replace(".", "/"));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	private void postPhoto() {
		// Without an active network, only the no-connection dialog is shown.
		if (!IOUtils.isNetworkActive(getApplicationContext()))
			IOUtils.showNoConnectionDialog(mCtx);
		else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// Looks up the frame again and renders it at its current size; the share
						// dialog gets both the encoded bytes and the bitmap.
						mTopFrame = (RelativeLayout) findViewById(R.id.top_frame);

						Bitmap bmp = IOUtils.getBitmapFromView(mTopFrame, mTopFrame.getWidth(), mTopFrame.getHeight());
						byte[] bytes = IOUtils.getBytesFromBitmap(bmp);
						mWeibo = Weibo.getInstance();
						ShareHelper.showPhotoShareDialog(mCtx, mFacebook, mWeibo, getString(R.string.meet_taiwan_go), getString(R.string.PROMPT_URL), bytes, bmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void checkIn() {
		mCheckInTask = new CheckInTask();
		mCheckInTask.execute((Void[])null);
	}

	/**
	 * Saves the fields exactly as SaveProfileTask does, then moves to the check-in screen.
	 */
	private class CheckInTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			if (StringUtils.isEmpty(Prefs.getPassportName()) || !Prefs.getPassportName().equals(mName.getText().toString()))
				Prefs.setPassportName(mName.getText().toString());
			if (StringUtils.isEmpty(Prefs.getPassportCountry()) || !Prefs.getPassportCountry().equals(mCountry.getText().toString()))
				Prefs.setPassportCountry(mCountry.getText().toString());
			if (StringUtils.isEmpty(Prefs.getPassportStartDate()) || !Prefs.getPassportStartDate().equals(mStartDate.getText().toString()))
				Prefs.setPassportStartDate(mStartDate.getText().toString().replace(".", "/"));
			if (StringUtils.isEmpty(Prefs.getPassportEndDate()) || !Prefs.getPassportEndDate().equals(mEndDate.getText().toString()))
				Prefs.setPassportEndDate(mEndDate.getText().toString().replace(".", "/"));

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Passes "from" on so the check-in screen knows the template, then finishes this
			// screen so Back skips it. A task cancelled in onPause never reaches this.
			Intent intent = new Intent();
			intent.putExtra("from", mFrom);
			intent.setClass(mCtx, CheckinMyPassportActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Every result goes to the Facebook SDK first, so a login started from the share
			// dialog can complete; only RESULT_OK results are then handled as photos.
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bitmap;
				switch(requestCode) {
					case TAKE_PICTURE:
						if (mOutputFileUri != null) {
							String imagePath =
									mOutputFileUri.toString().replace("file://", "");
							bitmap = mImageLoader.getBitmap(imagePath);
							if (bitmap != null) {
								mPhoto.setImageBitmap(bitmap);
							}
						}
						break;
					case PICK_PHOTO_FROM_GALLERY:
						// The content Uri is resolved to a file path, and the path is stored only
						// when it decoded into a bitmap.
						Uri selectedImage = data.getData();
						String path = IOUtils.getImagePathFromUri(mCtx, selectedImage);
						bitmap = mImageLoader.getBitmap(path);
						if (bitmap != null) {
							mPhoto.setImageBitmap(bitmap);
							Prefs.setSelfPhotoPath(path);
						}
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads everything the card needs off the UI thread; the fields below carry the results from
	 * doInBackground to onPostExecute.
	 */
	private class LoadingTask extends AsyncTask<Void, Void, String> {
		private String[] icons;
		private String[] bgRes;
		private String[] intputRes;
		private List<String> checkInRefIds = new ArrayList<String>();
		private List<CheckPoint> checkPoints;
		private Bitmap inputBgImage;
		private Bitmap topFrameBgImage;
		private Bitmap[] badgeIcons;
		private Bitmap selfPhoto = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the loading overlay before the background work starts.
			mProgressDialog.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			bgRes = getResources().getStringArray(R.array.passport_bg);
			intputRes = getResources().getStringArray(R.array.passport_input);
			mBadgeAwardImages =getResources().getStringArray(R.array.badge_icons);
			mBadgeDefault1Images =getResources().getStringArray(R.array.badge_default1_icons);
			mBadgeDefault2Image =getResources().getStringArray(R.array.badge_default2_icons);

			String topFrameBg;
			String inputBg;
			badgeIcons = new Bitmap[mBadgeAwardImages.length];

			// Chooses the default badge icons for the template; they are shown for badges not yet
			// awarded.
			if (mMode == 0) {
				icons = mBadgeDefault1Images;
			} else if (mMode == 1) {
				icons = mBadgeDefault2Image;
			}

			int k = 0;

			// Needs Badge.COLUMNS to have at least as many entries as badge_icons, since both are
			// read at the same index.
			while (k < mBadgeAwardImages.length) {
				mBadgeAwardImageMaps.put(Badge.COLUMNS[k], mImageLoader.getBitmap(mBadgeAwardImages[k]));
				k++;
			}

			k = 0;

			while (k < icons.length) {
				mBadgeImageMaps.put(icons[k], mImageLoader.getBitmap(icons[k]));
				k++;
			}

			// mMode, 0 or 1, selects the card background and the input background of the template.
			topFrameBg	= bgRes[mMode];
			inputBg		= intputRes[mMode];

			String selfPhotoPath;

			// The self photo is decoded only when a path has been stored.
			if (!StringUtils.isEmpty(Prefs.getSelfPhotoPath())) {
				selfPhotoPath = Prefs.getSelfPhotoPath();
				selfPhoto = mImageLoader.getBitmap(selfPhotoPath);
			}

			topFrameBgImage 	= mImageLoader.getBitmap(topFrameBg);
			inputBgImage		= mImageLoader.getBitmap(inputBg);

			UserDataProvider dataProvider = UserDataProvider.getInstance(mCtx);

			List<CheckIn> checkIns = dataProvider.fetchAllCheckIns();

			LocalProvider localProvider = LocalProvider.getInstance(Prefs.getDbPath());
			checkPoints = localProvider.fetchAllCheckPoints();

			// Collects the reference id of every check-in, so that check points can be matched by
			// their numeric id as text.
			for (CheckIn ci : checkIns) {
				checkInRefIds.add(ci.getRefId());
			}

			int sizeN = 0;
			int sizeM = 0;
			int sizeS = 0;
			int sizeE = 0;

			int hasCheckInN = 0;
			int hasCheckInM = 0;
			int hasCheckInS = 0;
			int hasCheckInE = 0;

			for (CheckPoint cp : checkPoints) {
				mBadgeImageMaps.put(cp.getStyle2Icon(), mImageLoader.getBitmap(cp.getStyle2Icon()));
				mBadgeImageMaps.put(cp.getStyle1Icon(), mImageLoader.getBitmap(cp.getStyle1Icon()));

				// Counts the check points of each region by the introId prefix, and those whose id
				// appears among the check-in ids. A check point whose introId starts with more
				// than one prefix counts in each. With 4 points and 4 matches a region is awarded;
				// a region with 0 points compares 0 with 0 and is awarded too.
				if (cp.getIntroId().startsWith(Badge.N)) {
					sizeN += 1;
					hasCheckInN += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
				}
				if (cp.getIntroId().startsWith(Badge.M)) {
					sizeM += 1;
					hasCheckInM += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
				}
				if (cp.getIntroId().startsWith(Badge.S)) {
					sizeS += 1;
					hasCheckInS += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
				}
				if (cp.getIntroId().startsWith(Badge.E)) {
					sizeE += 1;
					hasCheckInE += checkInRefIds.contains(String.valueOf(cp.getId())) ? 1 : 0;
				}
			}

			// a region badge is awarded once every check point of that region is checked in
			mBadgeAwardStateMaps.put(Badge.NORTH, sizeN == hasCheckInN);
			mBadgeAwardStateMaps.put(Badge.MIDDLE, sizeM == hasCheckInM);
			mBadgeAwardStateMaps.put(Badge.SOUTH, sizeS == hasCheckInS);
			mBadgeAwardStateMaps.put(Badge.EAST, sizeE == hasCheckInE);
			// Compares the number of check-in records with the number of check points, not their
			// ids: 12 records against 12 points gives true.
			mBadgeAwardStateMaps.put(Badge.ALL, checkInRefIds.size() == checkPoints.size());

			String serialNumber = null;

			// A serial number is requested only when none is stored. The URL is the GENE_URL
			// string followed by the ANDROID_ID value, or nothing if that is null.
			if (TextUtils.isEmpty(Prefs.getSerialNumber())) {
				String IMEI = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				if (IMEI == null) {
					IMEI = "";
				}

				String url = new StringBuilder().append(getString(R.string.GENE_URL)).append(IMEI).toString();

				try {
					// The reply bytes are decoded with the default charset and stored only if
					// non-empty. A failure leaves the result null, so no number is shown and the
					// next load tries again.
					serialNumber = new String(HttpUtils.DownloadFrom(url));

					if (!TextUtils.isEmpty(serialNumber))
						Prefs.setSerialNumber(serialNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				serialNumber = Prefs.getSerialNumber();
			}

			return serialNumber;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (!TextUtils.isEmpty(result))
					mSerialNumber.setText(new StringBuilder("No:").append(result).toString());
				if (selfPhoto != null)
					mPhoto.setImageBitmap(selfPhoto);

				int i = 0;

				// Adds one view per badge_icons entry, with ids counting up from 1.
				while (i < mBadgeAwardImages.length) {
					ImageView iv = new ImageView(mCtx);
					iv.setId(i + 1);
					iv.setImageBitmap(badgeIcons[i]);
					mBadgeBar.addView(iv, params);
					i++;
				}

				i = 0;
				// Adds one view per entry in the award map, in Badge.COLUMNS order: the award
				// image when awarded, else the default icon at the same position. If COLUMNS[0] is
				// awarded, the first badge_icons image is shown; if not, icons[0] is. The icons
				// array and COLUMNS must line up.
				while (i < mBadgeAwardStateMaps.size()) {
					ImageView iv = new ImageView(mCtx);
					iv.setImageBitmap(mBadgeAwardStateMaps.get(Badge.COLUMNS[i]) ?
							mBadgeAwardImageMaps.get(Badge.COLUMNS[i]) : mBadgeImageMaps.get(icons[i]));
					mBadgeBar.addView(iv, params);
					i++;
				}

				mTopFrame.setBackgroundDrawable(new BitmapDrawable(getResources(), topFrameBgImage));

				// Name and country each get their own drawable, while both date views share this
				// one.
				Drawable dwInput = new BitmapDrawable(getResources(), inputBgImage);

				mName.setBackgroundDrawable(new BitmapDrawable(getResources(), inputBgImage));
				mCountry.setBackgroundDrawable(new BitmapDrawable(getResources(), inputBgImage));
				mStartDate.setBackgroundDrawable(dwInput);
				mEndDate.setBackgroundDrawable(dwInput);

				// Fills the stored values only after the backgrounds are set, then swaps the
				// overlay for the card.
				updateViews();

				mProgressDialog.setVisibility(View.GONE);
				mTopFrame.setVisibility(View.VISIBLE);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		mPause = true;

		onCancelRunningTasks();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only a return after a pause reloads the fields from Prefs. The first resume after create
		// waits for LoadingTask, which calls updateViews itself; so does one that onPause cancelled,
		// which starts again here.
		if (mPause) {
			mPause = false;
			if (mLoadingTask == null) {
				mLoadingTask = new LoadingTask();
				mLoadingTask.execute((Void[])null);
			} else {
				updateViews();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mImageLoader.reset();
	}

	/**
	 * Cancels only tasks that are still RUNNING and clears their references. A LoadingTask that
	 * already finished keeps its reference, so onResume only refreshes the fields instead of
	 * loading everything again.
	 */
	private void onCancelRunningTasks() {
		if (mLoadingTask != null && mLoadingTask.getStatus() == AsyncTask.Status.RUNNING) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}

		if (mSaveProfileTask != null && mSaveProfileTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSaveProfileTask.cancel(true);
			mSaveProfileTask = null;
		}

		if (mCheckInTask != null && mCheckInTask.getStatus() == AsyncTask.Status.RUNNING) {
			mCheckInTask.cancel(true);
			mCheckInTask = null;
		}
	}

}
