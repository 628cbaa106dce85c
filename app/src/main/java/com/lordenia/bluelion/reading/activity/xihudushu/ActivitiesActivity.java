/*
 * Supplies the hooks XihudushuBaseActivity declares for the activities module: the module code
 * NewsModule.ACTIVITIES, the activity itself, the tag "ActivitiesActivity" and the refresh-time
 * key "ActivitiesRefresh". It also reports resume and pause to MobclickAgent.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.app.Activity;

import com.lordenia.bluelion.reader.api.model.NewsModule;
import com.umeng.analytics.MobclickAgent;

/**
 * The "activities" tab: the feed of the activities module. A "news" push opens this tab.
 */
public class ActivitiesActivity extends XihudushuBaseActivity {

    @Override
    protected void setModuleCode() {
        // Sets the inherited field instead of returning a value, so the module code is fixed once
        // this hook has run.
        mCurrentModuleCode = NewsModule.ACTIVITIES;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected String getTag() {
        return "ActivitiesActivity";
    }

    @Override
    protected String getRefreshTimeKey() {
        return "ActivitiesRefresh";
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent.onResume and onPause are paired with the activity's resume and pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
