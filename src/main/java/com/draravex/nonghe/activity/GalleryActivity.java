/*
 * Lets the user browse the device's images grouped by folder and pick from them in a grid.
 * onCreate reads a count from the intent, finds the views and calls getImages, which checks
 * storage and permission, shows a progress dialog and starts ImageThread. The thread queries the
 * media store newest first and builds an all-images entry plus one ImageFolder per parent
 * directory, straight into the activity's fields. It then posts message 2, or 0 if nothing was
 * found or the scan failed. GalleryHandler handles the message on the main thread and either
 * closes the screen or builds the folder popup and shows the all-images grid through selected,
 * which is also the popup's callback.
 */
package com.draravex.nonghe.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravex.nonghe.R;
import com.draravex.nonghe.adapter.ImageAdapter;
import com.draravex.nonghe.bean.ImageFolder;
import com.draravex.nonghe.widget.ListImageDirPopupWindow;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册
 */
public class GalleryActivity extends BaseActivity implements ListImageDirPopupWindow.OnImageDirSelected {
    private ProgressDialog mProgressDialog;
    /**
     * Created when the activity is instantiated, so it is bound to the main thread's looper and
     * ImageThread's messages are handled on the UI thread.
     */
    private GalleryHandler galleryHandler = new GalleryHandler(this);

    private GridView mGirdView;
    private ImageAdapter mAdapter;
    /**
     * Filled by ImageThread; index 0 is the all-images entry, which is added before any real
     * folder.
     */
    private List<ImageFolder> mImageFloders = new ArrayList<ImageFolder>();
    private ImageFolder mimageFolder = null;
    private int mScreenHeight;
    private RelativeLayout mRelativeLayout;
    private TextView albumname;
    /**
     * Directories already met during the scan, so each one gets a single ImageFolder; set to null
     * once the scan completes.
     */
    private ArrayList<String> mDirPaths = new ArrayList<String>();
    /**
     * Columns requested from the media store; only DATA is read below.
     */
    private final String[] STORE_IMAGES = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
    private ListImageDirPopupWindow mListImageDirPopupWindow;
    /**
     * Read from the intent's count extra and passed to each ImageAdapter that selected creates.
     */
    private int limit;
    private Button ensure;
    private Button preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // The intent must carry extras; if the count key is missing, getInt returns 0.
        limit = getIntent().getExtras().getInt("count");

