/*
 * Runs a capture screen that takes photos with the back camera or loads images from the gallery,
 * shows each one in a review pane for rotating, cropping and dating, and groups the images into
 * multi-page records before saving them. The camera is opened in onResume through
 * resumeCameraHardwareAndPreview and released in onPause, while surfaceChanged attaches the
 * preview surface once it has a size. Each image arrives as bytes in cameraData, and
 * setupImageReview decodes and rotates it into cameraBitmap. The review buttons write that bitmap
 * to a JPEG file and attach it to capturedImagesList through addNewRecord. Upload hands the whole
 * list to SaveCapturedRecordsToDbRunnable, sets an OK result and finishes.
 */
package com.lanberel.healthpie.records;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTBaseActivity;
import com.lanberel.healthpie.customviews.CircleButton;
import com.lanberel.healthpie.model.MTErrorHandler;
import com.lanberel.healthpie.model.MTImageOperations;
import com.lanberel.healthpie.model.Utils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("deprecation")
public class CameraActivity extends MTBaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {
	public static final String EXTRA_CAMERA_DATA = "camera_data";
	private final static String TAG = "MTCAMERAACTIVITY";
	/**
	 * Values passed as isNextPage or newRecord and stored in currentImageCaptureType. False is
	 * chosen by the new-record and upload buttons; true is chosen by the next-page button, so the
	 * following image joins the same record.
	 */
	private final static Boolean NEXT_RECORD = false;
	private final static Boolean NEXT_PAGE = true;

	private Context currentContext;
	private Activity currentActivity;
	private SurfaceView addrec_surfaceview;
	private FrameLayout addrec_review_container;
	private ImageView cameraImageView;
	private CircleButton captureImageButton;
	private ImageButton galleryImageButton;
	private CircleButton newRecordButton;
	private CircleButton nextPageButton;
	private CircleButton uploadButton;
    private ImageButton rotateImageButton;
	private ImageButton retakeImageButton;
	private ImageButton fillTodayDateButton;
	private ImageButton cropImageButton;
	private EditText dateET;
	private EditText tagET;
	private Camera mCamera;
    private OrientationEventListener myOrientationEventListener;
	/**
	 * Launch arguments read from the intent in onCreate. The uid, group ids and record type go to
	 * the save runnable on upload; the two display names only build the hint text.
	 */
	private Long uid_arg;
	private Long groupId_arg;
	private Long localGroupId_arg;
	private String recType_arg;
	private String uidDisplayName_arg;
	private String recTypeDisplayName_arg;
	/**
	 * Total rotation in degrees, kept in 0..359, applied to each fresh decode of cameraData. It
	 * accumulates across rotate presses and is reset to 0 by initialize_vars_recapture.
	 */
	private int bitmapRotation = 0;
	/**
	 * Stays -1 until getBackFacingCameraID finds a back-facing camera. While it is -1 the default
	 * camera is opened and display orientation is skipped.
	 */
	private int backCamID = -1;
	/**
	 * Encoded bytes of the image under review, taken from the camera's JPEG callback or read from
	 * a gallery or crop URI. Null means no image is pending, which the review buttons check before
	 * saving.
	 */
	private byte[] cameraData;
	private Bitmap cameraBitmap = null;
	/**
	 * URI handed to the crop screen. It is set from a gallery result and replaced by a MediaStore
	 * copy of each reviewed bitmap.
	 */
	private Uri selectedUri;
    private boolean haveCamera = false;
    /**
     * Records gathered in this session, used as a stack. Push and pop work on the head, so the
     * head is the record that is currently receiving pages.
     */
    private LinkedList<RecordSet> capturedImagesList = new LinkedList<RecordSet>();

	private String currentRecordTag;
	private String currentRecordDate;
	/**
	 * Decides how the next saved image is attached: NEXT_RECORD starts a new RecordSet, and
	 * NEXT_PAGE appends the image to the head of capturedImagesList. It starts as NEXT_RECORD, so
	 * the first image always opens a record.
	 */
	private Boolean currentImageCaptureType = NEXT_RECORD;
	private Boolean enableShutterSound = true;
    private static final String KEY_IS_CAPTURING = "is_capturing";
    /**
     * Gates startPreview in surfaceChanged and resumeCameraHardwareAndPreview; it is set to true
     * at the end of onCreate.
     */
    private boolean isCapturing;

