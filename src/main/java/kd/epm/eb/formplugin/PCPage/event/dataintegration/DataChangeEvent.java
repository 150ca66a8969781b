package kd.epm.eb.formplugin.PCPage.event.dataintegration;

import kd.epm.eb.formplugin.PCPage.event.PCPageEvent;

/**
 * 子页面告知父页面：映射数据已变动
 */
public class DataChangeEvent extends PCPageEvent {
}
