/*
 * Reads the transfer package through a shared stateless singleton. getTableDataFiles walks the
 * index object to a form and then to a table. It returns an empty list when the index, the form or
 * the table entry is missing, so callers can loop without null checks, and String.valueOf turns
 * each entry into a string. getEncryptJson turns the content of one data file into JSON text.
 */
package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 读传输文件：索引（表单 → 表 → 数据文件名）与数据文件。数据文件的内容是 Base64 编码的 JSON 文本。
 */
public class DataModelReadJsonFile {

    private static final DataModelReadJsonFile INSTANCE = new DataModelReadJsonFile();

    public static DataModelReadJsonFile getInstance() {
        return INSTANCE;
    }

    public List<String> getTableDataFiles(JSONObject indexObject, String formId, String tableName) {
        List<String> files = new ArrayList<>();
        JSONObject form = indexObject == null ? null : indexObject.getJSONObject(formId);
        JSONArray tableFiles = form == null ? null : form.getJSONArray(tableName);
        if (tableFiles != null) {
            tableFiles.forEach(file -> files.add(String.valueOf(file)));
        }
        return files;
    }

    /**
     * 数据文件的 JSON 文本；内容不是 Base64 编码时为 null
     */
    public Object getEncryptJson(String encodeStr) {
        // The trim matters because the basic Base64 decoder rejects whitespace, such as a trailing
        // newline. Bad characters or padding raise IllegalArgumentException, which becomes null
        // below. encodeStr must not be null, since trim is called on it.
        try {
            return new String(Base64.getDecoder().decode(encodeStr.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
