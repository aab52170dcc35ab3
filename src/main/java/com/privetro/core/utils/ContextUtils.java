/*
 * Shared run state: DataExecutor sets currState and swaps in a fresh progress map at the start of
 * each run, while other threads read both. volatile makes these writes visible across threads.
 */
package com.privetro.core.utils;

import com.privetro.core.domain.FlowData;

import java.util.LinkedHashMap;

/**
 * 生成任务的状态和进度
 */
public class ContextUtils {

    /**
     * 1: a run is going on; 0: stopped or done
     */
    public static volatile Integer currState = 0;

    /**
     * Progress of the last run keyed by tableId in run order; each run puts a new map in place.
     */
    private static volatile LinkedHashMap<Integer, FlowData> contextMap = new LinkedHashMap<>();

    public static LinkedHashMap<Integer, FlowData> getContextMap() {
        return contextMap;
    }

    public static void setContextMap(LinkedHashMap<Integer, FlowData> contextMap) {
        ContextUtils.contextMap = contextMap;
    }
}
