package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 父页面告知源系统页面：映射分录已无行
 */
public class EmptyRowEvent extends PCPageEvent {
}
