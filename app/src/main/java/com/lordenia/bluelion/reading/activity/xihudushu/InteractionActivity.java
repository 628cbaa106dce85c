/*
 * Hosts the interaction module on XihudushuBaseActivity by supplying the hooks the base class asks
 * for. These are a module code taken from the interaction string resource, itself as the activity,
 * a log tag and a key name for the refresh time. Resume and pause are also forwarded to
 * MobclickAgent analytics.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.app.Activity;
import android.os.Bundle;

import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

public class InteractionActivity extends XihudushuBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void setModuleCode() {
        mCurrentModuleCode = getString(R.string.interaction);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected String getTag() {
        return "InteractionActivity";
    }

    @Override
    protected String getRefreshTimeKey() {
        return "InteractionRefresh";
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
