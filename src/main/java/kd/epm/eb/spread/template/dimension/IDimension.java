/*
 * Template dimension contract covering id, number, name, short number, member model and dSeq.
 * Jackson reads any value of this type as a DefaultDimension.
 */
package kd.epm.eb.spread.template.dimension;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * 模板中的维度
 */
@JsonDeserialize(as = DefaultDimension.class)
public interface IDimension {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);

    String getShortNumber();

    void setShortNumber(String shortNumber);

    String getMemberModel();

    void setMemberModel(String memberModel);

    Integer getDSeq();

    void setDSeq(Integer dSeq);
}
