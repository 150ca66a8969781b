/*
 * Builds the localized labels for the template editor's dimension panel and hands them out through
 * one lazily created shared instance. Callers obtain the instance with getInstance and then call
 * getI18NData. That method resolves each label through ResManager.loadKDString, using resource ids
 * DimPanel_1 to DimPanel_18 in the epm-eb-formplugin project, and stores the results under
 * generated keys.
 */
package kd.epm.eb.formplugin.template.dimpanel.i18n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/** @Description 编辑模板国际化通用 */
public class DimPanelI18N {

	/**
	 * 单例内部类
	 */
	private static class InnerClass {
		/**
		 * The holder class is initialized only on the first getInstance call, so the instance is
		 * created lazily, and the JVM runs class initialization once, without any explicit
		 * locking.
		 */
		private static final DimPanelI18N instance = new DimPanelI18N();
	}

	/**
	 * 单例方法
	 */
	public static DimPanelI18N getInstance() {
		return InnerClass.instance;
	}

	/** 私有构造函数，防止被实例化 */
	private DimPanelI18N() {

	}

	/**
	 * 获取国际化数据
	 */
	public Map<String, String> getI18NData() {
		// A LinkedHashMap keeps insertion order, so entries iterate in the order they are written
		// here; each call builds a new map and resolves every string again.
		Map<String, String> i18nMap = new LinkedHashMap<>(128);
		// Keys come from a post-increment, so the first label is stored under k1, the second under
		// k2, and so on to k18; inserting a line anywhere shifts the key of every later label for
		// any consumer that reads by key.
		int index = 1;
		i18nMap.put("k" + (index++), ResManager.loadKDString("起始位置", "DimPanel_1", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("页面维", "DimPanel_2", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("成员配置", "DimPanel_3", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("隐藏维度", "DimPanel_4", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("行维", "DimPanel_5", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("添加分区", "DimPanel_6", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("移动维度布局", "DimPanel_7", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("添加行维属性", "DimPanel_8", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("设置只读、隐藏成员", "DimPanel_9", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("暂无数据", "DimPanel_10", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("拖动排序", "DimPanel_11", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("删除配置", "DimPanel_12", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("筛选维度", "DimPanel_13", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("列维", "DimPanel_14", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("添加列维属性", "DimPanel_15", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("实时预览", "DimPanel_16", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("实时预览开启, 则每个操作均会实时渲染报表效果, 如操作配置较多, 建议关闭以提升性能。", "DimPanel_17", "epm-eb-formplugin"));
		i18nMap.put("k" + (index++), ResManager.loadKDString("立即更新", "DimPanel_18", "epm-eb-formplugin"));

		// The result always holds exactly 18 entries, k1 through k18.
		return i18nMap;
	}

}
