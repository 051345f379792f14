/* Stand-in for the crash-reporting SDK: a plain stand-in that only takes the configuration. */
package com.alibaba.ha.adapter;

public enum Plugin {
    apm,
    crashreporter
}