        initView();
        // Runs after initView, because the scan result is later shown in the views found there.
        getImages();
    }


    private void initView() {
        tintManager.setStatusBarTintEnabled(false);
        mGirdView = (GridView) findViewById(R.id.id_gridView);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.id_bottom_ly);
        albumname = (TextView) findViewById(R.id.gallery_Albumname_bt);
        ensure = (Button) findViewById(R.id.gallery_ensure_button);
        preview = (Button) findViewById(R.id.gallery_preview_button);


    }

    /**
     * 初始化展示文件夹的popupWindow
     */
    private void initListDirPopupWindow() {
        View popupWindowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_dir, null);
        // The height comes from mScreenHeight, which the handler sets just before calling this
        // method.
        mListImageDirPopupWindow = new ListImageDirPopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, mScreenHeight, mImageFloders, popupWindowView);      //初始化ImageFolder数据进入popupWindow
        mListImageDirPopupWindow.setOnDismissListener
                (
                        new PopupWindow.OnDismissListener() {
                            //popupWindow隐藏时恢复窗口透明度
                            @Override
                            public void onDismiss() {
                                WindowManager.LayoutParams lp = getWindow().getAttributes();
                                lp.alpha = 1.0f;
                                getWindow().setAttributes(lp);
                            }
                        }
                );

        mListImageDirPopupWindow.setOnImageDirSelected(this);       //点击popup弹窗里文件件中的某个文件夹就执行GridView显示并进行一些布局变更

        // The progress dialog created in getImages is dismissed here on success. On an empty
        // result or a failed scan the handler dismisses it instead.
        mProgressDialog.dismiss();                               //关闭读取图片进度提示

        // The exit button lives in the popup's own layout, so it is looked up in popupWindowView
        // and not in the activity.
        Button popupWindowExit = (Button) popupWindowView.findViewById(R.id.gallery_Albumname_bt_exit);

        //关闭popup窗口
        popupWindowExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListImageDirPopupWindow.dismiss();
            }
        });
    }

    /**
     * 利用ContentProvider扫描手机中的图片
     * 在子线程中完成扫描，按拍摄时间倒序排列
     */
    private void getImages() {
        // Without mounted external storage no scan starts, no progress dialog is shown and the
        // screen stays open.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.no_sdcare_in_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // The permission request is asynchronous, so the check that follows sees the state from
        // before the user answers; if write access is not granted yet, the screen closes.
        verifyStoragePermissions(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请检查是否开启读取SD卡权限…", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            /**
             * 显示进度条
             */
            try {
                // The dialog is assigned before the thread starts, so the handler and
                // initListDirPopupWindow find it set when they dismiss it.
                mProgressDialog = ProgressDialog.show(this, null, "loading...");

                new ImageThread(this).start();

            } catch (Exception e) {
                Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Runs the media query off the UI thread. It holds the activity weakly so a pending scan does
     * not keep a closed screen alive, and it writes its results into the activity's fields before
     * it posts a message.
     */
    private static class ImageThread extends Thread {
        WeakReference<GalleryActivity> mThreadActivityRef;

        public ImageThread(GalleryActivity activity) {
            mThreadActivityRef = new WeakReference<GalleryActivity>(activity);
        }

        @Override
        public void run() {
            super.run();
            Cursor mCursor = null;
            try {
                // If the activity has already been collected, the thread returns at once and sends
                // no message.
                if (mThreadActivityRef == null || mThreadActivityRef.get() == null) {
                    return;
                }
                GalleryActivity galleryActivity = mThreadActivityRef.get();
                ContentResolver mContentResolver = galleryActivity.getContentResolver();

                ImageFolder imageFolderAll = new ImageFolder();
                imageFolderAll.setName("所有图片");
                imageFolderAll.setAbsolutePath("AllImage");
                ArrayList<String> allImagesList = new ArrayList<String>();
                // The all-images entry is added first so it sits at index 0; its image list is
                // attached only after the loop.
                galleryActivity.mImageFloders.add(imageFolderAll);

                // Sorting by DATE_TAKEN descending makes each folder's first image its newest one,
                // which later becomes its first image path.
                mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryActivity.STORE_IMAGES, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                assert mCursor != null;
                // An empty cursor sends message 0, so the handler reports that there are no
                // pictures and closes the screen.
                if (mCursor.getCount() == 0) {
                    galleryActivity.galleryHandler.sendEmptyMessage(0);
                } else {
                    while (mCursor.moveToNext()) {
                        /**
                         * 获取图片的路径
                         */
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        /**
                         * 获取该图片的父路径名
                         */
                        String parentFileName = new File(path).getParentFile().getAbsolutePath();

                        /**
                         * 添加到所有图片文件夹
                         */

                        allImagesList.add(path);

                        /**
                         * 防止多次扫描同一个文件夹
                         */

                        if (!galleryActivity.mDirPaths.contains(parentFileName)) {
                            // Example: for /storage/emulated/0/DCIM/Camera/a.jpg the parent is
                            // /storage/emulated/0/DCIM/Camera and the folder name, taken after the
                            // last slash, is Camera; later images from that directory skip this
                            // block.
                            galleryActivity.mDirPaths.add(parentFileName);
                            // 初始化imageFolder
                            ImageFolder imageFolder = new ImageFolder();
                            imageFolder.setName(parentFileName.substring(parentFileName.lastIndexOf("/") + 1));
                            imageFolder.setAbsolutePath(parentFileName);
                            imageFolder.setmImgs(new ArrayList<String>());
                            galleryActivity.mImageFloders.add(imageFolder);
                        }
                        //遍历整个ImageFolder
                        int size = galleryActivity.mImageFloders.size();
                        // size is read after any new folder is added, so a folder created for this
                        // image receives the image in the same pass; index 0 never matches,
                        // because its path is the literal AllImage and not an absolute directory.
                        for (int i = 0; i < size; i++) {
                            ImageFolder miImageFolder = galleryActivity.mImageFloders.get(i);
                            // Matching is by the whole absolute path, so only the image's own folder
                            // takes it.
                            if (parentFileName.equals(miImageFolder.getAbsolutePath())) {
                                miImageFolder.getmImgs().add(path);
                            }
                        }

                    }
                    /**
                     * 封装所有文件夹的第一张图片地址和图片数量
                     */
                    galleryActivity.mImageFloders.get(0).setmImgs(allImagesList);
                    // Each entry has at least one path here, because each real folder gets the
                    // image that created it and the all-images list holds every row of a non-empty
                    // cursor, so get(0) is in range. Example: a folder with three images gets
                    // count 3 and its newest path first.
                    int size = galleryActivity.mImageFloders.size();
                    for (int i = 0; i < size; i++) {
                        ImageFolder imageFolder = galleryActivity.mImageFloders.get(i);
                        List<String> imageFolderList = imageFolder.getmImgs();
                        imageFolder.setFirstImagePath(imageFolderList.get(0));
                        imageFolder.setCount(imageFolderList.size());
                    }

                    /**
                     * 通知Handler扫描图片完成
                     */
                    galleryActivity.mDirPaths = null;
                    // Sent only after all the folder lists are complete, so the handler reads
                    // finished data.
                    galleryActivity.galleryHandler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failed scan ends like an empty one, so the progress dialog does not stay.
                GalleryActivity galleryActivity = mThreadActivityRef.get();
                if (galleryActivity != null) {
                    // Sent only while the activity still exists; the handler also drops messages
                    // that arrive after the activity is destroyed.
                    galleryActivity.galleryHandler.sendEmptyMessage(0);
                }
            } finally {
                if (mCursor != null) {
                    // The cursor is closed on every exit from the try, including the early return
                    // and a failure.
                    mCursor.close();
                }
            }
        }
    }

    /**
     * 选择相册后刷新gridView数据，并更改文件夹的名称显示.
     */
    @Override
    public void selected(ImageFolder folder) {
        // Called first by the handler for the all-images entry, and later by the popup when the
        // user picks a folder.
        albumname.setText(folder.getName());
        mimageFolder = folder;
        //就是文件夹里的所有图片地址
        List<String> mImgs = folder.getmImgs();
        //设置adapter
        mAdapter = new ImageAdapter(getApplicationContext(), mImgs, R.layout.grid_item, limit, this, ensure, preview);
        // Each choice builds a new adapter from the chosen folder's list, together with the count
        // and the two buttons.
        mGirdView.setAdapter(mAdapter);
        mListImageDirPopupWindow.dismiss();
    }

    public void switchAlbum(View view) {
        // The popup is null until the scan completes and again after cancel or confirm; in those
        // states this does nothing.
        if (mListImageDirPopupWindow != null) {
            mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
            mListImageDirPopupWindow.showAsDropDown(findViewById(R.id.id_tv_popup), 0, 0);
        }
    }

    public void cancelAction(View view) {
        if (mListImageDirPopupWindow != null) {
            mListImageDirPopupWindow.dismiss();
            mListImageDirPopupWindow = null;
        }
        finish();
    }

    public void confirmSelection(View view) {
        // mAdapter is set by selected, which the handler calls once the scan completes.
        List<String> imageSelected = mAdapter.getImageSelected();
        if (imageSelected.size() <= 0) {
            Toast.makeText(this, R.string.no_select_picture, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent();
            // The result intent carries no extras; only RESULT_OK is returned.
            setResult(RESULT_OK, intent);
            if (mListImageDirPopupWindow != null) {
                mListImageDirPopupWindow.dismiss();
                mListImageDirPopupWindow = null;
            }
            finish();
            mAdapter = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mGirdView = null;
        preview = null;
        ensure = null;

        // Drops any scan result still queued; one sent later is ignored by handleMessage.
        galleryHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super runs first, so the analytics calls in BaseActivity are made as well as this
        // service's.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Holds the activity weakly; a queued scan result is dropped once the activity is gone or
     * destroyed.
     */
    private static class GalleryHandler extends Handler {

        private final WeakReference<GalleryActivity> mActivity;

        public GalleryHandler(GalleryActivity activity) {
            mActivity = new WeakReference<GalleryActivity>(activity);
        }

        /**
         * 初始化图片folder图文列表、所有图片的GridView以及选择功能菜单
         */
        @Override
        public void handleMessage(Message msg) {
            GalleryActivity galleryActivity = mActivity.get();
            // The scan can end after the user has left the screen.
            if (galleryActivity == null || galleryActivity.isDestroyed()) {
                return;
            }
            // Message 0 means the cursor was empty or the scan failed. Every other value means the scan
            // completed.
            if (msg.what == 0) {
                Toast.makeText(galleryActivity, R.string.no_picture_in_phone, Toast.LENGTH_SHORT).show();
                galleryActivity.mProgressDialog.dismiss();
                galleryActivity.finish();
            } else {
                Rect rect = new Rect();
                galleryActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The visible display frame leaves out the system bars, and its height becomes the
                // height of the folder popup.
                galleryActivity.mScreenHeight = rect.height();

                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Measured with unspecified specs, so it takes its preferred content size before
                // the popup is built.
                galleryActivity.mRelativeLayout.measure(w, h);
                // Builds the popup and dismisses the progress dialog; it must run before selected,
                // which uses the popup this creates.
                galleryActivity.initListDirPopupWindow();
                ImageFolder allImageFloder = galleryActivity.mImageFloders.get(0);
                if (allImageFloder.getmImgs() == null) {
                    Toast.makeText(galleryActivity, R.string.no_picture_in_phone, Toast.LENGTH_SHORT).show();
                } else {
                    // Shows all images first and sets the album label to the all-images name.
                    galleryActivity.selected(allImageFloder);
                }
            }
        }
    }

}
