/*
 * Holds the lookup results that one model import shares across its table steps, each map keyed by
 * table name. Every map is created empty once and the getters hand out that same mutable instance,
 * so one step fills a map in place and a later step reads it; nothing here copies or resets them.
 * Only the used-member map is concurrent; the others are plain HashMaps with no locking.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 体系导入过程中各表共用的结果，键均为表名：
 * 文件中的成员（fid → 编码，自定义维度为 "编码!维度fid"）、是否叶子、父子关系（fid → 下级 fid），
 * 各表的编码（numberJsonMap，t_eb_dimension 为维度 fid → 维度编码），
 * 已被使用的成员，需要按编码或 PKID 换成目标体系 id 的映射。
 */
public class DataModelGlobalParam {

    private final Map<String, Map<Long, String>> jsonDimNumberMap = new HashMap<>();
    private final Map<String, Map<Long, Boolean>> jsonDimNumberIsLeaf = new HashMap<>();
    /**
     * Concurrent map of copy-on-write sets, so member ids can be added for a table from several
     * threads while other threads iterate over them.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> jsonDimMemberIsAreadyUsed = new ConcurrentHashMap<>();
    private final Map<String, Object> numberJsonMap = new HashMap<>();
    private final Map<String, Object> jsonDimParentAndMember = new HashMap<>();
    private final Map<String, Map<Long, Long>> needUpdateNumberMap = new HashMap<>();
    private final Map<String, Map<Long, Long>> needUpdatePKIDMap = new HashMap<>();

    public Map<String, Map<Long, String>> getJsonDimNumberMap() {
        return jsonDimNumberMap;
    }

    public Map<String, Map<Long, Boolean>> getJsonDimNumberIsLeaf() {
        return jsonDimNumberIsLeaf;
    }

    public ConcurrentHashMap<String, CopyOnWriteArraySet<Long>> getJsonDimMemberIsAreadyUsed() {
        return jsonDimMemberIsAreadyUsed;
    }

    public Map<String, Object> getNumberJsonMap() {
        return numberJsonMap;
    }

    public Map<String, Object> getJsonDimParentAndMember() {
        return jsonDimParentAndMember;
    }

    public Map<String, Map<Long, Long>> getNeedUpdateNumberMap() {
        return needUpdateNumberMap;
    }

    public Map<String, Map<Long, Long>> getNeedUpdatePKIDMap() {
        return needUpdatePKIDMap;
    }
}
