package com.dw.btime.util;

import com.bravero.webser.file.api.FileConfigRes;
import com.bravero.webser.file.api.FileData;
import com.dw.btime.engine.BTEngine;
import com.dw.btime.engine.Config;
import com.dw.btime.engine.LitNewsMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Image URL and cache file-name rules: "<farm url>/<fid>_<secret><ext>" for the original,
 * "/s<size>/..." or "/q<size>/..." for a listed cache size, the same path under the files cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlUtilTest {
    private static final String FARM = "http://127.0.0.1:9/f";

    @Before
    public void fileConfig() {
        // the server lists cache sizes largest first
        String sizes = "[{size:1280,square:false},{size:480,square:false},{size:480,square:true},{size:200,square:true}]";
        FileConfigRes res = GsonUtil.createGson().fromJson("{farmDataList:["
                + "{id:1,url:'" + FARM + "',fileScope:0,cacheSizeList:" + sizes + "},"
                + "{id:2,url:'http://127.0.0.1:9/g',fileScope:2,cacheSizeList:" + sizes + "}],"
                + "fileTypeList:[{fileType:1002,ext:'.png',thumbExt:'.png'},"
                + "{fileType:2001,ext:'.mp4',thumbExt:'.jpg'},{fileType:1004,ext:'.gif',thumbExt:'.gif'}]}",
                FileConfigRes.class);
        Config config = BTEngine.singleton().getConfig();
        config.setFarmDataList(res.getFarmDataList());
        config.setFileTypeList(res.getFileTypeList());
    }

    private static FileData file(int farm, int type, int width, int height) {
        FileData fd = new FileData();
        fd.setFid(501L);
        fd.setSecret("f501");
        fd.setFarm(farm);
        fd.setFileType(type);
        fd.setWidth(width);
        fd.setHeight(height);
        return fd;
    }

    private static void assertUrls(String path, String[] urls) {
        assertEquals(FARM + path, urls[0]);
        assertEquals(Config.getFilesCachePath() + path, urls[1]);
    }

    @Test
    public void originalIsFidSecretExtAtTheFarm() {
        assertUrls("/501_f501.png", ImageUrlUtil.getFileUrl(file(1, 1002, 2000, 1500)));
        // a farm with a file scope keeps its files in a folder of that number
        assertEquals(Config.getFilesCachePath() + "/2/501_f501.png", ImageUrlUtil.getFileUrl(file(2, 1002, 2000, 1500))[1]);
    }

    @Test
    public void fileTypeOfAnExtension() {
        Config config = BTEngine.singleton().getConfig();
        assertEquals(Integer.valueOf(1002), config.getFileTypeByExt(Utils.getFileType("/a/b.PNG")));
        assertEquals(Integer.valueOf(2001), config.getFileTypeByExt("mp4"));
    }

    @Test
    public void fitInTakesTheSmallestListedSizeThatCovers() {
        FileData photo = file(1, 1002, 2000, 1500);
        String[] urls = ImageUrlUtil.getFitinImageUrl(photo, 400, 300, false);
        assertUrls("/s480/501_f501.png", urls);
        assertEquals("480", urls[5]);
        assertUrls("/s1280/501_f501.png", ImageUrlUtil.getFitinImageUrl(photo, 1000, 750, false));
        // larger than every listed size: the original
        assertUrls("/501_f501.png", ImageUrlUtil.getFitinImageUrl(photo, 1600, 1200, false));
        // ...but a photo whose long side is over 2000 takes the largest listed size
        assertUrls("/s1280/501_f501.png", ImageUrlUtil.getFitinImageUrl(file(1, 1002, 4000, 3000), 1600, 1200, false));
        // a listed size with more pixels than the photo: the original
        assertUrls("/501_f501.png", ImageUrlUtil.getFitinImageUrl(file(1, 1002, 300, 200), 400, 400, false));
    }

    @Test
    public void squareSizesAndThumbnailExtension() {
        // the forward (square-crop) form picks among the square sizes, under /q
        String[] urls = ImageUrlUtil.getFitInImageUrl(file(1, 1002, 2000, 1500), 150, 150, false, true);
        assertUrls("/q200/501_f501.png", urls);
        // the thumbnail flag takes the type's thumbnail extension: a video's picture
        assertUrls("/s480/501_f501.jpg", ImageUrlUtil.getFitinImageUrl(file(1, 2001, 2000, 1500), 400, 300, true));
        // a GIF is always its original file
        assertUrls("/501_f501.gif", ImageUrlUtil.getFitinImageUrl(file(1, 1004, 2000, 1500), 400, 300, false));
    }

    @Test
    public void newsPictureCacheNameIsMd5OfUrl() {
        assertEquals(Config.getLitNewsCachePath() + "/789a02640420e40452fb03a9b5fb593d.jpg",
                LitNewsMgr.getLocalCacheFileName("http://127.0.0.1/news/1.jpg"));
        assertEquals("", LitNewsMgr.getLocalCacheFileName(""));
    }
}
