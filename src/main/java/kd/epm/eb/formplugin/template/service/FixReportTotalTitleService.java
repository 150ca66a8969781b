/*
 * Keeps the multi-language prefix and suffix texts of float total-row titles in the page cache as
 * one Base64-serialized map from area range to text set. Every method reads the whole map with
 * read, changes one area's set and writes the whole map back under CACHE_KEY. Texts are matched to
 * a float partition by the offset of the partition's start cell from the area's start cell, which
 * offset computes, so a text follows its partition while the area itself stays put.
 */
package kd.epm.eb.formplugin.template.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;

/**
 * 固定报表浮动汇总行标题前后缀的多语言文本。文本按区域存于页面缓存 floatTotalTitleInfoCache（区域范围 → 文本），
 * 每条文本以其浮动分区相对区域起始单元格的行列偏移对应到分区。
 */
public class FixReportTotalTitleService {

    public static final String CACHE_KEY = "floatTotalTitleInfoCache";

    private FixReportTotalTitleService() {
    }

    /**
     * 上级界面（模板设计）缓存中该区域的文本：区域范围 → 文本；没有时为 null
     */
    public static Map<String, Set<FixReportTotalTitleMuliTextDto>> getTitleMultiText(String areaRange, IFormView view) {
        // Reads the parent view's cache, not this view's. Null comes back when there is no parent,
        // no cached map, or no set or an empty set for the area.
        IFormView parent = view.getParentView();
        Map<String, Set<FixReportTotalTitleMuliTextDto>> all = parent == null ? null : read(parent.getPageCache());
        if (all == null || all.get(areaRange) == null || all.get(areaRange).isEmpty()) {
            return null;
        }
        // The result is a new map holding only this area, so the parent's other areas are not
        // passed on.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> result = new HashMap<>(2);
        result.put(areaRange, all.get(areaRange));
        return result;
    }

    /**
     * 浮动分区 floatRange 的文本
     */
    public static Set<FixReportTotalTitleMuliTextDto> getFixReportTotalTitleMuliTextDtos(String floatRange, IPageCache pageCache,
                                                                                       IMultiAreaSetting areaSetting) {
        Map<String, Set<FixReportTotalTitleMuliTextDto>> all = read(pageCache);
        Point offset = offset(floatRange, areaSetting);
        // A missing cache, an unparsable range or an unknown area all give an empty set, never
        // null.
        if (all == null || offset == null || all.get(areaSetting.getAreaRange()) == null) {
            return new HashSet<>();
        }
        return all.get(areaSetting.getAreaRange()).stream()
                .filter(dto -> dto.getRowOffset() == offset.y && dto.getColOffset() == offset.x)
                .collect(Collectors.toSet());
    }

    /**
     * 删除这些行的浮动分区的文本
     */
    public static void beforeDeleteEntity(IPageCache pageCache, int[] rowIndexs, IDataModel model, IMultiAreaSetting areaSetting) {
        beforeDeleteEntity(pageCache, rowIndexs, model, areaSetting, null);
    }

    /**
     * 删除这些行的浮动分区的文本，再加入新文本 newTexts（可为 null）
     */
    public static void beforeDeleteEntity(IPageCache pageCache, int[] rowIndexs, IDataModel model, IMultiAreaSetting areaSetting,
                                          Set<FixReportTotalTitleMuliTextDto> newTexts) {
        // Starts an empty map when nothing is cached and creates the area's set if it is absent,
        // so the write below always happens, even when nothing was removed.
        Map<String, Set<FixReportTotalTitleMuliTextDto>> all = read(pageCache);
        if (all == null) {
            all = new HashMap<>(4);
        }
        Set<FixReportTotalTitleMuliTextDto> texts = all.computeIfAbsent(areaSetting.getAreaRange(), k -> new HashSet<>());
        for (int row : rowIndexs) {
            // The float range is read from the model row, so this must run while the rows being
            // deleted still exist; rows with an empty range are skipped.
            Point offset = offset((String) model.getValue("floatrange", row), areaSetting);
            if (offset != null) {
                texts.removeIf(dto -> dto.getRowOffset() == offset.y && dto.getColOffset() == offset.x);
            }
        }
        if (newTexts != null) {
            texts.addAll(newTexts);
        }
        pageCache.put(CACHE_KEY, SerializationUtils.serializeToBase64(all));
    }

    /**
     * 浮动分区的范围由 oldRange 改为 newRange：其文本随之移到新的行列偏移
     */
    public static void floatRangeChange(IPageCache pageCache, String oldRange, String newRange, IMultiAreaSetting areaSetting) {
        Map<String, Set<FixReportTotalTitleMuliTextDto>> all = read(pageCache);
        Point oldOffset = offset(oldRange, areaSetting);
        Point newOffset = offset(newRange, areaSetting);
        if (all == null || oldOffset == null || newOffset == null || all.get(areaSetting.getAreaRange()) == null) {
            return;
        }
        // The set is rebuilt with copies that carry the new offset and keep the area range, type,
        // name, locale and dimension number; texts at other offsets are kept as they are. For
        // example, moving C5:F8 to C9:F12 in an area starting at A1 moves the texts at column
        // offset 2, row offset 4 to column offset 2, row offset 8.
        Set<FixReportTotalTitleMuliTextDto> moved = new HashSet<>();
        for (FixReportTotalTitleMuliTextDto dto : all.get(areaSetting.getAreaRange())) {
            if (dto.getRowOffset() == oldOffset.y && dto.getColOffset() == oldOffset.x) {
                moved.add(new FixReportTotalTitleMuliTextDto(dto.getAreaRange(), dto.getType(), dto.getName(), dto.getLocaleid(),
                        dto.getDimnumber(), newOffset.y, newOffset.x));
            } else {
                moved.add(dto);
            }
        }
        all.put(areaSetting.getAreaRange(), moved);
        pageCache.put(CACHE_KEY, SerializationUtils.serializeToBase64(all));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Set<FixReportTotalTitleMuliTextDto>> read(IPageCache pageCache) {
        String cached = pageCache.get(CACHE_KEY);
        // A null or empty cache value counts as no map.
        return cached == null || cached.isEmpty() ? null : (Map<String, Set<FixReportTotalTitleMuliTextDto>>) SerializationUtils.deSerializeFromBase64(cached);
    }

    /** 浮动分区相对区域起始单元格的偏移（x 列，y 行） */
    private static Point offset(String floatRange, IMultiAreaSetting areaSetting) {
        if (floatRange == null || floatRange.isEmpty()) {
            return null;
        }
        // Only the start cell of the range counts, so "C5:F8" in an area starting at "A1" gives x
        // 2, y 4.
        Point start = ExcelUtils.pos2Point(floatRange.split(":")[0]);
        Point areaStart = ExcelUtils.pos2Point(areaSetting.getAreaRangeStart());
        return start == null || areaStart == null ? null : new Point(start.x - areaStart.x, start.y - areaStart.y);
    }
}
