/*
 * Queries the eb_memberquote rows of the model whose membertype and memberid match the check. Rows
 * whose resourceid is one of the checked ids are skipped. The remaining resourcetype codes are
 * turned into display names. The result is flagged as referenced when at least one name was found,
 * and it carries a localized message that joins the names.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 检查对象是否被其它对象引用：成员引用（eb_memberquote）中 membertype、memberid 指向被检查对象，
 * 且引用方（resourcetype、resourceid）不是被检查对象自身
 */
public class QuoteCheck {

    private static final QuoteCheck INSTANCE = new QuoteCheck();

    public static QuoteCheck get() {
        return INSTANCE;
    }

    public QuoteCheckResult checkQuoteResult(CheckQuote checkQuote) {
        QFilter filter = new QFilter("model", "=", checkQuote.getModelId())
                .and(new QFilter("membertype", "=", checkQuote.getMemberType().name()))
                .and(new QFilter("memberid", "in", checkQuote.getIds()));
        // The LinkedHashSet keeps names in first-seen order and drops repeats, so ten template
        // rows yield a single template entry in the message.
        Set<String> quoters = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_memberquote", "resourcetype,resourceid",
                new QFilter[]{filter})) {
            // Only resourceid is compared, whatever the resourcetype; for example, when checking
            // {5}, a row with resourceid 5 is ignored even if its resource is of another kind.
            if (checkQuote.getIds().contains(row.getLong("resourceid"))) {
                continue;
            }
            // A resourcetype code that matches no enum value adds no name, so such a row alone
            // never sets hasQuote.
            for (MemberQuoteResourceEnum type : MemberQuoteResourceEnum.values()) {
                if (type.getType().equals(row.getString("resourcetype"))) {
                    quoters.add(type.getName());
                }
            }
        }
        QuoteCheckResult result = new QuoteCheckResult();
        result.setHasQuote(!quoters.isEmpty());
        // msg stays null when nothing references the ids.
        if (!quoters.isEmpty()) {
            result.setMsg(ResManager.loadResFormat("已被%1引用，", "QuoteCheck_0", "epm-eb-formplugin",
                    String.join("、", quoters)));
        }
        return result;
    }
}
