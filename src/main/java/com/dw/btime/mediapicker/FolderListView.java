/*
 * Lists the media store folders that hold images, or videos when set to select video, by grouping
 * the items of one newest-first list by bucket id. Because the list is sorted descending and a
 * LinkedHashMap keeps first insertion order, each folder is placed by its newest item and takes
 * that item as its cover. refreshFolders clears the previous list and loader through onStop,
 * rebuilds the folders, shows or hides the empty view and then starts loading cover thumbnails.
 * Those arrive on the handler's thread and are dropped if the folders were rebuilt meanwhile.
 * Media mount and scanner broadcasts passed to handleMediaBroadcast trigger a refresh.
 */
package com.dw.btime.mediapicker;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dw.btime.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The folders of the media store holding photos (or videos, to pick one), newest first, each with
 * its newest item as thumbnail and its count. Choosing one browses it.
 */
public class FolderListView extends ListView implements AdapterView.OnItemClickListener {

    public interface OnListener {
        void showNoImagesView();

        void hideNoImagesView();

        /** inclusion is ImageManager.INCLUDE_IMAGES or INCLUDE_VIDEOS; path the folder's directory. */
        void onBrowserTo(int inclusion, String bucketId, String path, String name);
    }

    /**
     * One row of the list: count is the number of items in the bucket, cover is its newest item,
     * and thumb stays null until the loader returns.
     */
    private static class Folder {
        String bucketId;
        String name;
        String path;
        int count;
        IImage cover;
        Bitmap thumb;
    }

    private final Handler handler = new Handler();
    private final List<Folder> folders = new ArrayList<Folder>();
    private final FolderAdapter adapter = new FolderAdapter();
    private OnListener listener;
    private MediaPicker mediaPicker;
    private ImageLoader loader;
    private IImageList allImages;
    /**
     * Chooses the inclusion passed both to the query and to onBrowserTo.
     */
    private boolean selectVideo;
    private int thumbWidth;
    private int thumbHeight;

    public FolderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public void setListener(OnListener listener) {
        this.listener = listener;
    }

    public void setMediaPicker(MediaPicker mediaPicker) {
        this.mediaPicker = mediaPicker;
    }

    public void setThumbnailSize(int w, int h) {
        thumbWidth = w;
        thumbHeight = h;
    }

    public void setSelectVideo(boolean selectVideo) {
        this.selectVideo = selectVideo;
    }

    private int inclusion() {
        return selectVideo ? ImageManager.INCLUDE_VIDEOS : ImageManager.INCLUDE_IMAGES;
    }

    public void onStart() {
        refreshFolders(false, ImageManager.isMediaScannerScanning(getContext().getContentResolver()));
    }

    /**
     * Also the first step of every refresh: stops the loader, closes the list's cursor, detaches
     * the adapter and empties the rows.
     */
    public void onStop() {
        if (loader != null) {
            loader.stop();
            loader = null;
        }
        if (allImages != null) {
            allImages.close();
            allImages = null;
        }
        setAdapter(null);
        folders.clear();
    }

    void handleMediaBroadcast(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
            // Unmount and eject rebuild from an empty list, so no rows point at the removed
            // storage.
            refreshFolders(true, false);
        } else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            refreshFolders(false, true);
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            refreshFolders(false, false);
        }
    }

    /** Reads the folders again; none while unmounted. */
    public void refreshFolders(boolean unmounted, boolean scanning) {
        onStop();
        // A null bucket id puts every folder's items into one query, newest first.
        ImageManager.ImageListParam param = unmounted ? ImageManager.getEmptyImageListParam()
                : ImageManager.getImageListParam(ImageManager.DataLocation.EXTERNAL, inclusion(),
                ImageManager.SORT_DESCENDING, null);
        allImages = ImageManager.makeImageList(getContext().getContentResolver(), param);
        allImages.openCursor();
        LinkedHashMap<String, Folder> byBucket = new LinkedHashMap<String, Folder>();
        for (int i = 0; i < allImages.getCount(); i++) {
            IImage image = allImages.getImageAt(i);
            // Items without a file path cannot be placed in a folder, so they are skipped and
            // counted nowhere.
            if (image == null || image.getDataPath() == null) {
                continue;
            }
            File dir = new File(image.getDataPath()).getParentFile();
            String bucketId = bucketIdOf(image, dir);
            // The first item seen in a bucket is its newest, because the list is sorted
            // descending, so it becomes the cover.
            Folder folder = byBucket.get(bucketId);
            if (folder == null) {
                folder = new Folder();
                folder.bucketId = bucketId;
                folder.path = dir != null ? dir.getAbsolutePath() : "";
                folder.name = dir != null ? dir.getName() : "";
                folder.cover = image;
                byBucket.put(bucketId, folder);
            }
            folder.count++;
        }
        // LinkedHashMap keeps the order in which buckets were first met, so the folders come
        // newest first.
        folders.addAll(byBucket.values());
        setAdapter(adapter);
        if (listener != null) {
            if (folders.isEmpty()) {
                listener.showNoImagesView();
            } else {
                listener.hideNoImagesView();
            }
        }
        loadThumbs();
    }

    /** The media store's bucket id of the item's folder. */
    private String bucketIdOf(IImage image, File dir) {
        Uri uri = image.fullSizeImageUri();
        Cursor cursor = null;
        try {
            // One query per item, asking the item's own uri for its bucket id column.
            cursor = getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.BUCKET_ID},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // the media store's own rule: the hash of the lower-cased folder path
        return String.valueOf(dir == null ? 0 : dir.getAbsolutePath().toLowerCase().hashCode());
    }

    private void loadThumbs() {
        loader = new ImageLoader(getContext().getContentResolver(), handler);
        for (final Folder folder : folders) {
            folder.cover.setExpectWidth(thumbWidth);
            folder.cover.setExpectHeight(thumbHeight);
            loader.getBitmap(folder.cover, new ImageLoader.LoadedCallback() {
                @Override
                public void run(final Bitmap result) {
                    // Posting moves the update onto the thread the view was created on, whatever
                    // thread the callback runs on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A refresh or onStop has replaced the rows in the meantime; the late
                            // bitmap is recycled because no row will show it.
                            if (!folders.contains(folder)) {
                                if (result != null) {
                                    result.recycle();
                                }
                                return;
                            }
                            folder.thumb = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the rows, or no listener, does nothing.
        if (position < 0 || position >= folders.size() || listener == null) {
            return;
        }
        Folder folder = folders.get(position);
        listener.onBrowserTo(inclusion(), folder.bucketId, folder.path, folder.name);
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and every field is set again so nothing of the
            // previous folder stays.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.picker_folder_item, parent, false);
            }
            Folder folder = folders.get(position);
            ((TextView) view.findViewById(R.id.folder_name)).setText(folder.name);
            ((TextView) view.findViewById(R.id.folder_count)).setText(String.valueOf(folder.count));
            ImageView thumb = view.findViewById(R.id.folder_thumb);
            if (folder.thumb != null) {
                thumb.setImageBitmap(folder.thumb);
            } else {
                // Shown until the cover's load arrives and notifyDataSetChanged redraws the row.
                thumb.setImageResource(R.drawable.ic_picker_thumb_default);
            }
            return view;
        }
    }
}
