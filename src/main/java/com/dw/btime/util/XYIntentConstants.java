/*
 * Holds intent extra keys and values for handing a video to the editor app named by a package, and
 * builds that edit intent. initSimpleVideoEditIntent sets fixed extras, the source URI and MIME
 * type, a unique output path under Config.VIDEO_DIR, and the edit and import modes, then restricts
 * the intent to the package.
 */
package com.dw.btime.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dw.btime.engine.Config;

import java.io.File;

/**
 * 类描述：一些公用常量
 */
public class XYIntentConstants {
    /**
     * Keys for the extras; the int constants below are the values sent under them, grouped by key.
     */
    public static final String EXTRA_EXPORT_PAGE_MODE = "ExportPageMode";
    public static final String EXTRA_PROJECT_DELETE_MODE = "ProjectDelMode";
    public static final String EXTRA_IMPORT_MODE = "ImportMode";
    public static final String EXTRA_EDIT_MODE = "EditMode";
    public static final String EXTRA_SHARE_MODE = "ShareMode";
    public static final String EXTRA_SPLASH_MODE = "SplashMode";

    // 1、Intent传递给VE的参数，对导出页面有影响
    // 导出到顶部
    public static final int EXPORT_PAGE_MODE_TOP = 0;
    // 导出到当前页面
    public static final int EXPORT_PAGE_MODE_CURRENT = 1;

    // 2、Intent传递给VE的参数，对VE的项目草稿是否删除有影响
    public static final int PROJECT_DELETE_MODE_NOT = 0;
    public static final int PROJECT_DELETE_MODE_INTENT = 2;

    // 3、Intent传递给VE的参数，对VE的草稿导入有影响
    // VE草稿转换
    public static final int IMPORT_MODE_CONVERT = 0;
    // VE草稿原始导入
    public static final int IMPORT_MODE_ORIGINAL = 1;

    // 4、Intent传递给VE的参数，对VE的编辑入口有影响
    // 快编入口
    public static final int EDIT_MODE_SIMPLE_DEFAULT = 0;
    public static final int EDIT_MODE_ADVANCE_DEFAULT = 100;

    // VE视频编辑之后跳转到的分享activity的类型
    public static final int SHARE_MODE_XIAOYING = 1;
    public static final int SHARE_MODE_NONE = 0;
    public static final int SHARE_MODE_3RD = 2;

    //启动界面是否显示闪屏页（1为不显示，默认为0显示）
    public static final int SPLASH_MODE_VISIBLE = 0;
    public static final int SPLASH_MODE_INVISIBLE = 1;

    // 编辑功能入口
    // 剪辑功能
    public static final int EDIT_MODE_ADVANCE_CLIP = 101;
    // 主题功能
    public static final int EDIT_MODE_ADVANCE_THEME = 102;
    // 滤镜功能
    public static final int EDIT_MODE_ADVANCE_FILTER = 103;
    // 字幕功能
    public static final int EDIT_MODE_ADVANCE_SUBTITLE = 104;
    // 音乐功能
    public static final int EDIT_MODE_ADVANCE_MUSIC = 105;
    // 配音功能
    public static final int EDIT_MODE_ADVANCE_DUBBING = 106;
    // 转场功能
    public static final int EDIT_MODE_ADVANCE_TRANSITION = 107;

    public static Intent initSimpleVideoEditIntent(String packageName, String strFile) {
        // The action string is the target package name followed by .android.intent.action.EDIT,
        // and setPackage below limits resolution to that same package.
        Intent intent = new Intent(packageName + ".android.intent.action.EDIT");
        applyDefaultExtras(intent);
        Uri uri = Uri.parse(strFile);
        String ext = Utils.getFileType(strFile);
        // Only a "3gp" file type gets video/3gpp; every other source, whatever its extension, is
        // labelled video/mp4.
        if ("3gp".equals(ext))
            setVideoData(intent, uri, "video/3gpp");
        else
            setVideoData(intent, uri, "video/mp4");

        // 在Intent里面传递导出之后VE生成最终视频的文件路径（output）
        String strOutput = buildOutputPath(strFile);
        // An empty strFile yields an empty output path here.
        Uri outUri = Uri.parse(strOutput);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outUri);

        intent.putExtra(EXTRA_EDIT_MODE, EDIT_MODE_SIMPLE_DEFAULT);
        intent.putExtra(EXTRA_IMPORT_MODE, IMPORT_MODE_CONVERT);
        intent.setPackage(packageName);
        return intent;
    }

    /**
     * Builds an unused .mp4 path in Config.VIDEO_DIR from the source name without its last
     * extension, prefixed with qbb6_ once; e.g. /x/clip.3gp becomes VIDEO_DIR/qbb6_clip.mp4, or
     * VIDEO_DIR/qbb6_clip_01.mp4 if that exists. Returns an empty string for an empty source.
     */
    private static String buildOutputPath(String srcPath) {
        String strPath = "";
        if (!TextUtils.isEmpty(srcPath)) {
            String fileName = new File(srcPath).getName();
            int index = fileName.lastIndexOf(".");
            if (index >= 0)
                fileName = fileName.substring(0, index);
            // A name that is empty after stripping, such as from ".mp4", gets no prefix; a name
            // already starting with qbb6_ is not prefixed twice.
            if (!TextUtils.isEmpty(fileName) && !fileName.startsWith("qbb6_")) {
                fileName = "qbb6_" + fileName;
            }
            File outputFile = new File(Config.VIDEO_DIR, fileName);
            strPath = outputFile.getAbsolutePath();
            File exportFlie = new File(strPath + ".mp4");
            int count = 1;
            while (exportFlie.exists()) {
                String countStr = "";
                // Suffixes are zero-padded below 10 (_01 to _09), then _10, _11 and so on, tried
                // in order until a name is found that does not exist.
                if (count < 10)
                    countStr = "_0" + count;
                else
                    countStr = "_" + count;
                exportFlie = new File(strPath + countStr + ".mp4");
                count++;
            }
            strPath = exportFlie.getAbsolutePath();
        }
        return strPath;

    }

    private static void setVideoData(Intent intent, Uri data, String strType) {
        intent.setDataAndType(data, strType);
    }

    /**
     * Extras applied to every edit intent before the data and modes are set; the splash screen
     * mode is set to the hidden value.
     */
    private static void applyDefaultExtras(Intent intent) {
        intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, 0L);
        intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 60);
        intent.putExtra(EXTRA_SPLASH_MODE, SPLASH_MODE_INVISIBLE);
    }
}
