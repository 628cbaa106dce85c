/*
 * Lets the user pick a reason from a radio group and posts a spam report for the news item id
 * passed as the "newsItemId" extra. Submitting starts a background thread and finishes the screen
 * at once. The outcome is shown later as a toast through the application context, since the
 * activity has already gone.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.SpamReport;
import com.lordenia.bluelion.reader.api.SpamReportFaildException;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reading.xihudushu.R;

public class ReportActivity extends BaseActivity {

    private RadioGroup radioReportGrp;

    private RadioButton radioReportBtn;

    private Button submitBtn;

    private long newsItemId;

    private String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);
        getSupportActionBar().setTitle(R.string.report);

        radioReportGrp = (RadioGroup) findViewById(R.id.reportGrp);
        submitBtn = (Button) findViewById(R.id.submitBtn);

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the extra is absent.
        newsItemId = Long.valueOf(extras.getLong("newsItemId"));

        addListenerToBtn();
    }

    /**
     * 添加单击提交执行的方法.
     */
    private void addListenerToBtn() {

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = radioReportGrp.getCheckedRadioButtonId();
                radioReportBtn = (RadioButton) findViewById(selectedId);
                // The label text of the checked radio button is the report content sent to the
                // server.
                content = String.valueOf(radioReportBtn.getText());

                // The thread is started before finish(), so the report still runs after the screen
                // closes.
                startTask();
                // 把结果发送给后台，并结束页面返回上一页显示结果.
                ReportActivity.this.finish();
            }

        });
    }

    /**
     * 异步进行举报任务.
     */
    private void startTask() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                // Reads newsItemId and content when the thread runs; both were set before it
                // started.
                SpamReport spamReport = new SpamReport(newsItemId, content);
                try {
                    api.postSpamReport(spamReport);
                    // The success message thanks the user; each of the three failures shows the
                    // same ask-to-retry message.
                    sendMessage("举报成功，感谢您的支持！");
                } catch (BluelionApiException e) {
                    e.printStackTrace();
                    sendMessage("举报失败，请重新举报");
                } catch (BluelionAuthenticationException e) {
                    e.printStackTrace();
                    sendMessage("举报失败，请重新举报");
                } catch (SpamReportFaildException e) {
                    sendMessage("举报失败，请重新举报");
                }
            }

        };
        thread.start();
    }

    /**
     * 弹出提示性信息.
     * 
     * @param message
     *            the message
     */
    private void sendMessage(final String message) {
        // The toast uses the application context and is posted to the UI thread because this is
        // called from the worker thread.
        if (getApplication() != null) {
            final Runnable r = new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplication(), "" + message, Toast.LENGTH_LONG).show();
                }
            };
            runOnUiThread(r);
        }
    }
}
