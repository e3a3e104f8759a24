/*
 * Drives posting to one baby through the app's screens under Robolectric native graphics, so PNGs
 * written with ImageIO decode for real. Before each test a test media store is installed, the user
 * signs in and the file config loads. Posts are written on AddNew, either text only or with photos
 * chosen in MediaPicker. waitForUploads then waits for the local activity table to empty, and
 * findPosted finds the uploaded post by refreshing the activity manager and matching its
 * description. Other tests use the month list for comments, likes, video and delete, the uploads
 * screen for delete and retry, FileUploaderPost directly for block uploads, and an engine re-init
 * for a pending event post.
 */
package com.dw.btime.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravero.webser.activity.api.ActivityItem;
import com.bravero.webser.activity.api.Comment;
import com.bravero.webser.activity.api.QuickLike;
import com.bravero.webser.event.api.EventPost;
import com.bravero.webser.file.api.FileData;
import com.bravero.webser.file.api.FileDataRes;
import com.dw.btime.engine.ActivityMgr;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.EventMgr;
import com.dw.btime.engine.FileUploaderPost;
import com.dw.btime.engine.LocalFileData;
import com.dw.btime.engine.TVActivityMgr;
import com.dw.btime.engine.dao.BlockUploadDBAdapter;
import com.dw.btime.engine.dao.TableBlockUpload;
import com.dw.btime.engine.dao.ActivityDao;
import com.dw.btime.engine.dao.EventPostDao;
import com.dw.btime.mediapicker.FolderListView;
import com.dw.btime.mediapicker.GridViewSpecial;
import com.dw.btime.mediapicker.MediaPicker;
import com.dw.btime.util.GsonUtil;
import com.dw.btime.util.ImageUrlUtil;
import com.dw.btime.view.ActiImageView;
import com.dw.btime.view.ActiListItem;
import com.dw.btime.view.BTDialog;
import com.dw.player.activity.SimpleVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting to the seed baby through the posting screens, against the stand-in server: photos picked
 * in the media picker with a text, comments, deleting a post, the block upload, an empty post.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostingTest extends ServerTestBase {
    /**
     * Baby id sent as the "bid" extra and used for every list and lookup.
     */
    private static final long BID = 100;

    /**
     * Media store the picker reads images from; a new one is installed before each test.
     */
    private TestMediaStore mediaStore;

    @Before
    public void bindSeedBaby() throws Exception {
        BTDialog.setShowing(false);
        mediaStore = TestMediaStore.install();
        signInWithInviteCode("123456");
        ImageUrlUtil.getFileConfig();
        // Gives the file config time to load before posts with files are built.
        settle(500);
    }

    @Test
    public void photosPickedWithTextArePostedAndListed() throws Exception {
        // Both photos share this folder, so the picker lists exactly one folder.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        long now = System.currentTimeMillis();
        // The first photo is dated a minute before the second. Both are 320x240, matching what
        // photo() draws.
        mediaStore.addImage(photo(dir, "first.png", 0xff4a90d9), "image/png", 320, 240, now - 60000);
        mediaStore.addImage(photo(dir, "second.png", 0xffe94e77), "image/png", 320, 240, now);

        AddNew addNew = Robolectric.buildActivity(AddNew.class, new Intent().putExtra("bid", BID)).setup().get();
        ((EditText) addNew.findViewById(R.id.et_des)).setText("First steps in the park");
        // Tapping the first thumbnail starts the media picker for a result.
        addNew.findViewById(R.id.iv_thumb_0).performClick();
        Intent pick = shadowOf(addNew).getNextStartedActivityForResult().intent;
        assertEquals(MediaPicker.class.getName(), pick.getComponent().getClassName());

        // the picker: the camera folder, then both photos, then OK
        MediaPicker picker = Robolectric.buildActivity(MediaPicker.class, pick).setup().get();
        settle(200);
        FolderListView folders = picker.findViewById(R.id.folder_list);
        assertEquals(1, folders.getAdapter().getCount());
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
        settle(500);
        GridViewSpecial grid = picker.findViewById(R.id.grid);
        // Taps are real touch events at computed coordinates, so the grid's own touch handling
        // selects the cells.
        tap(grid, 0);
        tap(grid, 1);
        picker.findViewById(R.id.selected_photo_ok).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent picked = shadowOf(picker).getResultIntent();
        // The "filename" list carries both selected photos back to AddNew.
        assertEquals(2, picked.getStringArrayListExtra("filename").size());
        shadowOf(addNew).receiveResult(pick, Activity.RESULT_OK, picked);

        // send: stored, uploaded, and on the server
        sendPost(addNew);
        assertTrue(addNew.isFinishing());
        // Uploads run in the background. This returns only once no local activity is left, or
        // fails after its time limit.
        waitForUploads();
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        com.bravero.webser.activity.api.Activity posted = findPosted(mgr, "First steps in the park");
        assertNotNull(posted);
        assertEquals(2, posted.getItemList().size());
        for (ActivityItem item : posted.getItemList()) {
            FileData data = GsonUtil.createGson().fromJson(item.getData(), FileData.class);
            assertNotNull(data.getFid());
            // Each uploaded file reports the width of the source image, 320.
            assertEquals(320, (int) data.getWidth());
        }

        // the month's list shows it
        Calendar today = Calendar.getInstance();
        // The post is dated now, so it appears in the current month's list.
        TimeLineCellActivity month = openMonth(today);
        ListView list = month.findViewById(R.id.list);
        // Row 0 is expected to be this post, the newest in the month.
        ActiListItem item = (ActiListItem) list.getAdapter().getItem(0);
        assertEquals(posted.getActid().longValue(), item.actId);
        assertEquals("First steps in the park", item.des);
        assertEquals(2, item.photoList.size());

        // a tap on its second photo opens the gallery at that photo
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActiImageView photos = list.getChildAt(0).findViewById(R.id.act_photo);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(1).performClick();
        // Child 1 inside the first child of the photo view is the post's second photo.
        Intent open = shadowOf(month).getNextStartedActivity();
        assertEquals(PhotoGalleryViewActivity.class.getName(), open.getComponent().getClassName());
        PhotoGalleryViewActivity gallery = Robolectric.buildActivity(PhotoGalleryViewActivity.class, open).setup().get();
        ViewPager pager = gallery.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The gallery opens on index 1, the photo that was tapped, out of two pages.
        assertEquals(1, pager.getCurrentItem());

        // and the TV timeline
        Robolectric.buildActivity(TVTimelineActivity_.class, new Intent().putExtra("bid", BID)).setup();
        settle(1500);
        boolean onTimeline = false;
        for (com.bravero.webser.activity.api.Activity act : TVActivityMgr.getInstance(month).mActList) {
            // With |=, onTimeline stays true once any act id matches.
            onTimeline |= posted.getActid().equals(act.getActid());
        }
        assertTrue(onTimeline);
    }

    @Test
    public void commentIsAddedAndDeleted() throws Exception {
        com.bravero.webser.activity.api.Activity posted = postText("Said papa today");
        TimeLineCellActivity month = openMonth(Calendar.getInstance());
        ListView list = month.findViewById(R.id.list);
        assertEquals(posted.getActid().longValue(), ((ActiListItem) list.getAdapter().getItem(0)).actId);

        // the post's operation bar, comment, type, send; and a second one
        comment(month, posted.getActid(), "So proud!");
        comment(month, posted.getActid(), "Clever girl");
        ActivityMgr mgr = BTEngine.singleton().getActivityMgr();
        List<Comment> comments = mgr.findActivity(BID, posted.getActid()).getCommentList();
        assertEquals(2, comments.size());
        // Comments come back oldest first, so the first one sent is at index 0.
        assertEquals("So proud!", comments.get(0).getText());
        ActiListItem item = (ActiListItem) list.getAdapter().getItem(0);
        assertEquals(2, item.commentList.size());

        // a long press on the own comment offers delete
        month.onLongCommentClick(posted.getActid(), item.commentList.get(0).cid);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        settle(1000);
        assertEquals(1, mgr.findActivity(BID, posted.getActid()).getCommentList().size());
        // After the deletion only the second comment remains on the server copy.
        assertEquals("Clever girl", findPosted(mgr, "Said papa today").getCommentList().get(0).getText());
    }

    @Test
    public void secondQuickLikeReachesTheServer() throws Exception {
        com.bravero.webser.activity.api.Activity posted = postText("Clapped her hands");
        TimeLineCellActivity month = openMonth(Calendar.getInstance());
        // a like, then one of another kind, which replaces it on the server
        like(month, posted.getActid(), R.id.btn_bud);
        // Two different like buttons are pressed in turn. The server is expected to keep a single
        // like, whose type is 2.
        like(month, posted.getActid(), R.id.btn_like);
        List<QuickLike> likes = findPosted(BTEngine.singleton().getActivityMgr(), "Clapped her hands").getLikeList();
        assertEquals(1, likes.size());
        assertEquals(2, (int) likes.get(0).getType());
    }

    @Test
    public void videoPlaysFromTheMonthList() throws Exception {
        Calendar october = Calendar.getInstance();
        // Opens a fixed month whose first row is act 1002, a post this test does not create.
        october.set(2026, Calendar.OCTOBER, 12);
        TimeLineCellActivity month = openMonth(october);
        ListView list = month.findViewById(R.id.list);
        assertEquals(1002, ((ActiListItem) list.getAdapter().getItem(0)).actId);
        list.getChildAt(0).findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(month).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), play.getComponent().getClassName());
        // the player opens paused; its play button plays the post's video
        SimpleVideoActivity player = Robolectric.buildActivity(SimpleVideoActivity.class, play).setup().get();
        player.findViewById(R.id.img_play_status).performClick();
        // Polls the player until it reports playing after the play-status button was pressed.
        settleUntil(() -> player.player.isPlaying());
    }

    @Test
    public void deletedPostLeavesTheListAndTheServer() throws Exception {
        com.bravero.webser.activity.api.Activity posted = postText("A post to take back");
        TimeLineCellActivity month = openMonth(Calendar.getInstance());
        ListView list = month.findViewById(R.id.list);
        // Row count before the delete, so the assertion checks a drop of exactly one.
        int rows = list.getAdapter().getCount();

        // the uploads screen lists it; its delete, confirmed
        UploadRecoderActivity uploads = Robolectric.buildActivity(UploadRecoderActivity.class,
                new Intent().putExtra("bid", BID)).setup().get();
        settle(500);
        // The uploads screen's delete is called directly with the act id, and its confirmation
        // dialog is accepted.
        uploads.onDelete(posted.getActid());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertEquals(rows - 1, list.getAdapter().getCount());
        // The server no longer returns a post with this description.
        assertEquals(null, findPosted(BTEngine.singleton().getActivityMgr(), "A post to take back"));
    }

    @Test
    public void failedUploadNotifiesAndItsRetryShowsUploaded() throws Exception {
        // the server can't be reached when the post is sent
        BTEngine.singleton().getConfig().setApiUrl("http://127.0.0.1:1");
        AddNew addNew = Robolectric.buildActivity(AddNew.class, new Intent().putExtra("bid", BID)).setup().get();
        ((EditText) addNew.findViewById(R.id.et_des)).setText("Sent once more");
        sendPost(addNew);
        NotificationManager manager = (NotificationManager) addNew.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification uses id 1000 and is polled, since the upload fails in the
        // background.
        settleUntil(() -> shadowOf(manager).getNotification(1000) != null);
        // The text is the failure string formatted with the baby's name.
        assertEquals(addNew.getString(R.string.str_act_fail_notification, "Lily"),
                shadowOf(shadowOf(manager).getNotification(1000)).getContentText().toString());
        // with the app in front, the uploader takes it back after 5 s
        settle(5000);
        // Five seconds later notification 1000 is gone.
        assertEquals(null, shadowOf(manager).getNotification(1000));
        // The API URL is restored before the retry, so the retry can reach the server.
        BTEngine.singleton().getConfig().setApiUrl(server.getBaseUrl());

        // the uploads screen shows it failed; its retry sends it, and the row says so
        UploadRecoderActivity uploads = Robolectric.buildActivity(UploadRecoderActivity.class,
                new Intent().putExtra("bid", BID)).setup().get();
        ListView list = uploads.findViewById(R.id.list);
        // The first real row shows the failed state before the retry and the done state after it.
        assertEquals(uploads.getString(R.string.str_upload_failed), uploadState(list));
        uploads.findViewById(R.id.btn_reupload).performClick();
        waitForUploads();
        assertEquals(uploads.getString(R.string.str_upload_done), uploadState(list));
    }

    @Test
    public void largeFileIsUploadedInBlocks() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 600 KiB of random bytes from a fixed seed (7), so the content repeats from run to run
        // and can be compared byte for byte after upload.
        byte[] bytes = new byte[600 * 1024];
        new java.util.Random(7).nextBytes(bytes);
        java.nio.file.Files.write(file.toPath(), bytes);
        LocalFileData local = new LocalFileData();
        local.setFilePath(file.getAbsolutePath());
        local.setSrcFilePath(file.getAbsolutePath());
        final FileDataRes[] done = new FileDataRes[1];
        // Only the success callback records anything. An error ends in settleUntil's timeout
        // rather than an immediate failure.
        new FileUploaderPost().addFile(RuntimeEnvironment.getApplication(), local, new FileUploaderPost.FileUploadListener() {
            @Override
            public void onFileUploadDone(LocalFileData localFile, FileDataRes res) {
                done[0] = res;
            }

            @Override
            public void onFileUploadDone(LocalFileData localFile, int errCode) {
            }

            @Override
            public void onProgress(LocalFileData localFile, long total, long current, float fileScale, long id) {
            }

            @Override
            public void onActProgress(LocalFileData localFile, long actTotal, long actCurrent, float fileScale, long actId) {
            }
        }, 1f, 0, 0, FileUploaderPost.PROGRESS_TYPE_ACT);
        settleUntil(() -> done[0] != null);
        assertNotNull(done[0]);
        assertEquals(0, (int) done[0].getRc());
        FileData data = done[0].getFileData();
        // The reported size equals the local file: 600 * 1024 = 614400 bytes.
        assertEquals(bytes.length, (long) data.getSize());
        // the farm serves the joined blocks
        String url = ImageUrlUtil.getFileUrl(data)[0];
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(bytes, in.readAllBytes()));
        }
        // After completion no block rows remain stored for this file path.
        assertTrue(TableBlockUpload.Instance().getFileBlocks(BlockUploadDBAdapter.Instance(), file.getAbsolutePath()).isEmpty());
    }

    @Test
    public void postWithoutPhotosOrTextIsRefused() throws Exception {
        AddNew addNew = Robolectric.buildActivity(AddNew.class, new Intent().putExtra("bid", BID)).setup().get();
        sendPost(addNew);
        settle(200);
        // An empty post keeps AddNew open, shows the empty-post toast and stores no local
        // activity.
        assertFalse(addNew.isFinishing());
        assertEquals(addNew.getString(R.string.str_add_new_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ActivityDao.Instance().queryLocalActivityList().isEmpty());
    }

    @Test
    public void eventPostLeftUploadingIsSentAfterRestart() throws Exception {
        // The post is stored under the key createPostKey builds from "latest" and 1, before the
        // engine is re-initialised.
        EventPost post = GsonUtil.createGson().fromJson("{\"tid\": 1, \"local\": 2}", EventPost.class);
        EventPostDao.Instance().insertPost(EventMgr.createPostKey("latest", 1), post);

        // the app starts again; the uploader starts, as a new post would start it
        BTEngine.singleton().init(RuntimeEnvironment.getApplication());
        boolean[] sent = {false};
        BTEngine.singleton().getMessageLooper().registerReceiver("/event/post/new", msg -> sent[0] = true);
        // startUpload is called explicitly. The test passes only once the "/event/post/new"
        // message arrives.
        BTEngine.singleton().getEventMgr().startUpload();
        settleUntil(() -> sent[0]);
    }

    /** A post of text only, written on the new post screen and uploaded. */
    private com.bravero.webser.activity.api.Activity postText(String des) throws Exception {
        AddNew addNew = Robolectric.buildActivity(AddNew.class, new Intent().putExtra("bid", BID)).setup().get();
        ((EditText) addNew.findViewById(R.id.et_des)).setText(des);
        sendPost(addNew);
        waitForUploads();
        com.bravero.webser.activity.api.Activity posted = findPosted(BTEngine.singleton().getActivityMgr(), des);
        assertNotNull(posted);
        return posted;
    }

    private com.bravero.webser.activity.api.Activity findPosted(ActivityMgr mgr, String des) throws Exception {
        // Refreshes from the server, then scans the manager's list for a post with the same
        // description that is no longer local. It returns null when none matches.
        mgr.refreshActivityList(BID, "baby", 0, 0);
        settle(500);
        List<com.bravero.webser.activity.api.Activity> list = mgr.getActivityList(BID, 0, 0);
        for (com.bravero.webser.activity.api.Activity act : list) {
            if (des.equals(act.getDes()) && !ActivityMgr.isLocal(act)) {
                return act;
            }
        }
        return null;
    }

    private TimeLineCellActivity openMonth(Calendar day) throws Exception {
        Intent intent = new Intent().putExtra("bid", BID).putExtra("year", day.get(Calendar.YEAR))
                .putExtra("month", day.get(Calendar.MONTH) + 1);
        TimeLineCellActivity month = Robolectric.buildActivity(TimeLineCellActivity.class, intent).setup().get();
        settle(1000);
        return month;
    }

    /** The post's operation bar, its comment entry, the text, send. */
    private static void comment(TimeLineCellActivity month, long actId, String text) throws Exception {
        // onShow opens the post's operation bar. Its comment entry, comment box and send button
        // are then found on the month screen itself.
        month.onShow(0, actId);
        month.findViewById(R.id.tv_comment).performClick();
        ((EditText) month.findViewById(R.id.comment)).setText(text);
        month.findViewById(R.id.send).performClick();
        settle(1000);
    }

    /** The post's operation bar, then one of its like buttons. */
    private static void like(TimeLineCellActivity month, long actId, int button) throws Exception {
        // Opens the post's operation bar, presses the given like button, then settles so the like
        // reaches the server.
        month.onShow(0, actId);
        month.findViewById(button).performClick();
        settle(1500);
    }

    /** The upload state the uploads screen's row of its first post shows. */
    private static String uploadState(ListView list) {
        // Skips header rows: position getHeaderViewsCount() is the first real row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        return ((TextView) row.findViewById(R.id.tv_upload_state)).getText().toString();
    }

    private static void sendPost(AddNew addNew) {
        TitleBar titleBar = addNew.findViewById(R.id.title_bar);
        titleBar.findViewWithTag(TitleBar.TOOL_SEND).performClick();
    }

    /** Waits until no post waits for its upload. */
    private static void waitForUploads() throws Exception {
        // Polls up to 40 times, 500 ms apart, 20 s in all. It then throws an AssertionError if
        // local posts remain.
        for (int i = 0; i < 40; i++) {
            settle(500);
            if (ActivityDao.Instance().queryLocalActivityList().isEmpty()) {
                return;
            }
        }
        throw new AssertionError("uploads did not end");
    }

    /** A tap on the grid's cell of the index, as a finger would. */
    private static void tap(GridViewSpecial grid, int index) {
        int cell = grid.getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_w);
        int spacing = grid.getResources().getDimensionPixelSize(R.dimen.picker_thumbnail_spacing);
        // Columns are the number of cell+spacing steps that fit after one leading spacing.
        // Math.max keeps this at least 1 when the grid is narrower than a cell.
        int columns = Math.max(1, (grid.getWidth() - spacing) / (cell + spacing));
        // The leftover width is split evenly on both sides. Example: width 1000, cell 100, spacing
        // 10 gives 9 columns and offset (1000-990+10)/2 = 10.
        int startOffset = (grid.getWidth() - columns * (cell + spacing) + spacing) / 2;
        float x = startOffset + (index % columns) * (cell + spacing) + cell / 2f;
        // Continuing the example, index 1 sits at x = 10+110+50 = 170 and y = 10+0+50 = 60, the
        // centre of the second cell in the first row.
        float y = spacing + (index / columns) * (cell + spacing) + cell / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP follows 50 ms after the DOWN at the same point, so the grid sees a short tap, not
        // a move.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File photo(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Pixels whose x*y is a multiple of 7 are white and the rest take the given
                // colour, so row 0 and column 0 are all white.
                image.setRGB(x, y, (x * y) % 7 == 0 ? 0xffffff : color);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }
}