    /**
     * One record being assembled. It holds its pages in capture order, each a Bundle with
     * image_created_time and file_path, plus the tag and date from the edit texts and the time the
     * record was first created.
     */
    public class RecordSet {
		public LinkedList<Bundle> pageList = new LinkedList<Bundle>();
		public String tag;
		public String record_date;
		public Long record_creation_time;
	};

    private View.OnClickListener mCaptureImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_capture");
			captureImage();
		}
	};

	private View.OnClickListener mSelectGalleryImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_gallery");
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 6 is the value onActivityResult matches to recognise the gallery
			// result.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), 6);
		}
	};

    private View.OnClickListener mNextPageImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_next_page");
			// With no image under review the press only returns to the preview. Otherwise the
			// image is validated, written to disk and attached before the next capture.
			if (cameraData != null) {
				if(!isUserEnteredDataValid(NEXT_PAGE)){
					return;
				}
	            // The file is saved before addNewRecord so the page Bundle can carry its path. An
	            // empty path is stored if no file could be opened.
	            String picFilePath = saveCameraDataToFile();
				// The image is filed according to the previous choice, and the following image
				// then becomes a page of the same record.
				addNewRecord(NEXT_PAGE, picFilePath);
			}

			initialize_vars_recapture();
			setupImagePreview();
        }
    };

    private View.OnClickListener mNewRecordImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_new_rec");
			if (cameraData != null) {
				if(!isUserEnteredDataValid(NEXT_RECORD)){
					return;
				}
	            String picFilePath = saveCameraDataToFile();
				// The image is filed according to the previous choice. The tag and date are then
				// cleared and unlocked, so the next image starts a fresh record.
				addNewRecord(NEXT_RECORD, picFilePath);
			}
			initialize_vars_recapture();
			setupImagePreview();
        }
    };

	private View.OnClickListener mRetakeImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_retake");
			// Discards the current image without saving it and returns to the live preview.
			initialize_vars_recapture();
			setupImagePreview();
		}
	};

	/**
	 * Returns false after a toast when the review fields must be corrected before saving. A
	 * non-empty date must match dd/MM/yyyy. When closing a record (NEXT_RECORD), an empty date is
	 * filled with today's date and the method still returns false, so the user sees the value and
	 * presses again. A next-page press accepts an empty date.
	 */
	private boolean isUserEnteredDataValid(boolean isNextPage) {
		String date_str = dateET.getText().toString().trim();
		String tag_str = tagET.getText().toString().trim();

		// Don't allow invalid date format into program
		if (date_str != null && !date_str.equals("")) {
			if (!Utils.isValidDateString(date_str, "dd/MM/yyyy")) {
				Toast.makeText(currentContext, R.string.tst_invalid_date_format, Toast.LENGTH_LONG).show();
				return false;
			}
		}

		// isNextPage is a primitive, so NEXT_RECORD is unboxed and compared by value.
		if (isNextPage == NEXT_RECORD) {
			if (date_str == null || date_str.equals("")) {
				dateET.setText(Utils.getCurrentTime("dd/MM/yyyy"));
				Toast.makeText(currentContext, R.string.tst_record_add_today_date, Toast.LENGTH_LONG).show();
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds a page Bundle for the saved file and files it under currentImageCaptureType. That
	 * field holds the choice made when the previous image was saved, not the button just pressed.
	 * Example: pressing next page on image 1 opens record A with one page and sets NEXT_PAGE.
	 * Pressing new record on image 2 appends it to A and resets the type to NEXT_RECORD, so image
	 * 3 opens record B.
	 */
	private void addNewRecord(boolean newRecord, String picFilePath) {
		String date_str = dateET.getText().toString().trim();
		String tag_str = tagET.getText().toString().trim();
        Bundle page = new Bundle();
        page.putLong("image_created_time", System.currentTimeMillis());
        page.putString("file_path", picFilePath);
        RecordSet recordSet = new RecordSet();
		// Both sides are Boolean objects compared by reference. This holds because autoboxing
		// false and true yields the shared Boolean.FALSE and Boolean.TRUE instances.
		if(currentImageCaptureType == NEXT_RECORD) {
            recordSet.tag = tag_str;
            recordSet.record_date = date_str;
            recordSet.record_creation_time = System.currentTimeMillis();
            recordSet.pageList.add(page);
            capturedImagesList.push(recordSet);
		} else if (currentImageCaptureType == NEXT_PAGE) {
            // The list cannot be empty here, because NEXT_PAGE is only stored by a call that has
            // just pushed a record. Tag and date are overwritten with the current field values, so
            // the latest page's values win.
            recordSet = capturedImagesList.pop();
            recordSet.pageList.add(page);
            recordSet.tag = tag_str;
            recordSet.record_date = date_str;
            capturedImagesList.push(recordSet);
		}

		// After a record is closed, the fields are cleared and re-enabled. After a next-page
		// press, each non-empty field is locked so later pages keep the same tag and date.
		if (newRecord == NEXT_RECORD) {
			tagET.setText("");
			tagET.setEnabled(true);
			dateET.setText("");
			dateET.setEnabled(true);
		} else if (newRecord == NEXT_PAGE){
			if (date_str != null && !date_str.equals("")) {
				dateET.setEnabled(false);
			}
			if (tag_str != null && !tag_str.equals("")) {
				tagET.setEnabled(false);
			}
		}
		// The pressed choice is stored here and decides where the next image goes.
		currentImageCaptureType = newRecord;
    }

	/**
	 * Drops the current image so a new one can be captured. The ImageView is cleared before the
	 * bitmap is recycled, because a recycled bitmap can no longer be drawn. cameraData is set to
	 * null so the review buttons treat the state as empty.
	 */
	private void initialize_vars_recapture() {
		bitmapRotation = 0;
		cameraImageView.setImageDrawable(null);
		if (cameraBitmap != null) {
			cameraBitmap.recycle();
		}
		cameraBitmap = null;
		cameraData = null;
		System.gc();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setGATrackerOnActivityStart(this, "CameraActivity");
		currentContext = this;
		currentActivity = this;

		Intent currentIntent = getIntent();
		recType_arg = currentIntent.getStringExtra("rec_type");
		// Missing numeric extras default to 0.
		uid_arg = currentIntent.getLongExtra("uid", 0);
		uidDisplayName_arg = currentIntent.getStringExtra("uid_display_name");
		recTypeDisplayName_arg = currentIntent.getStringExtra("rec_type_display_ame");
		groupId_arg = currentIntent.getLongExtra("groupid", 0);
		localGroupId_arg = currentIntent.getLongExtra("local_groupid", 0);
		haveCamera = Utils.checkCameraHardware(this);

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_fragment);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		
		TextView addrec_preview_hint = (TextView) findViewById(R.id.addrec_preview_hint);
		addrec_preview_hint.setText(Utils.capitalize(recTypeDisplayName_arg) + " for " + Utils.capitalize(uidDisplayName_arg));

		addrec_review_container = (FrameLayout) findViewById(R.id.addrec_review_container);
		// The review pane starts hidden; setupImageReview and setupImagePreview swap it with the
		// surface view.
		addrec_review_container.setVisibility(View.INVISIBLE);
        cameraImageView = (ImageView) findViewById(R.id.addrec_review_image);

		addrec_surfaceview = (SurfaceView) findViewById(R.id.addrec_surfaceview);

        SurfaceHolder surfaceHolder = addrec_surfaceview.getHolder();
        // Registers this activity for surface events, so surfaceChanged can attach the camera
        // preview once the surface has a size.
        surfaceHolder.addCallback(this);
        // Push buffers were required for camera preview on older platform levels; newer levels set
        // this on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		captureImageButton = (CircleButton) findViewById(R.id.addrec_preview_capture_button);
        captureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

		galleryImageButton = (ImageButton) findViewById(R.id.addrec_preview_gallery_button);
        galleryImageButton.setOnClickListener(mSelectGalleryImageButtonClickListener);


		uploadButton = (CircleButton) findViewById(R.id.addrec_review_upload_button);
		uploadButton.setOnClickListener(mUploadButtonClickListener);

		nextPageButton = (CircleButton) findViewById(R.id.addrec_review_next_page_button);
		nextPageButton.setOnClickListener(mNextPageImageButtonClickListener);

		newRecordButton = (CircleButton) findViewById(R.id.addrec_review_new_record_button);
		newRecordButton.setOnClickListener(mNewRecordImageButtonClickListener);

		rotateImageButton = (ImageButton) findViewById(R.id.addrec_review_rotate_button);
		rotateImageButton.setOnClickListener(mRotateImageButtonClickListener);

		retakeImageButton = (ImageButton) findViewById(R.id.addrec_review_retake_button);
		retakeImageButton.setOnClickListener(mRetakeImageButtonClickListener);

		cropImageButton = (ImageButton) findViewById(R.id.addrec_review_crop_button);
		cropImageButton.setOnClickListener(mcropImageButtonClickListener);

		dateET = (EditText) findViewById(R.id.addrec_review_date_edittext);
		tagET = (EditText) findViewById(R.id.addrec_review_tag_edittext);
		// Both helpers switch on recType_arg, so a missing rec_type extra throws
		// NullPointerException here.
		setRecordDateET(recType_arg);
		setTagHintText(recType_arg);
		Utils.startDatePickerOnEditText(null, "dd/MM/yyyy", currentActivity, dateET, getString(R.string.record_date));

		// The listener for this button is attached in setupImageReview, so the button does nothing
		// until an image is shown.
		fillTodayDateButton = (ImageButton) findViewById(R.id.addrec_review_fill_today_date_button);

		// Creates and enables the orientation listener that onDestroy later disables.
		setOrientation();
        isCapturing = true;
    }

	/**
	 * Chooses the date hint and prefill by record type. Bills get a bill-specific hint and an
	 * empty date. Growth, images and vacc are prefilled with today's date, and focus moves to the
	 * tag field. Any other type keeps the default hint and an empty field.
	 */
	private void setRecordDateET(String recType) {
		String dateStr = null;
		String currentDate = Utils.getDateFromTimeStampInMillis(System.currentTimeMillis(), "dd/MM/yyyy");
		Integer hint = R.string.addrec_review_date_edittext;
		switch (recType) {
			case "bills":
				hint = R.string.addrec_review_date_bill_edittext;
				break;
			case "growth":
			case "images":
				dateStr = currentDate;
				break;
			case "vacc":
				dateStr = currentDate;
				break;
		}
		dateET.setHint(hint);
		if (dateStr != null) {
			dateET.setText(dateStr);
			tagET.requestFocus();
		}
	}

	/**
	 * Bills, prs and ls each get their own tag hint. Every other type falls to the default branch
	 * in the middle of the switch and gets the others hint, so the initial value is always
	 * overwritten.
	 */
	private void setTagHintText(String recType) {
		Integer hint = R.string.addrec_review_tag_prs_edittext;
		switch (recType) {
			case "bills":
				hint = R.string.addrec_review_tag_bill_edittext;
				break;
			default:
				hint = R.string.addrec_review_tag_others_edittext;
				break;
			case "prs":
				hint = R.string.addrec_review_tag_prs_edittext;
				break;
			case "ls":
				hint = R.string.addrec_review_tag_ls_edittext;
				break;
		}
		tagET.setHint(hint);
	}

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(KEY_IS_CAPTURING, isCapturing);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Reopens the camera released in onPause. Returning from the gallery or the crop screen
		// also passes through here.
		resumeCameraHardwareAndPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the camera here frees it for other apps. Setting the field to null makes
        // resumeCameraHardwareAndPreview open it again.
        if(mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is created in onCreate through setOrientation, so it is non-null by the
        // time this runs.
        myOrientationEventListener.disable();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
		// data holds JPEG output, because this activity is passed as the JPEG callback in
		// captureImage. The argument -1 asks setupImageReview to auto-rotate landscape images.
		cameraData = data;
		setupImageReview(-1);
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {

    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {

    }

    /**
     * Runs once the surface has a size, which may come after onResume has opened the camera. It
     * reapplies the display orientation, attaches the surface as the preview target, and starts
     * the preview while capturing.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h)
    {
		int id = backCamID;

		if (id > -1) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			setCameraDisplayOrientation(display.getRotation(), id);
		}
		// Without an open camera (no hardware, a failed open, or a paused activity), only the
		// orientation step was attempted.
		if(mCamera == null)
        return;
        try
        {
            mCamera.setPreviewDisplay(surfaceholder);
            if (isCapturing) {
                mCamera.startPreview();
            }
        }
        catch(IOException ioexception)
        {
			Toast.makeText(this, R.string.tst_cam_preview_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// A gallery result with a null intent or URI is ignored. Otherwise the camera is reopened
		// before the image bytes are loaded into review.
		if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
			if (data == null || data.getData() == null) {
				return;
			}
			resumeCameraHardwareAndPreview();

			selectedUri = data.getData();
			onGalleryImageSelection(selectedUri);

        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				onGalleryImageSelection(result.getUri());
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
			}
		}
    }

	/**
	 * Looks up the back camera while the id is still -1. It opens and configures the camera only
	 * when none is open and camera hardware exists. Any exception during opening or setup only
	 * shows a toast.
	 */
	private void resumeCameraHardwareAndPreview() {
		if (backCamID == -1) {
			backCamID = getBackFacingCameraID();
		}

		if (mCamera == null && haveCamera) {
			try {
				if (backCamID > -1) {
					mCamera = Camera.open(backCamID);
					Log.v(TAG, "Specifically opening backcam " + backCamID);
				} else {
					mCamera = Camera.open();
					Log.v(TAG, "Opening default camera");
				}
				Camera.Parameters params = mCamera.getParameters();
				Integer PREFERRED_FORMAT = 0;
				String formatList = "";
				// NV21 is chosen whenever the camera lists it; otherwise the first JPEG or RGB_565
				// format listed wins. A value of 0 means nothing suitable was found, so the
				// camera's own preview format is left as it is.
				for (Integer format : params.getSupportedPreviewFormats()) {
					if (format == ImageFormat.NV21) {
						PREFERRED_FORMAT = ImageFormat.NV21;
					} else if (PREFERRED_FORMAT == 0 && (format == ImageFormat.JPEG || format == ImageFormat.RGB_565)) {
						PREFERRED_FORMAT = format;
					}
					formatList += format + " ";
				}

				if (PREFERRED_FORMAT != 0) {
					params.setPreviewFormat(PREFERRED_FORMAT);
				} else {
					MTErrorHandler.reportError(TAG, "Unsupported previewformats - " + formatList);
				}

				Camera.Size psize = null;
				// Picks the first listed picture size between 1.5 and 3 megapixels; for example,
				// 1920x1080 gives 2,073,600 pixels and qualifies. If no size fits, a wider band of
				// 1.2 to 5 megapixels is tried. The order of the list decides which qualifying
				// size wins.
				for (Camera.Size size : params.getSupportedPictureSizes()) {
					int totalPixels = size.height * size.width;
					if ((totalPixels >= 1500000) && (totalPixels <= 3000000)) {
						psize = size;
						break;
					}
				}

				if (psize == null) {
					for (Camera.Size size : params.getSupportedPictureSizes()) {
						int totalPixels = size.height * size.width;
						if ((totalPixels >= 1200000) && (totalPixels <= 5000000)) {
							psize = size;
							break;
						}
					}
				}
				// If no size falls in either band, the picture size and format keep the camera's
				// defaults.
				if (psize != null) {
					params.setPictureSize(psize.width, psize.height);
					params.setPictureFormat(ImageFormat.JPEG);
					params.setJpegQuality(70);
				}

				List<String> focusModes = params.getSupportedFocusModes();
				// Continuous-picture autofocus is used only when the camera supports it; otherwise
				// the default focus mode stays.
				for (String modeString : focusModes) {
					if (modeString.equals("continuous-picture")) {
						params.setFocusMode("continuous-picture");
						break;
					}
				}

				// The collected settings are applied to the camera in this one call.
				mCamera.setParameters(params);
				// enableShutterSound exists only from API 17 onward, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					mCamera.enableShutterSound(enableShutterSound);
				}
				// Attaches the surface here in case surfaceChanged already ran before the camera
				// was opened.
				mCamera.setPreviewDisplay(addrec_surfaceview.getHolder());
				if (isCapturing) {
					if (backCamID > -1) {
						Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						setCameraDisplayOrientation(display.getRotation(), backCamID);
					}
					mCamera.startPreview();
				}
			} catch (Exception ex) {
				Toast.makeText(this, R.string.tst_open_camera_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Reads the whole image behind the URI into cameraData in 1 KB chunks and opens it for review.
	 * Any read error is reported with a toast, and cameraData is not replaced.
	 */
	public void onGalleryImageSelection(Uri selectedImageUri) {
		try {
			InputStream fis = getContentResolver().openInputStream(selectedImageUri);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			byte[] buf = new byte[1024];
			while ((b = fis.read(buf)) != -1) {
				bos.write(buf, 0, b);
			}
			cameraData = bos.toByteArray();
			setupImageReview(-1);
		} catch (Exception ex) {
			MTErrorHandler.reportError(TAG, "Unable to create bytearray from the image selected from gallery. Uri " + selectedImageUri.toString(), ex);
			Toast.makeText(currentContext, R.string.tst_open_image_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing when no camera is open. No raw callback is passed, and this activity receives
	 * the JPEG bytes in onPictureTaken.
	 */
	private void captureImage() {
		if (mCamera == null) {
			return;
		}
		mCamera.takePicture(mShutterCallBack, null, this);
	}

    /**
     * Returns to live capture. It reorients the preview, swaps the review pane for the surface,
     * restarts the preview and rebinds the capture button.
     */
    private void setupImagePreview() {
		if (backCamID > -1) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			setCameraDisplayOrientation(display.getRotation(), backCamID);
		}

		addrec_review_container.setVisibility(View.INVISIBLE);
		addrec_surfaceview.setVisibility(View.VISIBLE);
        if (mCamera != null) {
            mCamera.startPreview();
        }
        captureImageButton.setOnClickListener(mCaptureImageButtonClickListener);
    }

	/**
	 * Decodes cameraData into cameraBitmap and shows the review pane. A negative cameraRotation
	 * asks for auto-orientation: a landscape decode adds 90 to bitmapRotation. A non-negative
	 * value is added to bitmapRotation, and the sum is applied to a fresh decode, so rotations
	 * compound from the original bytes. Example: a landscape image starts at 90, and one rotate
	 * press gives (90+90)%360 = 180, applied to the new decode.
	 */
	private void setupImageReview(int cameraRotation) {
		// Recycling the old bitmap first keeps only one decoded image in memory at a time.
		if (cameraBitmap != null) {
			cameraBitmap.recycle();
			cameraBitmap = null;
		}
		Log.v(TAG, "current mem - pre bitmapcreation=" + Utils.getCurrentMemory());
		// 1400 by 1400 are the limits passed to the decoder; a null result is handled in the else
		// branch.
		cameraBitmap = MTImageOperations.getBitmapFromData(cameraData, 1400, 1400);
		Log.v(TAG, "current mem - post bitmapcreation=" + Utils.getCurrentMemory());

		if (cameraBitmap != null) {
			if (cameraRotation < 0) {
				int bitmapHeight = cameraBitmap.getHeight();
				int bitmapWidth = cameraBitmap.getWidth();
				
				// Rotate iff width > height
				if (bitmapWidth > bitmapHeight) {
					bitmapRotation = (bitmapRotation + 90)%360;
					RotateCameraBitmap(bitmapRotation);
				}
			} else {
				bitmapRotation = (bitmapRotation + cameraRotation)%360;
				RotateCameraBitmap(bitmapRotation);
			}
			Log.v(TAG, "current mem - post rotation=" + Utils.getCurrentMemory());

            // A MediaStore copy of the rotated bitmap becomes selectedUri, which the crop button
            // hands to the crop screen.
            selectedUri = getImageUri(this, cameraBitmap);

			cameraImageView.setImageBitmap(cameraBitmap);
			// The preview is stopped during review; setupImagePreview restarts it.
			if (mCamera != null) {
				mCamera.stopPreview();
			}
			addrec_surfaceview.setVisibility(View.INVISIBLE);
			addrec_review_container.setVisibility(View.VISIBLE);

			// Listeners are rebound on every review, so each review button acts on the image just
			// shown.
			uploadButton.setOnClickListener(mUploadButtonClickListener);
			newRecordButton.setOnClickListener(mNewRecordImageButtonClickListener);
			nextPageButton.setOnClickListener(mNextPageImageButtonClickListener);
			rotateImageButton.setOnClickListener(mRotateImageButtonClickListener);
			retakeImageButton.setOnClickListener(mRetakeImageButtonClickListener);
			fillTodayDateButton.setOnClickListener(fillTodayDateButtonClickListener);
			Log.v(TAG, "current mem post imageview set=" + Utils.getCurrentMemory());
        } else {
			// When decoding fails, the camera's mounting orientation is reported along with the
			// data size, and the screen returns to capture.
			int rotation = 0;
			if (backCamID > -1) {
				Camera.CameraInfo camInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(backCamID, camInfo);
				rotation = camInfo.orientation;
			}
			MTErrorHandler.reportError(TAG, "Bitmap coming as null. cameradata size=" + cameraData.length + " rotation=" + rotation);
			initialize_vars_recapture();
			setupImagePreview();
			Toast.makeText(this, R.string.tst_cam_decode_failed, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Inserts the bitmap into the shared MediaStore image collection under a timestamped title. It
	 * returns the URI parsed from the string that insertImage returns.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title_" + System.currentTimeMillis(), null);
		return Uri.parse(path);
	}

	/**
	 * Returns the index of the first back-facing camera, or -1 when there is none.
	 */
	private int getBackFacingCameraID() {
		int cameraID = -1;
		int currentID = 0;
		Camera.CameraInfo ci = new Camera.CameraInfo();
		for (int numberOfCameras = Camera.getNumberOfCameras(); currentID < numberOfCameras; currentID++) {
			Camera.getCameraInfo(currentID, ci);
			if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraID = currentID;
				break;
			}
		}
		return cameraID;
	}

	/**
	 * Creates an orientation listener tied to this activity. It is enabled only when the device
	 * can report orientation.
	 */
	private void setOrientation() {
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {

				// Events are ignored until a back camera is open, and while the device lies flat
				// (ORIENTATION_UNKNOWN).
				if (mCamera == null || backCamID < 0) {
					return;
				}
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(backCamID, info);
				int rotation = 0;
				// Rounds the sensor angle to the nearest multiple of 90; for example, 130 gives
				// 175/90*90 = 90, and 320 gives 360.
				orientation = (orientation + 45) / 90 * 90;
				if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
					rotation = (info.orientation + orientation + 360) % 360;
				} else {
					rotation = (info.orientation - orientation) % 360;
				}
				mCamera.getParameters().setRotation(90);
			}
		};

		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}
	}

	/**
	 * Converts the screen rotation to degrees and combines it with the camera's mounting angle to
	 * get the preview rotation. For a back camera mounted at 90, portrait (ROTATION_0) gives 90
	 * and ROTATION_90 gives 0. A result of 270 is turned into 90: mounting 90 with ROTATION_180
	 * gives (90-180+360)%360 = 270, which becomes 90.
	 */
	public void setCameraDisplayOrientation(int rotation, int cameraId) {
		int result = 0;
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		// Get the rotation of the screen to adjust the preview image accordingly.
		switch (rotation) {
			case Surface.ROTATION_0: result = 0; break;
			case Surface.ROTATION_90: result = 90; break;
			case Surface.ROTATION_180: result = 180; break;
			case Surface.ROTATION_270: result = 270; break;
		}
		int displayRotation = 0;
		// Front cameras mirror the preview, so the sum is negated modulo 360.
		if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
			displayRotation = (info.orientation + result) % 360;
			displayRotation = (360 - displayRotation) % 360;
		} else {
			displayRotation = (info.orientation - result + 360) % 360;
		}
		if (displayRotation == 270) {
			displayRotation = 90;
		}

		Log.v(TAG, "Changing display orientation to=" + displayRotation);
		if (mCamera != null) {
			mCamera.getParameters().setRotation(displayRotation);
			mCamera.setDisplayOrientation(displayRotation);
		}
	}

	/**
	 * Returns a new bitmap rotated by angle degrees with filtering, built from the source's full
	 * width and height.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Replaces cameraBitmap with a rotated copy of itself; a null bitmap is ignored.
	 */
	private void RotateCameraBitmap(float angleDegrees) {
		if (cameraBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angleDegrees);
		int width = cameraBitmap.getWidth();
		int height = cameraBitmap.getHeight();
		cameraBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, width, height, matrix, true);
	}

	private View.OnClickListener fillTodayDateButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same dd/MM/yyyy format that isUserEnteredDataValid checks.
			dateET.setText(Utils.getCurrentTime("dd/MM/yyyy"));
		}
	};

    private View.OnClickListener mRotateImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.setGATrackerOnButtonPress(currentActivity, "cam_rotate");
			// Adds a quarter turn to bitmapRotation and decodes cameraData again; see
			// setupImageReview.
			setupImageReview(90);
		}
	};

	private View.OnClickListener mcropImageButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startCropImageActivity(selectedUri);
		}
	};

	/**
	 * Opens the cropper with guidelines on and flipping and rotation turned off. Its result
	 * returns through onActivityResult under CropImage's request code.
	 */
	private void startCropImageActivity(Uri imageUri) {
		CropImage.activity(imageUri)
				.setGuidelines(CropImageView.Guidelines.ON)
				.setAllowFlipping(false)
				.setAllowRotation(false)
				.start(this);
	}

	/**
	 * Saves the image under review, if any, as the end of its record, then writes every gathered
	 * record. An empty list means nothing was ever saved, so the user is told and an error is
	 * reported.
	 */
	private View.OnClickListener mUploadButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Utils.setGATrackerOnButtonPress(currentActivity, "cam_upload");
            if (cameraData != null) {
				if (!isUserEnteredDataValid(NEXT_RECORD)) {
					return;
				}
				String picFilePath = saveCameraDataToFile();
				addNewRecord(NEXT_RECORD, picFilePath);
			}

			if (capturedImagesList.size() == 0) {
				Toast.makeText(currentContext, R.string.tst_save_image_failed_db, Toast.LENGTH_LONG).show();
				MTErrorHandler.reportError(TAG, "Unable to save images into database as size of the captureImageList is 0");
			} else {
				ProgressDialog progress = Utils.showProgressDialog(currentActivity, "", R.string.pdlg_save_locally);
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
                // run() is called directly rather than on a new thread, so saving finishes before
                // the result is set and the activity closes.
                SaveCapturedRecordsToDbRunnable saveRunnable = new SaveCapturedRecordsToDbRunnable();
                saveRunnable.setInputs(currentContext, capturedImagesList, uid_arg, groupId_arg, localGroupId_arg, recType_arg);
                saveRunnable.run();
                progress.dismiss();
				Intent i = new Intent();
				// The extra records_added with value 1 tells the caller that records were saved.
				i.putExtra("records_added", 1);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			setResult(Activity.RESULT_CANCELED);
        }
    };

	Camera.ShutterCallback mShutterCallBack = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	/**
	 * Writes cameraBitmap, the decoded and rotated image rather than the raw cameraData bytes, to
	 * a new file and returns its path. It returns an empty string after a toast when no file could
	 * be opened.
	 */
	private String saveCameraDataToFile() {
        String fullPath = "";
		File filename = openFileForImage();
		if (filename != null) {
            saveImageToFile(filename);
            fullPath = filename.getPath();
		} else {
			Toast.makeText(this, R.string.tst_open_file_failed, Toast.LENGTH_LONG).show();
		}
        return fullPath;
	}

	/**
	 * Requires mounted external storage with more than 10 MB free, and creates the app's folder
	 * under the public Pictures directory if needed. It returns null with a toast when storage is
	 * missing or full, and null without a toast when the folder cannot be made.
	 */
	private File openFileForImage() {
		File result = null;
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String status = Environment.getExternalStorageState();

		if (status.equals(Environment.MEDIA_MOUNTED)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
			long freeSpaceInMb = Utils.getFreeSpaceOnExternalStorageInMb();
			if (freeSpaceInMb <= 10) {
				Toast.makeText(currentContext, R.string.tst_no_space_freeup, Toast.LENGTH_LONG).show();
				return null;
			}
		} else {
			Toast.makeText(currentContext, R.string.tst_no_external_storage, Toast.LENGTH_LONG).show();
			return null;
		}
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			File dir = null;
			String dirName = null;
			dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "com.lanberel.healthpie.camera";
			dir = new File(dirName);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return null;
				}
			}

			Random generator = new Random();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
			// Up to 10 attempts at a free name; the last candidate is used if all are taken
			for (int i = 0; i < 10; i++) {
				int n = generator.nextInt();
				// Negative random values are negated for use in the file name.
				if (n < 0) {
					n = n * (-1);
				}
				// Names follow image_<yyyy_MM_dd_HH_mm_ss>_<number>.jpg; the random part separates
				// images taken in the same second.
				File filename = new File(dir.getPath() + File.separator + "image_" + sdf.format(new Date()) + "_" + n + ".jpg");
				result = filename;
				if (!filename.exists()) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Compresses cameraBitmap into the file at JPEG quality 100 and shows a toast with the
	 * outcome. Failures are reported with the bitmap's size, and nothing is written when there is
	 * no bitmap.
	 */
	private void saveImageToFile(File filename) {
		if (cameraBitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(filename);
				boolean success = cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				if (!success) {
					Toast.makeText(this, R.string.tst_save_image_failed, Toast.LENGTH_LONG).show();
					MTErrorHandler.reportError(TAG, "JPEG Compression failed with bitmapwidth=" + cameraBitmap.getWidth() + " height=" + cameraBitmap.getHeight());
				} else {
					Toast.makeText(this, R.string.tst_image_saved, Toast.LENGTH_SHORT).show();
				}
				out.close();
			} catch (Exception ex) {
				Toast.makeText(this, R.string.tst_save_image_failed, Toast.LENGTH_LONG).show();
				MTErrorHandler.reportError(TAG, "JPEG Compression failed with bitmapwidth=" + cameraBitmap.getWidth() + " height=" + cameraBitmap.getHeight());
			}
		}
	}

}
