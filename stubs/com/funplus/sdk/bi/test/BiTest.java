/*
 * Stand-in for the BI test-event reporter. It sends nothing: after init, each report is kept in
 * `reports` with its type, tool, event, parameters and extra field (null when not given); a report
 * before init throws.
 */
package com.funplus.sdk.bi.test;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class BiTest {

    public static final class Report {
        public final String type;
        public final String tool;
        public final String event;
        public final JSONObject params;
        public final String extra;

        Report(String type, String tool, String event, JSONObject params, String extra) {
            this.type = type;
            this.tool = tool;
            this.event = event;
            this.params = params;
            this.extra = extra;
        }
    }

    /** Test hook: every report, in order. */
    public static final List<Report> reports = Collections.synchronizedList(new ArrayList<>());

    private static final BiTest INSTANCE = new BiTest();

    private volatile Context context;

    public static BiTest getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void testToolType(String type, String tool, String event, JSONObject params) {
        testToolType(type, tool, event, params, null);
    }

    public void testToolType(String type, String tool, String event, JSONObject params, String extra) {
        if (context == null) {
            throw new IllegalStateException("BiTest.init was not called");
        }
        reports.add(new Report(type, tool, event, params, extra));
    }
}
