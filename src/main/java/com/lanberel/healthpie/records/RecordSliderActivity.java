/*
 * Shows a swipeable, zoomable sequence of record page images. onCreate takes the ordered keys and
 * their fetch bundles from the intent, or from the notification's type and id. It keeps only keys
 * that have a bundle, registers the fetch receiver and attaches the pager. Each page the pager
 * creates is tagged with its key and loaded on its own thread. loadPage sets the caption, then
 * shows the local file or queues a download. A finished download arrives as a local broadcast
 * whose key finds the page again by tag. Every UI update looks its page up afresh, so results for
 * pages the pager already removed are dropped.
 */
package com.lanberel.healthpie.records;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanberel.healthpie.R;
import com.lanberel.healthpie.commonComponents.MTNavDrawerActivity;
import com.lanberel.healthpie.customviews.TouchImageView;
import com.lanberel.healthpie.model.MTConstants;
import com.lanberel.healthpie.model.MTImageOperations;
import com.lanberel.healthpie.model.MTRecords;
import com.lanberel.healthpie.model.MTThreadPoolExecutorsSingleton;
import com.lanberel.healthpie.model.RecordDbProxy;
import com.lanberel.healthpie.model.RecordImageDbProxy;
import com.lanberel.healthpie.model.RecordImagesDownloadThread;
import com.lanberel.healthpie.model.Utils;
import com.lanberel.healthpie.model.greenadogen.Record;
import com.lanberel.healthpie.model.greenadogen.RecordImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Pages through record images with zoom. Each page shows its local file, or is fetched with
 * RecordImagesDownloadThread and shown when the recordimagefetch broadcast arrives.
 */
public class RecordSliderActivity extends MTNavDrawerActivity {
    private final String TAG = "MTRECORDSLIDERACTIVITY";
    /**
     * Prefixed to a key to form the page's view tag. findPageView depends on the two matching.
     */
    private static final String PAGE_TAG_PREFIX = "record_slider_page_";

    /**
     * Page order for the adapter. Every key in it has a fetch bundle, so loadPage always receives
     * one.
     */
    private List<String> recordImageKeys = new ArrayList<String>();
    // A PersistableBundle from the records browser, a Bundle from the scheduler.
    private Object recordImagesToFetch;
    /**
     * Screen size in pixels, used both as the decode bound and as the requested download size.
     */
    private int imageWidth, imageHeight;

