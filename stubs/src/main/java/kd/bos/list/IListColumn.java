// Stand-in for the host platform's column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setVisible(int visible);

    void setCaption(LocaleString caption);
}
