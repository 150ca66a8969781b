/*
 * Import dialog for dimension member mappings. Upload and removal events on the attachment panel
 * keep a Base64-serialized list of file URLs in the page cache under "file_url". The OK button
 * reads that list back, takes configKey and id from each URL's query, fetches the file from the
 * temp file cache and imports it through EbDimMappingImportUtils, using the "importMessageMap"
 * custom parameter. The dialog returns "success" to its parent and closes only when no file
 * reported an error. A separate download button serves a template workbook from the classpath.
 */
package kd.epm.eb.formplugin.dataAcquisition.memberMap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.mapping.EbDimMappingImportUtils;

public class EbDimMappingImportPlugin extends AbstractFormPlugin implements UploadListener {

	private static final Log log = LogFactory.getLog(EbDimMappingImportPlugin.class);
	// 出现错误标记，若没有错误不用提示，导入框关闭
	private boolean errorFlag = false;
	private String AssistDataKey;
	private boolean hasAssistData = false;
	private String cellDataKey;
	private boolean isLevel;

	/**
	 * Localized template column headers: business base-data name and number, then dimension member
	 * name and number. getWhiteheadInfo swaps the last two for auxiliary base-data headers.
	 */
	public static String[] getHeadInfo() {
		return new String[] { getHeadBizName(), getHeadBizNumber(), getHeadDimName(), getHeadDimNumber() };
	}

	private static String getHeadBizName() {
		return ResManager.loadKDString("业务基础资料名称*", "EbDimMappingImportPlugin_39", "epm-eb-formplugin",
				new Object[0]);
	}

	private static String getHeadBizNumber() {
		return ResManager.loadKDString("业务基础资料编码*", "EbDimMappingImportPlugin_40", "epm-eb-formplugin",
				new Object[0]);
	}

	private static String getHeadDimName() {
		return ResManager.loadKDString("维度成员名称*", "EbDimMappingImportPlugin_41", "epm-eb-formplugin", new Object[0]);
	}

	private static String getHeadDimNumber() {
		return ResManager.loadKDString("维度成员编码*", "EbDimMappingImportPlugin_42", "epm-eb-formplugin", new Object[0]);
	}

	private static String getHeadExtBizName() {
		return ResManager.loadKDString("辅助业务基础资料名称*", "EbDimMappingImportPlugin_43", "epm-eb-formplugin",
				new Object[0]);
	}

	private static String getHeadExtBizNumber() {
		return ResManager.loadKDString("辅助业务基础资料编码*", "EbDimMappingImportPlugin_44", "epm-eb-formplugin",
				new Object[0]);
	}