    private BroadcastReceiver onRecordImageFetchMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unique_req carries the same key the page was tagged with, which ties the result to
            // its page.
            Bundle bundle = intent.getBundleExtra("request_log");
            int status = intent.getIntExtra("request_status", 0);
            final String key = bundle.getString("unique_req");
            final String filePath = bundle.getString("filePath");
            View page = findPageView(key);
            // No page is found when the pager has already removed it, or when the key belongs to
            // another screen. The result is then ignored.
            if (page == null) {
                return;
            }
            if (status == 1) {
                // showBitmap decodes on the calling thread, so decoding is moved off the receiver,
                // which runs on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        showBitmap(key, filePath);
                    }
                }).start();
            } else {
                // On failure only the spinner is hidden, and the page stays empty. -1 means no
                // network.
                page.findViewById(R.id.record_slider_progress).setVisibility(View.GONE);
                Toast.makeText(currentContext, status == -1 ? R.string.toast_no_net : R.string.toast_error_loading,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also the name passed to isShowActivity. When that check fails, onCreate returns before
        // any layout, receiver or pager is set up.
        activityNameInView = "record_slider";
        super.onCreate(savedInstanceState);
        if (!Utils.isShowActivity(activityNameInView)) {
            return;
        }
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.mt_content_frame);
        getLayoutInflater().inflate(R.layout.record_slider_activity, frameLayout, true);
        super.setmActionBarMenuRes(R.menu.empty_no_menu);

        Intent intent = getIntent();
        String sequencedRecordImages = intent.getStringExtra("sequencedRecordImages");
        String currentUniqueReq = intent.getStringExtra("current_unique_req");
        // Arrives as a PersistableBundle or a Bundle depending on the caller. getFetchBundle
        // handles both.
        recordImagesToFetch = intent.getParcelableExtra("recordImagesToFetch");

        // A notification names the record by type and id, like the viewrec deep link.
        Long svrRecId = Utils.getStringToLong(actionDataJsonObj.optString("id"));
        // Used only when the intent brought no sequence, and the action data holds a type and a
        // numeric id. The first matching record supplies the slider data.
        if (sequencedRecordImages == null && actionDataJsonObj.has("type") && svrRecId != null) {
            List<Record> records = RecordDbProxy.getRecordListForOwner(actionDataJsonObj.optString("type"), svrRecId);
            if (records.size() > 0) {
                Bundle sliderData = MTRecords.getRecordSliderDataForRecordId(records.get(0).getId());
                sequencedRecordImages = sliderData.getString("sequencedRecordImages");
                currentUniqueReq = sliderData.getString("current_unique_req");
                recordImagesToFetch = sliderData.getBundle("recordImagesToFetch");
            }
        }
        // With no data from either source, the user is sent to the records list and this screen
        // closes.
        if (sequencedRecordImages == null || recordImagesToFetch == null) {
            Toast.makeText(currentContext, R.string.no_record_found, Toast.LENGTH_LONG).show();
            Utils.startRecordsActivity(currentActivity);
            finish();
            return;
        }

        // Keys are separated by colons. For example "a:b::c" yields a, b and c, because empty
        // parts are skipped, and any key without a fetch bundle is dropped as well.
        for (String key : sequencedRecordImages.split(":")) {
            if (!key.equals("") && getFetchBundle(key) != null) {
                recordImageKeys.add(key);
            }
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        imageWidth = dm.widthPixels;
        imageHeight = dm.heightPixels;

        // Registered before the adapter is attached, so fetches started by the first pages already
        // have a receiver.
        IntentFilter recordFilter = new IntentFilter("com.lanberel.healthpie.broadcast.recordimagefetch");
        recordFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(onRecordImageFetchMessageReceiver, recordFilter);

        ViewPager viewPager = (ViewPager) findViewById(R.id.record_slider_view_pager);
        viewPager.setAdapter(new RecordPagerAdapter());
        // A current key that is absent or was filtered out gives -1, and the pager then opens at
        // the first page.
        int startIndex = recordImageKeys.indexOf(currentUniqueReq);
        viewPager.setCurrentItem(startIndex < 0 ? 0 : startIndex);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRecordImageFetchMessageReceiver);
        super.onDestroy();
    }

    /**
     * Picks the lookup that matches the runtime type of the fetch data. A missing key returns
     * null.
     */
    private BaseBundle getFetchBundle(String key) {
        if (recordImagesToFetch instanceof PersistableBundle) {
            return ((PersistableBundle) recordImagesToFetch).getPersistableBundle(key);
        }
        return ((Bundle) recordImagesToFetch).getBundle(key);
    }

    private View findPageView(String key) {
        View pager = findViewById(R.id.record_slider_view_pager);
        // Only pages the pager still holds are its children, so a removed page gives null.
        return pager == null ? null : pager.findViewWithTag(PAGE_TAG_PREFIX + key);
    }

    /**
     * Runs off the UI thread: shows the page caption, then the local file or starts its fetch.
     */
    private void loadPage(String key, BaseBundle fetch) {
        // Missing numeric keys read as 0.
        Long recordId = fetch.getLong("record_id");
        Long recordImageId = fetch.getLong("record_image_id");
        String ownerType = fetch.getString("owner_type");
        // For owner type "ls" the download is requested at twice the screen size, e.g. 1080x1920
        // becomes 2160x3840. Decoding in showBitmap is still bounded by the screen size.
        int scale = "ls".equals(ownerType) ? 2 : 1;

        Record record = RecordDbProxy.getRecordForId(recordId);
        if (record != null) {
            // The caption combines the record date, the total page count from page_ids, this
            // page's number and the record name.
            final String infoText = Utils.getRecordInfoText(record.getRecord_date(),
                    Utils.convertPageIdsStringToLongArray(record.getPage_ids()).size(),
                    fetch.getInt("page_num"), record.getName());
            final String pageKey = key;
            // The view is found again on the UI thread, because the page may have been removed
            // while the record was read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View page = findPageView(pageKey);
                    if (page != null) {
                        ((TextView) page.findViewById(R.id.record_slider_info_text)).setText(infoText);
                    }
                }
            });
        }

        RecordImage recordImage = RecordImageDbProxy.getRecordImageForId(recordImageId);
        String filePath = recordImage == null ? null : recordImage.getFile_path();
        // A non-empty stored path to an existing file is shown at once, with no download.
        if (filePath != null && !filePath.equals("") && new File(filePath).exists()) {
            showBitmap(key, filePath);
            return;
        }

        // A fetch already queued (e.g. for the thumbnails) reports through the same broadcast.
        Long reqTime = MTThreadPoolExecutorsSingleton.getRecordImageFetchToQueue(key);
        // A key marked within the timeout is already being fetched, and its broadcast will reach
        // the receiver. An older mark is treated as stale and fetched again.
        if (reqTime != null && System.currentTimeMillis() - reqTime <= MTConstants.MT_TIMEOUT_IMAGE_FETCH_SINGLETON_QUEUE) {
            return;
        }
        RecordImagesDownloadThread downloadThread = new RecordImagesDownloadThread();
        downloadThread.setParams(ownerType, fetch.getLong("owner_id"), recordId, recordImageId,
                imageWidth * scale, imageHeight * scale);
        // The pool is got first: it creates the queue map that the mark goes into.
        ThreadPoolExecutor executor = MTThreadPoolExecutorsSingleton.getMTRecordImageFetchThreadPoolExecutor();
        // The mark is placed before the task runs, so another loadPage for the same key sees it
        // and does not queue a second download.
        MTThreadPoolExecutorsSingleton.addRecordImageFetchToQueue(key);
        executor.execute(downloadThread);
    }

    /**
     * Decodes on the calling (background) thread and sets the image on the UI thread.
     */
    private void showBitmap(final String key, String filePath) {
        // A null bitmap, e.g. from an unreadable file, leads to the error toast instead of an
        // image.
        final Bitmap bitmap = MTImageOperations.getBitmapFromFile(filePath, imageWidth, imageHeight);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View page = findPageView(key);
                if (page == null) {
                    return;
                }
                page.findViewById(R.id.record_slider_progress).setVisibility(View.GONE);
                if (bitmap != null) {
                    ((TouchImageView) page.findViewById(R.id.record_slider_image)).setImageBitmap(bitmap);
                } else {
                    Toast.makeText(currentContext, R.string.toast_error_loading, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private class RecordPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return recordImageKeys.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself serves as the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final String key = recordImageKeys.get(position);
            View page = getLayoutInflater().inflate(R.layout.record_slider_page, container, false);
            // The tag is set before the loader thread starts, so any later lookup by key can find
            // the page.
            page.setTag(PAGE_TAG_PREFIX + key);
            container.addView(page);
            final BaseBundle fetch = getFetchBundle(key);
            // Every creation of a page starts a new load. A page that scrolls back in is read
            // again, from its file if it is local by then.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPage(key, fetch);
                }
            }).start();
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // After removal, findPageView returns null for this key, so late results for it are
            // ignored.
            container.removeView((View) object);
        }
    }
}
