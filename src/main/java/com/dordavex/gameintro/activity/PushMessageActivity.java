/*
 * Routes a tapped notification: reads the "type" and "article_id" extras, starts the matching
 * screen and finishes itself at once. Type "1" opens a news detail, "2" an article detail, and "3"
 * forwards the whole incoming intent to BoxNumberActivity; "0" and any other value start nothing.
 */
package com.dordavex.gameintro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 处理从通知栏打开帖子详情/资讯详情
 */
public class PushMessageActivity extends Activity {
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mIntent = getIntent();

        String type = mIntent.getStringExtra("type");
        int newsId = mIntent.getIntExtra("article_id", -1);

        Log.i("QT-----------", "success_______________________" + type);
        // The type string is first mapped to an index, then the index picks the screen; -1 and 3
        // match no screen case.
        int indexType = -1;
        switch (type) {
            case "0":
                indexType = 3;
                break;
            case "1":
                indexType = 0;
                break;
            case "2":
                indexType = 1;
                break;
            case "3":
                indexType = 2;
            default:
                break;
        }

        switch (indexType) {
            case 0:
                Intent newsIntent = new Intent(PushMessageActivity.this, NewsDetailActivity.class);
                newsIntent.putExtra("article_id", newsId);
                startActivity(newsIntent);
                break;

            case 1:
                Intent articleIntent = new Intent(PushMessageActivity.this, ArticleDetailActivity.class);
                articleIntent.putExtra("article_id", newsId);
                startActivity(articleIntent);
                break;
            case 2 :
                // Reusing the incoming intent passes on every extra it carries, not just
                // article_id.
                mIntent.setClass(this, BoxNumberActivity.class);
                startActivity(mIntent);
                break;
            default:
                break;
        }
        // Finishes in every case, including when no screen was started.
        finish();
    }
}