	public static String[] getWhiteheadInfo() {
		return new String[] { getHeadBizName(), getHeadBizNumber(), getHeadExtBizName(), getHeadExtBizNumber() };
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The template download button is hidden when the dialog creates new data.
		this.getView().setVisible(Boolean.FALSE, new String[] { "btndownload" });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok", "btndownload" });
		AttachmentPanel attach = this.getControl("attachmentpanelap");
		// Registering this plugin as upload listener routes upload and afterRemove into
		// setUrlPageCache, which keeps the cached URL list in step with the panel.
		attach.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if ("btnok".equals(((Button) evt.getSource()).getKey())) {
			TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
					.getTempFileCache();
			try {
				this.getModel().getValue("radiogroupfield");
				String file_url = this.getPageCache().get("file_url");
				// setUrlPageCache stores null once every upload is removed, so an empty panel ends
				// up here too.
				if (file_url == null) {
					throw new KDBizException(ResManager.loadKDString("请导入数据。", "EbDimMappingImportPlugin_0",
							"epm-eb-formplugin", new Object[0]));
				}
				List<String> file_urls = SerializationUtils.deSerializeFromBase64(file_url);
				boolean hsError = false;
				// One message buffer and one id set are passed to every file's import, so results
				// from all files accumulate.
				StringBuilder errorMsg = new StringBuilder();
				Set<Long> bussModelIds = new HashSet<>(10);
				for (String s : file_urls) {
					URL url = new URL(s);
					// Each "key=value" pair is split at "="; for example, the query
					// "configKey=a&id=b" yields {configKey=a, id=b}.
					String[] reqParams = url.getQuery().split("&");
					Map<String, String> map = new HashMap<>(reqParams.length);
					for (String param : reqParams) {
						String[] p = param.split("=");
						map.put(p[0], p[1]);
					}
					TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
					// A file that is no longer in the temp cache is skipped and does not count as
					// an error.
					if (content == null) {
						continue;
					}
					handleInputStream(content, errorMsg, bussModelIds);
					// Because errorFlag reflects only the current file, hsError records whether
					// any file failed.
					if (errorFlag) {
						hsError = true;
					}
				}
				if (hsError == false) {
					this.getView().setReturnData("success");
					this.getView().returnDataToParent("success");
					this.getView().close();
				}
				if (errorMsg.length() > 0) {
					this.getView().showErrorNotification(errorMsg.toString());
				}
				writeLog("import", new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin"),
						new MultiLangEnumBridge("导入成功", "RuleControlListPlugin_81", "epm-eb-formplugin"));
			} catch (Exception e) {
				// Any exception, including the "please import data" error thrown above, writes a
				// failed-import log entry and is rethrown as a KDBizException with the same
				// message.
				log.error(e.getMessage());
				writeLog("import", new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin"),
						new MultiLangEnumBridge("导入失败", "RuleControlListPlugin_82", "epm-eb-formplugin"), false);
				throw new KDBizException(e.getMessage());

			}
		} else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {
			InputStream inputStream = null;
			try {
				// The template comes from the classpath and is saved under a localized file name.
				// The finally block closes the stream even if saving fails.
				inputStream = this.getClass().getClassLoader().getResourceAsStream("whiteset/whiteset_template.xlsx");
				String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
						ResManager.loadKDString("控制白名单导入模板.xlsx", "EbDimMappingImportPlugin_1", "epm-eb-formplugin",
								new Object[0]),
						inputStream, 10000);
				if (StringUtils.isNotEmpty(url)) {
					ImportAndExportUtil.addTempFileCheck(url, "eb_ebdimmembermaplist",
							ApplicationTypeEnum.EB.getAppnum(), 10000);
					((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						log.error(e.getMessage());
					}
				}
			}
		}
	}

	private void handleInputStream(TempFileCacheDownloadable.Content content, StringBuilder errorMsg,
			Set<Long> bussModelIds) {

		// The message map is read from the show parameter and deserialized again for each file.
		Map<String, String> importMessageMap = SerializationUtils.deSerializeFromBase64((String) getView()
				.getFormShowParameter().getCustomParam("importMessageMap"));
		// importByStream returns true on success, so errorFlag is its negation.
		errorFlag = !EbDimMappingImportUtils.get().importByStream(this.getView(), this.getModel(), content,
				importMessageMap, errorMsg, bussModelIds);
	}

	@Override
	public void upload(UploadEvent evt) {
		setUrlPageCache(evt, Boolean.FALSE);
	}

	@Override
	public void afterRemove(UploadEvent evt) {
		setUrlPageCache(evt, Boolean.TRUE);
	}

	private void setUrlPageCache(UploadEvent evt, boolean isRemove) {
		String urles = "";
		List<String> urls = null;
		// Starts from the cached list if one exists, otherwise from a new empty list.
		if (this.getPageCache().get("file_url") == null) {
			urls = new ArrayList<>(16);
		} else {
			urls = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
		}
		for (Object url : evt.getUrls()) {
			urles = (String) ((Map) url).get("url");
			if (isRemove) {
				// remove deletes only the first equal entry, so a URL uploaded twice is stored
				// twice and needs two removals.
				urls.remove(urles);
			} else {
				urls.add(urles);
			}
		}

		if (urls.size() > 0) {
			this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
		} else {
			// An empty list is stored as null rather than as an empty serialized list, which is
			// what the OK button's null check relies on.
			this.getPageCache().put("file_url", null);
		}
	}

}
