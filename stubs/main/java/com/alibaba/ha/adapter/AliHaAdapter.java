/* Stand-in for the crash-reporting SDK: a plain stand-in that only takes the configuration. */
package com.alibaba.ha.adapter;

import java.util.ArrayList;
import java.util.List;

public class AliHaAdapter {
    private static final AliHaAdapter INSTANCE = new AliHaAdapter();
    private final List<Plugin> plugins = new ArrayList<>();

    public static AliHaAdapter getInstance() {
        return INSTANCE;
    }

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public void start(AliHaConfig config) {
    }
}
