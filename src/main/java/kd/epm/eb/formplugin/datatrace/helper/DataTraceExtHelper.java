/*
 * Finds the IDataGatherSourceBill implementations through ServiceLoader the first time they are
 * needed and caches them in one static list. All callers share that list.
 */
package kd.epm.eb.formplugin.datatrace.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.sdk.epm.eb.ext.IDataGatherSourceBill;

/**
 * 数据追溯 SPI 扩展工具类
 */
public class DataTraceExtHelper {

    // SPI 扩展点缓存
    private static final List<IDataGatherSourceBill> SPI_SERVICES = new CopyOnWriteArrayList<>();

    private DataTraceExtHelper() {
    }

    /**
     * 通过 SPI 加载所有 {@link IDataGatherSourceBill} 实现。
     *
     * <p>实现类通过 {@code META-INF/services/kd.sdk.epm.eb.ext.IDataGatherSourceBill} 注册。</p>
     *
     * <p>结果缓存到 {@link #SPI_SERVICES}，首次加载后复用。</p>
     *
     * @return SPI 扩展点实现列表，无实现时返回空列表
     */
    public static List<IDataGatherSourceBill> loadServices() {
        // The double-checked emptiness test also serves as the "already loaded" marker, so when no
        // implementations are registered, every call scans again.
        if (SPI_SERVICES.isEmpty()) {
            synchronized (DataTraceExtHelper.class) {
                if (SPI_SERVICES.isEmpty()) {
                    List<IDataGatherSourceBill> loaded = new ArrayList<>();
                    ServiceLoader<IDataGatherSourceBill> serviceLoader =
                            ServiceLoader.load(IDataGatherSourceBill.class);
                    for (IDataGatherSourceBill service : serviceLoader) {
                        loaded.add(service);
                    }
                    // A single addAll on the copy-on-write list lets other threads see either the
                    // empty list or the full result, never part of it.
                    SPI_SERVICES.addAll(loaded);
                }
            }
        }
        // The shared cache itself is returned, not a copy, so a caller that changes it changes it
        // for every other caller.
        return SPI_SERVICES;
    }
}
