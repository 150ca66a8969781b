/*
 * Opens the attachments whose addresses are listed in a JSON array, taking them from the temporary
 * file cache in array order, and returns one open stream per address the cache still holds.
 */
package kd.epm.eb.common.utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 附件上传：页面缓存 file_url 中保存的附件地址（JSON 数组），附件存于临时文件缓存
 */
public class UploadUtil {

    private UploadUtil() {
    }

    /**
     * 依次打开缓存中的每个附件；找不到的附件跳过
     */
    public static List<InputStream> getFileInputStreams(String fileUrl) {
        List<InputStream> streams = new ArrayList<>(2);
        // Null or empty text gives an empty list without touching the cache.
        if (StringUtils.isEmpty(fileUrl)) {
            return streams;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<?> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
        for (Object url : urls) {
            // Null entries and addresses with no cached file are dropped, so the list can be
            // shorter than the array. Non-text entries are looked up by their toString form, and
            // the streams stay open for the caller.
            InputStream in = url == null ? null : cache.getInputStream(url.toString());
            if (in != null) {
                streams.add(in);
            }
        }
        return streams;
    }
}
